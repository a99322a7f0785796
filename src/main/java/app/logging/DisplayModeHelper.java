package app.logging;

import android.view.WindowManager;

// Sets the preferred display mode on window layout params
public abstract class DisplayModeHelper {
    /**
     * This field exists from API level 23; 0 means no preference.
     */
    public static void setPreferredDisplayModeId(WindowManager.LayoutParams params, int modeId) {
        params.preferredDisplayModeId = modeId;
    }
}
