package app.logging;

import android.view.WindowManager;

// Sets the display cutout mode on window layout params
public abstract class DisplayCutoutHelper {
    /**
     * This field exists from API level 28; mode is stored unchecked.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
