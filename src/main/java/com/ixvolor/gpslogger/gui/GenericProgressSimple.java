/*
 * A ProgressDialog that runs a stored callback only when it is dismissed after the Back key; every
 * other dismissal runs nothing.
 */
package com.ixvolor.gpslogger.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class GenericProgressSimple extends ProgressDialog {
    /**
     * Set by the key listener and cleared by the dismiss listener, so each Back-triggered
     * dismissal runs the callback once.
     */
    private boolean mBackPressed = false;
    private Runnable runOnCancel = null;
    public GenericProgressSimple(Context context) {
        super(context);

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                if (mBackPressed) {
                    mBackPressed = false;
                    if(runOnCancel!=null)
                        runOnCancel.run();

                }
            }
        });

        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mBackPressed = true;
                }
                // Returning false keeps the default Back handling, so the dialog closes only if it
                // is cancelable.
                return false;
            }
        });
    }

    /**
     * The callback may be null, and it applies to the next dismissal that follows a Back press.
     */
    public void setRunOnCanel(Runnable run)
    {
        runOnCancel = run;
    }

}
