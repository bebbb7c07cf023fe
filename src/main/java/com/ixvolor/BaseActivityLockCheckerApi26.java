package com.ixvolor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

/**
 * Lock screen handling from API 26: the activity shows above the lock screen and turns the screen
 * on; with dismiss the keyguard is asked to go away.
 */
public final class BaseActivityLockCheckerApi26 {

    public static void checkLockedApi26(Activity activity, boolean dismiss) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        if (dismiss) {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked())
                km.requestDismissKeyguard(activity, null);
        }
    }

    public static boolean isInLockStateApi26(BaseActivity activity) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }
}
