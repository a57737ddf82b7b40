/*
 * Runs the startup sequence behind a splash screen and ends by opening NewsListActivity. Offline,
 * it goes straight to the list. Online, it signs in by device id when no cookie is stored, fetches
 * the last config when the stored block-categories id is -1, loads news if none is stored, and
 * then requests the blocked categories. The UserAPI, NewsAPI and CategoriesAPI objects report back
 * through the IUser, INews and ICategories methods here, so the flow moves from one callback to
 * the next. When a request reports a bad or invalid cookie, the state field records that step
 * before signing in again, and onSingIn uses it to resume.
 */
package com.aldetra.json;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.aldetra.api.CategoriesAPI;
import com.aldetra.api.NewsAPI;
import com.aldetra.api.UserAPI;
import com.aldetra.database.DataController;
import com.aldetra.database.NewsListActivity;
import com.aldetra.gazeta.ua.R;
import com.aldetra.interfaces.ICategories;
import com.aldetra.interfaces.INews;
import com.aldetra.interfaces.IUser;
import com.aldetra.utils.GAUtils;
import com.aldetra.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity implements IUser, INews, ICategories {

    /**
     * Names the step that triggered a device-id sign-in, so onSingIn can choose where to continue
     * once the sign-in completes.
     */
    private enum State {
        LAST_CONFIG, EMPTY_COOKIE, GET_NEWS, GET_BANNERS, GET_BLOCKED_CATEGORIES;
    }

    private UserAPI user;
    private NewsAPI newsAPI;
    private CategoriesAPI categoriesAPI;
    /**
     * Assigned just before each singInByDeviceId call; onSingIn switches on it.
     */
    private State state;
    /**
     * Start time in milliseconds, used only to log how long startup took when the list is opened.
     */
    private long timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("TESTING", "start StartActivity");
        timer = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Offline, no splash is shown and the three API objects stay null, which is why onDestroy
        // null-checks them.
        if (!isOnline(this)) {
            startListActivity(false);
        } else {
            setContentView(R.layout.splash);
            user = new UserAPI(this);
            newsAPI = new NewsAPI(this);
            categoriesAPI = new CategoriesAPI(this);
            // getCookie yields an empty string when no cookie is stored. Signing in first with
            // EMPTY_COOKIE makes onSingIn fetch all publishers' categories, and that request's
            // callback then calls initAfterSingIn.
            if (getCookie(this).equals("")) {
                Log.v("TESTING", "StartActivity call singIn (cookie is null)");
                state = State.EMPTY_COOKIE;
                user.singInByDeviceId();
            } else {
                initAfterSingIn();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GAUtils.pushOpenActivityEvent(this);
        GAUtils.pushOpenScreenEvent(this, this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        GAUtils.pushCloseActivityEvent(this);
        GAUtils.pushCloseScreenEvent(this, this.getClass().getSimpleName());
    }

    @Override
    public void onSingIn() {
        // LAST_CONFIG, GET_NEWS and GET_BANNERS rerun initAfterSingIn from the top; EMPTY_COOKIE
        // detours through getAllPublishersCategories first; GET_BLOCKED_CATEGORIES retries only
        // the blocked-categories request.
        switch (state) {
            case LAST_CONFIG:
                Log.v("TESTING", "onSingIn LAST_CONFIG");
                initAfterSingIn();
                break;
            case EMPTY_COOKIE:
                Log.v("TESTING", "onSingIn EMPTY_COOKIE");
                categoriesAPI.getAllPublishersCategories();
                break;
            case GET_NEWS:
                Log.v("TESTING", "onSingIn GET_NEWS");
                initAfterSingIn();
                break;
            case GET_BANNERS:
                Log.v("TESTING", "onSingIn GET_BANNERS");
                initAfterSingIn();
                break;
            case GET_BLOCKED_CATEGORIES:
                Log.v("TESTING", "onSingIn GET_BLOCKED_CATEGORIES");
                categoriesAPI.getBlockedCategories();
                break;
        }
    }

    private void initAfterSingIn() {
        Log.v("TESTING", "initAfterSingIn StartActivity");
        SharedPreferences preferences = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE);
        // A stored -1 makes it fetch the last config; a missing key reads as 0 and skips straight
        // to the news check.
        if (preferences.getInt(IUser.BLOCK_CATEGORIES_CONFIG_ID, 0) == -1) {
            user.getLastConfig();
        } else {
            // NEWS_NOT_INIT means nothing is stored yet, so news must load before the list opens;
            // otherwise the list opens with update=true.
            if (DataController.getLastNewsId(StartActivity.this) == DataController.NEWS_NOT_INIT) {
                newsAPI.loadNews();
            } else {
                startListActivity(true);
            }
        }
    }

    @Override
    public void onLastConfigReceived(String resp) {
        Log.v("TESTING", "StartActivity onLastConfigReceived");
        // A null response is taken as no connection: the user is told, and the list opens without
        // update.
        if (resp == null) {
            ToastUtils.showToast(getString(R.string.no_connection_with_internet), this);
            startListActivity(false);
        } else {
            try {
                // Authenticated false means the cookie was rejected; the else branch signs in
                // again with LAST_CONFIG, and onSingIn then reruns initAfterSingIn, which re-reads
                // the stored config id.
                if (new JSONObject(resp).getBoolean("Authenticated")) {
                    JSONObject json = new JSONObject(resp).getJSONObject("Config");
                    SharedPreferences.Editor editor = getSharedPreferences(getApplicationInfo().name, MODE_PRIVATE).edit();
                    Log.v("TESTING", "block=" + json.getInt(IUser.BLOCK_CATEGORIES_CONFIG_ID) + " toread=" + json.getInt(IUser.TO_READ_CONFIG_ID)
                            + " favoryt=" + json.getInt(IUser.FAVORITES_CONFIG_ID));
                    // Server values replace the stored ids; apply() writes to disk in the
                    // background but updates the in-memory preferences at once, so later reads see
                    // the new values.
                    editor.putInt(IUser.BLOCK_CATEGORIES_CONFIG_ID, json.getInt(IUser.BLOCK_CATEGORIES_CONFIG_ID));
                    editor.putInt(IUser.TO_READ_CONFIG_ID, json.getInt(IUser.TO_READ_CONFIG_ID));
                    editor.putInt(IUser.FAVORITES_CONFIG_ID, json.getInt(IUser.FAVORITES_CONFIG_ID));
                    editor.apply();
                    if (DataController.getLastNewsId(StartActivity.this) == DataController.NEWS_NOT_INIT) {
                        newsAPI.loadNews();
                    } else {
                        startListActivity(true);
                    }
                } else {
                    Log.v("TESTING", "StartActivity call singIn (cookie is invalid)");
                    state = State.LAST_CONFIG;
                    user.singInByDeviceId();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.v("TESTING", "onDestroy StartActivity");
        // Each API object is closed only if onCreate got as far as creating it.
        if (user != null)
            user.close();
        if (newsAPI != null)
            newsAPI.close();
        if (categoriesAPI != null)
            categoriesAPI.close();
        super.onDestroy();
    }

    /**
     * Passes the flag under the extra key update and finishes this activity, so going back from
     * the list does not return to the splash.
     */
    public void startListActivity(boolean update) {
        Intent intent = new Intent(this, NewsListActivity.class);
        intent.putExtra("update", update);
        startActivity(intent);
        finish();
    }

    @Override
    public void onNewsReceived(DataController.RequestState status) {
        Log.v("TESTING", "StartActivity onNewsReceived");
        // BAD_COOKIE signs in again and, via GET_NEWS, restarts from initAfterSingIn; AUTHORIZED
        // continues to the blocked-categories request; a status with no case here does nothing.
        switch (status) {
            case BAD_COOKIE:
                state = State.GET_NEWS;
                user.singInByDeviceId();
                break;
            case AUTHORIZED:
                categoriesAPI.getBlockedCategories();
                break;
            case NO_INTERNET:
                Log.v("TESTING", "end StartActivity; time = " + (System.currentTimeMillis() - timer));
                ToastUtils.showToast(getString(R.string.no_connection_with_internet), this);
                startListActivity(false);
                break;
        }
    }

    public static String getCookie(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getApplicationInfo().name, MODE_PRIVATE);
        return preferences.getString(IUser.USER_COOKIE, "");
    }

    public static boolean isOnline(Activity context, boolean message) {
        ConnectivityManager conectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network (null) and a network that is not yet connected both count as offline;
        // the flag decides whether the user also gets a toast.
        NetworkInfo nInfo = conectivityManager.getActiveNetworkInfo();
        if (nInfo != null && nInfo.isConnected()) {
            Log.v("TESTING", "isOnline = ONLINE");
            return true;
        } else {
            if (message) {
                ToastUtils.showToast(context.getString(R.string.no_connection_with_internet), context);
            }
            Log.v("TESTING", "isOnline = OFFLINE");
            return false;
        }
    }

    /**
     * Same test without the toast; onCreate calls this overload.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager conectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = conectivityManager.getActiveNetworkInfo();
        if (nInfo != null && nInfo.isConnected()) {
            Log.v("TESTING", "isOnline = ONLINE");
            return true;
        } else {
            Log.v("TESTING", "isOnline = OFFLINE");
            return false;
        }
    }

    @Override
    public void onGetBlockedCategories(DataController.RequestState status) {
        Log.v("TESTING", "StartActivity :: onGetBlockedCategories requestState=" + status);
        // Only BAD_COOKIE retries; every other status ends startup and opens the list without
        // update, whether or not the request succeeded.
        if (status == DataController.RequestState.BAD_COOKIE) {
            state = State.GET_BLOCKED_CATEGORIES;
            user.singInByDeviceId();
        } else {
            Log.v("TESTING", "end StartActivity; time = " + (System.currentTimeMillis() - timer));
            startListActivity(false);
        }
    }

    /**
     * Toggle and enable/disable results play no part in startup, so these three methods are empty.
     */
    @Override
    public void onToggleCategory(DataController.RequestState status) {

    }

    @Override
    public void onAllCategoriesEnabled(DataController.RequestState status) {

    }

    @Override
    public void onAllCategoriesDisabled(DataController.RequestState status) {

    }

    /**
     * Reached after the EMPTY_COOKIE sign-in; resumes the normal flow.
     */
    @Override
    public void onGetAllPublishersCategories() {
        Log.v("TESTING", "StartActivity onGetAllPublishersCategories");
        initAfterSingIn();
    }
}
