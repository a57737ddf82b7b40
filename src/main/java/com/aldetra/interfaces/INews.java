/*
 * Callbacks StartActivity implements: onNewsReceived carries a RequestState,
 * onGetAllPublishersCategories carries nothing.
 */
package com.aldetra.interfaces;

import com.aldetra.database.DataController;

public interface INews {
    void onNewsReceived(DataController.RequestState status);

    void onGetAllPublishersCategories();
}
