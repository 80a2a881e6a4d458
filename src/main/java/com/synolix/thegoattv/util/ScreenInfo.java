/*
 * Reads the activity's display metrics at construction and returns the pixel height and width,
 * widened from int to float, and the density.
 */
package com.synolix.thegoattv.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo {
    private final DisplayMetrics metrics;

    public ScreenInfo(Activity activity) {
        metrics = activity.getResources().getDisplayMetrics();
    }

    public float getHeight() {
        return metrics.heightPixels;
    }

    public float getWidth() {
        return metrics.widthPixels;
    }

    public float getDensity() {
        return metrics.density;
    }
}
