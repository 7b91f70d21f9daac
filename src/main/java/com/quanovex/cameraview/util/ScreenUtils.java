package com.quanovex.cameraview.util;

import android.content.Context;

public class ScreenUtils {

    /**
     * Converts dp to whole pixels at the screen's density, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
