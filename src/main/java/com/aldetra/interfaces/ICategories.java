/*
 * Callback contract whose four methods each receive a DataController.RequestState; StartActivity
 * implements it and acts only on onGetBlockedCategories.
 */
package com.aldetra.interfaces;

import com.aldetra.database.DataController;

public interface ICategories {
    void onToggleCategory(DataController.RequestState status);

    void onAllCategoriesEnabled(DataController.RequestState status);

    void onAllCategoriesDisabled(DataController.RequestState status);

    void onGetBlockedCategories(DataController.RequestState status);
}
