/*
 * Builds a non-cancelable progress dialog holding a horizontal bar and a percentage label, and
 * returns it wrapped in MyGenericProgress without showing it; the caller calls show and later
 * hideAndDismiss. The Cancel button sets the bar's volatile cancel flag and then runs onCancel, so
 * background work can poll isCancled on the bar. MyProgressBar sends setProgress through the
 * activity's UI thread, which keeps the label in step with the bar even when workers call it.
 * Unlike GenericConfirm, building does no thread switching itself.
 */
package com.ixvolor.gpslogger.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GenericDialog {

    private static GenericDialog inst;
    static
    {
        inst = new GenericDialog();
    }

    public static GenericDialog getInstance()
    {
        return inst;
    }


    /**
     * Resources are resolved through act.getText and the caption is passed as null, so the
     * platform Cancel text is used.
     */
    public MyGenericProgress Progress(Activity act, int title, int msg, Runnable onOk, Runnable onCancel) {
        return Progress(act, act.getText(title), act.getText(msg), null, onCancel);
    }

    public MyGenericProgress Progress(Activity act,CharSequence title,CharSequence msg,CharSequence btnCancleCaption,Runnable onCancel)
    {
        return createProgressDialog(act, title, msg, btnCancleCaption, onCancel);
    }

    /**
     * Returns null when the activity is finishing, so callers must check the result before calling
     * show.
     */
    private MyGenericProgress createProgressDialog(Activity act, CharSequence title, CharSequence msg, CharSequence btnCancleCaption, Runnable onCancel)
    {
        MyGenericProgress result = null;
        if(!act.isFinishing()) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(act);
            AlertDialog final_dialog = alertbox.create();
            final_dialog.setTitle(title);
            if(msg!=null)
                final_dialog.setMessage(msg);

            final_dialog.setCancelable(false);

            btnCancleCaption = btnCancleCaption != null ? btnCancleCaption : act.getText(android.R.string.cancel);

            // The LinearLayout uses its default horizontal orientation. With weight 1 the bar
            // fills the free width, and the label (minimum width 60 px) sits to its right; padding
            // is in pixels.
            LinearLayout v = new LinearLayout(act);
            v.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            v.setPadding(15, 5, 15, 5);

            TextView text = new TextView(act);
            LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            textParam.gravity = Gravity.CENTER;
            text.setLayoutParams(textParam);
            text.setMinimumWidth(60);

            text.setBackgroundColor(Color.TRANSPARENT);

            // The bar gets the label so setProgress can write the percentage; the horizontal style
            // gives a determinate bar.
            MyProgressBar barSmall = new MyProgressBar(act, null, android.R.attr.progressBarStyleHorizontal,text);
            barSmall.setId(-1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL;
            barSmall.setLayoutParams(layoutParams);
            barSmall.setPadding(0, 0, 10, 0);

            v.addView(barSmall);
            v.addView(text);

            final_dialog.setView(v);
            // Only a negative button is added, so the listener's positive runnable is null.
            final_dialog.setButton(DialogInterface.BUTTON_NEGATIVE,btnCancleCaption,new ButtonClickListener(null, onCancel,barSmall));
            result =new MyGenericProgress(final_dialog,barSmall);
        }

        return result;
    }

    /**
     * Handle that keeps the dialog and its bar together so callers can show it, update progress,
     * mark it cancelled and close it.
     */
    public class MyGenericProgress
    {
        private MyProgressBar bar;
        private AlertDialog dialog;

        public MyGenericProgress(AlertDialog dialog,MyProgressBar bar)
        {
            this.dialog = dialog;
            this.bar = bar;
        }

        public AlertDialog getDialog()
        {
            return this.dialog;
        }

        public MyProgressBar getProgress() {
            return bar;
        }

        /**
         * Any throwable from show is swallowed, so a failed show is silent.
         */
        public void show() {
            try
            {dialog.show();} catch (Throwable t) { }
        }

        /**
         * Hides and then dismisses the dialog. Errors are swallowed, so this can be called even
         * after the window is gone.
         */
        public void hideAndDismiss()
        {
            try {
                dialog.hide();
                dialog.dismiss();
            }
            catch (Throwable t){}
        }

        public void setCanceled(boolean val) {
            bar.setCanceled(val);
        }
    };

    private class ButtonClickListener implements DialogInterface.OnClickListener
    {
        private Runnable positiveRunnable;
        private Runnable negativeRunnable;
        private EditText editor = null;
        private MyProgressBar bar=null;

        public ButtonClickListener(Runnable positiveRunnable, Runnable negativeRunnable,MyProgressBar bar)
        {
            this.positiveRunnable = positiveRunnable;
            this.negativeRunnable = negativeRunnable;
            this.bar = bar;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    if(positiveRunnable!=null) {
                        if (positiveRunnable instanceof GenricConfirmInputConsumer && editor != null) {
                            ((GenricConfirmInputConsumer) positiveRunnable).setData(editor.getText().toString());
                        }
                        positiveRunnable.run();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    // The flag is set before onCancel runs, so both onCancel and any polling
                    // worker already see the cancellation.
                    if(bar!=null)
                        bar.setCanceled(true);
                    if(negativeRunnable!=null)
                    {
                        negativeRunnable.run();
                    }
                    break;
                }
            }
        }
    }

    public interface GenricConfirmInputConsumer extends Runnable
    {
        void setData(Object data);
    }



    /**
     * Progress bar that also owns the percentage label and a cancel flag shared with the Cancel
     * button.
     */
    public class MyProgressBar extends  ProgressBar
    {
        private TextView txt;
        private Activity act;
        /**
         * Volatile because the Cancel click sets it on the UI thread while worker threads read it.
         */
        private volatile boolean isCancled = false;

        public MyProgressBar(final Activity act,AttributeSet attributeSet,int progressStyle,TextView txt) {
            super(act, attributeSet, progressStyle);
            this.act=act;
            this.txt=txt;
        }

        @Override
        public void setProgress(final int val) {
            // With an activity, both the label and the bar are updated in a posted runnable, so a
            // worker's call returns before the bar changes. The label is val*100/max with integer
            // division: val 30 of max 120 gives "25%", and val 1 of 3 gives "33%".
            if(act!=null)
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt.setText(val * 100 / (MyProgressBar.this).getMax() + "%");
                        MyProgressBar.super.setProgress(val);
                    }
                });
            else
                super.setProgress(val);

        }

        /**
         * Sets the bar directly, without posting and without touching the label. It is meant for
         * code already on the UI thread, such as AsyncTask's onProgressUpdate.
         */
        public void setProgressInAsyncTaskOnProgressUpdate(int val)
        {
            super.setProgress(val);
        }

        public void setCanceled(boolean val)
        {isCancled=val;}
        public boolean isCancled() {return isCancled;}

        /**
         * Writes the label directly without posting, so it must be called on the UI thread like
         * any view update.
         */
        public void setText(CharSequence v)
        {
            this.txt.setText(v);
        }
    }
}
