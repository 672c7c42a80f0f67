/*
 * Colors a window's status bar and picks dark or light status bar icons to contrast with that
 * color, on API 23 and later; on earlier versions the window is left untouched.
 */
package com.wx.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;

public class StatusBarUtil {
    public static int getStatusBarColor() {
      return Color.WHITE;
    }

    public static void setStatusBar(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
            if (isLightColor(color)) {
                // setSystemUiVisibility replaces all flags at once; a light bar such as white
                // (luminance 1.0) gets dark icons.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * Relative luminance runs from 0 for black to 1 for white; 0.5 splits them.
     */
    private static boolean isLightColor(int color) {
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }
}
