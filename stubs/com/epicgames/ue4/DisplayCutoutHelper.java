package com.epicgames.ue4;

import android.os.Build;
import android.view.WindowManager;

/**
 * Stand-in for Unreal Engine's display cutout helper (engine code, not in this project):
 * copies the game window's cutout mode onto a dialog's layout parameters.
 */
public class DisplayCutoutHelper {
    public static void setCutoutMode(WindowManager.LayoutParams params, Integer mode) {
        if (mode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = mode;
        }
    }
}
