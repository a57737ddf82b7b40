/*
 * Each method checks App.isGA at the moment it is called and sends nothing while it is off.
 * Otherwise it passes the activity, a fixed event name and a label to Tracker.send.
 */
package com.aldetra.utils;

import android.app.Activity;

import com.aldetra.App;

import analytics.Tracker;

/**
 * Hands the screens' activity, screen and banner hits to analytics while App.isGA is on.
 */
public class GAUtils {

    public static void pushOpenActivityEvent(Activity activity) {
        if (App.isGA) {
            // The label is the activity's simple class name, so renaming an activity class changes
            // what analytics records.
            Tracker.send(activity, "activity_start", activity.getClass().getSimpleName());
        }
    }

    public static void pushCloseActivityEvent(Activity activity) {
        if (App.isGA) {
            Tracker.send(activity, "activity_stop", activity.getClass().getSimpleName());
        }
    }

    public static void pushOpenScreenEvent(Activity activity, String screenName) {
        if (App.isGA) {
            Tracker.send(activity, "screen_open", screenName);
        }
    }

    public static void pushCloseScreenEvent(Activity activity, String screenName) {
        if (App.isGA) {
            Tracker.send(activity, "screen_close", screenName);
        }
    }

    public static void showBanner(Activity activity, String bannerType, int bannerId) {
        if (App.isGA) {
            // bannerId is sent as its decimal string, so 501 becomes "501".
            Tracker.send(activity, "banner_show", bannerType, String.valueOf(bannerId));
        }
    }
}
