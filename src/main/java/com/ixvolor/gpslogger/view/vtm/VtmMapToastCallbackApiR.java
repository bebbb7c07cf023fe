package com.ixvolor.gpslogger.view.vtm;

import android.widget.Toast;

import androidx.annotation.RequiresApi;

/**
 * Android 11 and later: the theme loading toast is shown again each time it hides, until the
 * theme has loaded.
 */
@RequiresApi(30)
class VtmMapToastCallbackApiR {

    static void doIt(Toast toast, VtmMapView view, VtmMapView.AsyncThemeLoader loader) {
        toast.addCallback(new Toast.Callback() {
            @Override
            public void onToastHidden() {
                if (loader.iKeepToastShowing) view.post(toast::show);
            }
        });
    }
}
