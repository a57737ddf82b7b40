/*
 * Stand-in for the analytics service, which can't be had here: it writes each hit to the log.
 */
package analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class Tracker {

    public static void send(Context context, String hitType, String... values) {
        Log.i("Analytics", context.getPackageName() + " " + hitType + " " + TextUtils.join(" ", values));
    }
}
