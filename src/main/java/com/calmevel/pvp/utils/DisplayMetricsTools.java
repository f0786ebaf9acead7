/*
 * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5,
 * which truncates to 28 px.
 */
package com.calmevel.pvp.utils;

import com.calmevel.pvp.MainApplication;

public class DisplayMetricsTools {
    public static int dp2px(float dp) {
        return (int) (dp * MainApplication.getApp().getResources().getDisplayMetrics().density + 0.5f);
    }
}
