/*
 * Answers two screen questions from the context's resources: whether the current configuration is
 * landscape, and how many pixels the display's shorter side has.
 */
package com.miletia.squirrel.sounds;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in portrait, in pixels: its shorter side.
     */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum ignores rotation: a 1920 by 1080 landscape display and its 1080 by
        // 1920 portrait form both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
