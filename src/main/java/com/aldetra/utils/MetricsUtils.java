package com.aldetra.utils;

import android.content.res.Resources;

public class MetricsUtils {

    /**
     * @return dp converted to pixels at the screen's density
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
