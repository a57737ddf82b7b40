/*
 * Preference keys that StartActivity reads and writes, plus sign-in and config callbacks;
 * StartActivity treats a null config response as a lost connection.
 */
package com.aldetra.interfaces;

public interface IUser {

    static final String USER_COOKIE = "cookie";
    static final String BLOCK_CATEGORIES_CONFIG_ID = "BlockCategoriesConfigId";
    static final String TO_READ_CONFIG_ID = "ToReadConfigId";
    static final String FAVORITES_CONFIG_ID = "FavoritesConfigId";

    void onSingIn();

    void onLastConfigReceived(String resp);
}
