package compat;

import android.os.Build;
import android.view.WindowManager;

public class WindowAttributesHelper {

    /** Sets how the window lays out around a display cutout (API 28 and up). */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attributes.layoutInDisplayCutoutMode = mode;
        }
    }
}
