/*
 * Builds and shows modal alert dialogs for an activity: yes/no confirmations, single-button info
 * boxes and text-input prompts. Each family of public overloads funnels into one full-argument
 * method. That method checks whether it is on the UI thread and either builds the dialog at once
 * or posts the build through runOnUiThread, so a call from a worker thread returns before the
 * dialog exists. The private builders skip finishing activities, fill missing captions with the
 * platform OK and Cancel strings, and route button clicks through the inner ButtonClickListener. A
 * confirmation can also start an AutoCancelDialogWorker, which cancels the dialog after a fixed
 * delay unless it is dismissed first.
 */
package com.ixvolor.gpslogger.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvolor.BaseApp;

/**
 * Holds no per-call state: every dialog gets its own listener and worker objects, so the single
 * shared instance can serve any number of dialogs at once.
 */
public class GenericConfirm {

    /**
     * Created eagerly in the static initializer when the class loads, so getInstance never returns
     * null.
     */
    private static GenericConfirm inst;
    static
    {
        inst = new GenericConfirm();
    }

    public static GenericConfirm getInstance()
    {
        return inst;
    }

    /**
     * The shortest confirmation takes only a title and uses the default OK/Cancel captions. It is
     * not cancelable, has no cancel callback and no auto-cancel. The overloads below differ only
     * in which of these they fill in; int arguments are string resource ids resolved through
     * act.getText.
     */
    public void Confirm(final Activity act,String title,Runnable onOk)
    {
        Confirm(act,null, title, null,null,null, onOk,null,false,false);
    }

    public void Confirm(final Activity act,String title,Runnable onOk,boolean autoCancel)
    {
        Confirm(act,null, title, null,null,null, onOk,null,false,autoCancel);
    }

    public void Confirm(final Activity act,int title,Runnable onOk)
    {
        Confirm(act,null, act.getText(title), null,null,null, onOk,null,false,false);
    }

    public void Confirm(final Activity act,int title,Runnable onOk,boolean autoCancel)
    {
        Confirm(act,null, act.getText(title), null,null,null, onOk,null,false,autoCancel);
    }

    public void Confirm(final Activity act,int title,int msg,Runnable onOk)
    {
        Confirm(act,null, act.getText(title), act.getText(msg), null, null, onOk,null,false,false);
    }

    public void Confirm(final Activity act,int title,int msg,int okBtn,int cancelBtn,Runnable onOk)
    {
        Confirm(act,null, act.getText(title), act.getText(msg) , act.getText(okBtn), act.getText(cancelBtn), onOk,null,false,false);
    }

    public void Confirm(final Activity act,int title,int msg,int okBtn,Runnable onOk)
    {
        Confirm(act,null, act.getText(title), act.getText(msg) , act.getText(okBtn), null, onOk,null,false,false);
    }

    public void Confirm(final Activity act,int title,int msg,int okBtn,int cancelBtn,Runnable onOk,Runnable onCancel)
    {
        Confirm(act,null, act.getText(title), act.getText(msg) , act.getText(okBtn), act.getText(cancelBtn), onOk,onCancel,false,false);
    }

    /**
     * isCancelable lets Back or an outside touch close the dialog. That path runs neither onOk nor
     * onCancel, because only button clicks reach the listener.
     */
    public void Confirm(final Activity act,int title,int msg,int okBtn,int cancelBtn,Runnable onOk,Runnable onCancel,boolean isCancelable)
    {
        Confirm(act,null, act.getText(title), act.getText(msg) , act.getText(okBtn), act.getText(cancelBtn), onOk,onCancel,isCancelable,false);
    }

    public void Confirm(final Activity act,CharSequence title,CharSequence msg,Runnable onOk)
    {
        Confirm(act,null, title, msg , null, null, onOk, null,false,false);
    }

    public void Confirm(final Activity act,CharSequence title,CharSequence msg,CharSequence bntOkCaption,CharSequence btnCancleCaption,Runnable onOk)
    {
        Confirm(act,null, title, msg ,bntOkCaption, btnCancleCaption, onOk, null,false,false);
    }

    /**
     * The last flag, autoComplete, is passed straight through as the builder's auto-cancel switch.
     */
    public void Confirm(final Activity act,CharSequence title,CharSequence msg,CharSequence bntOkCaption,CharSequence btnCancleCaption,Runnable onOk,Runnable onCancel,boolean isCancelable,boolean autoComplete)
    {
        Confirm(act, null, title, msg , bntOkCaption, btnCancleCaption, onOk,onCancel,isCancelable,autoComplete);
    }

    /**
     * Every confirmation overload ends here. A non-null view is placed inside the dialog. Off the
     * UI thread the build is only posted, so by the time it runs the activity may be finishing and
     * nothing is shown.
     */
    public void Confirm(final Activity act,final View view,final CharSequence title,final CharSequence msg,final CharSequence bntOkCaption,final  CharSequence btnCancleCaption,final Runnable onOk,final Runnable onCancel,final boolean isCancelable,final boolean autoComplete)
    {
        if(BaseApp.isUiThread())
        {
            creatConfirmDialog(act, view, title, msg, bntOkCaption, btnCancleCaption, onOk, onCancel, isCancelable,autoComplete);
        }
        else
        {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    creatConfirmDialog(act, view, title, msg, bntOkCaption, btnCancleCaption, onOk, onCancel, isCancelable,autoComplete);
                }
            });
        }
    }

    /**
     * Any exception while building is reported as a long toast with its message instead of
     * reaching the caller, and a failure of the toast itself is swallowed.
     */
    private void creatConfirmDialog(Activity act,View view,CharSequence title,CharSequence msg,CharSequence bntOkCaption,CharSequence btnCancleCaption,Runnable onOk,Runnable onCancel,boolean isCancelable,boolean autoCancelOn)
    {
        try {
            // A finishing activity cannot host a new dialog window, so the request is dropped
            // silently and neither callback ever runs.
            if(!act.isFinishing()) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(act);
                AlertDialog final_dialog = alertbox.create();
                final_dialog.setTitle(title);
                if(msg!=null)
                    final_dialog.setMessage(msg);

                final_dialog.setCancelable(isCancelable);

                if(bntOkCaption==null)
                    bntOkCaption=act.getText(android.R.string.ok);

                // One listener serves both buttons and tells them apart by the which code. Without
                // a cancel caption the negative button still appears, using the platform Cancel
                // text.
                ButtonClickListener listener = new ButtonClickListener(act,onOk,onCancel);
                final_dialog.setButton(DialogInterface.BUTTON_POSITIVE, bntOkCaption,listener);
                final_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, btnCancleCaption != null ? btnCancleCaption : act.getText(android.R.string.cancel),listener);
                final_dialog.setIcon(android.R.drawable.ic_dialog_alert);

                // The worker is started before show(), so its 15-second countdown begins when the
                // dialog is built. The dismiss listener stops it, so a dialog the user already
                // closed is not cancelled later.
                final AutoCancelDialogWorker cancelWorker;
                if(autoCancelOn) {
                    cancelWorker = new AutoCancelDialogWorker(act, final_dialog);
                    cancelWorker.start();

                    final_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (cancelWorker != null) {
                                // The flag is set before the interrupt, so the worker wakes from
                                // its sleep, sees the flag and posts nothing; errors from the
                                // interrupt are ignored.
                                cancelWorker.cancel();
                                try {
                                    cancelWorker.interrupt();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    });
                }

                // The custom view is attached just before show, after the message and buttons are
                // configured.
                if(view!=null)
                {
                    final_dialog.setView(view);
                }
                final_dialog.show();
            }
        } catch (Exception e) {
            try {
                Toast.makeText(act.getApplicationContext(), "Error!: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Info dialogs have a single button and are never cancelable, so the user must press it; onOk
     * may be null. The (CharSequence) casts on the nulls select the message overload rather than
     * the View overload with the same number of arguments.
     */
    public void Info(final Activity act,int title,Runnable onOk)
    {
        Info(act, act.getText(title),(CharSequence)null,(CharSequence)null,onOk);
    }

    public void Info(final Activity act,int title,int msg,Runnable onOk)
    {
        Info(act, act.getText(title), act.getText(msg), null, onOk);
    }

    public void Info(final Activity act,int title,int msg,int btnOk,Runnable onOk)
    {
        Info(act, act.getText(title), act.getText(msg), act.getText(btnOk), onOk);
    }

    /**
     * Same thread handling as Confirm: on the UI thread it builds at once, otherwise it posts the
     * build and returns.
     */
    public void Info(final Activity act,CharSequence title,CharSequence msg,CharSequence btnOkName,Runnable onOk)
    {
        if(BaseApp.isUiThread())
        {
            createInfoDialog(act, title,msg,btnOkName,onOk);
        }
        else
        {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createInfoDialog(act,title,msg,btnOkName,onOk);
                }
            });
        }
    }

    /**
     * Text variant: there is no negative button, so the listener is built with a null cancel
     * runnable.
     */
    private void createInfoDialog(Activity act,CharSequence title,CharSequence msg,CharSequence btnOkName,Runnable onOk)
    {
        try {
            if(!act.isFinishing()) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(act);
                AlertDialog final_dialog = alertbox.create();
                final_dialog.setTitle(title);
                if(msg!=null)
                    final_dialog.setMessage(msg);

                final_dialog.setCancelable(false);

                if(btnOkName==null)
                    btnOkName=act.getText(android.R.string.ok);

                final_dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOkName,new ButtonClickListener(act,onOk,null));
                final_dialog.setIcon(android.R.drawable.ic_dialog_info);
                final_dialog.show();
            }
        } catch (Exception e) {
            try {
                Toast.makeText(act.getApplicationContext(), "Error!: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Shows a custom view with no message and no callback on OK.
     */
    public void Info(final Activity act,CharSequence title,View view,CharSequence btnOkName)
    {
        Info(act, title, view, btnOkName, null);
    }

    /**
     * View-based info dialog, using the same UI-thread check before building.
     */
    public void Info(final Activity act,final CharSequence title,final View v,final CharSequence btnOkName, final Runnable runOk)
    {
        if(BaseApp.isUiThread()) {
            createInfoDialog(act, title, v, btnOkName, runOk);
        }
        else
        {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createInfoDialog(act, title, v, btnOkName, runOk);
                }
            });
        }
    }

    /**
     * This builder is public, so a caller already on the UI thread can call it directly. v is set
     * even when null, and no message is set.
     */
    public void createInfoDialog(Activity act,CharSequence title,View v,CharSequence btnOkName, Runnable runOk)
    {
        try {
            if(!act.isFinishing()) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(act);
                AlertDialog final_dialog = alertbox.create();
                final_dialog.setTitle(title);
                final_dialog.setCancelable(false);
                if(btnOkName==null)
                    btnOkName=act.getText(android.R.string.ok);

                final_dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnOkName,new ButtonClickListener(act,runOk,null));
                final_dialog.setIcon(android.R.drawable.ic_dialog_info);
                final_dialog.setView(v);
                final_dialog.show();
            }
        } catch (Exception e) {
            try {
                Toast.makeText(act.getApplicationContext(), "Error!: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Throwable throwable) {
            }
        }
    }


    /**
     * Input prompts are built on an EditText. onOk receives the typed text through setData before
     * its run is called. The dialog is not cancelable, so onCancel runs only when the Cancel
     * button is pressed.
     */
    public void Input(Activity act,int title,GenricConfirmInputConsumer onOk,Runnable onCancel,String defaultVal)
    {
        Input(act,false,act.getText(title),null,null,null,onOk,onCancel,defaultVal);
    }

    public void Input(Activity act,int title,int msg,GenricConfirmInputConsumer onOk,Runnable onCancel,String defaultVal)
    {
        Input(act,false,act.getText(title),act.getText(msg),null,null,onOk,onCancel,defaultVal);
    }

    public void Input(Activity act,CharSequence title,CharSequence msg,GenricConfirmInputConsumer onOk,Runnable onCancel,String defaultVal)
    {
        Input(act,false,title,msg,null,null,onOk,onCancel,defaultVal);
    }

    /**
     * Multi-line variant of the prompt; the field is taller and the text starts at its top-left
     * corner.
     */
    public void InputMulti(Activity act,CharSequence title,CharSequence msg,GenricConfirmInputConsumer onOk,Runnable onCancel,String defaultVal)
    {
        Input(act,true,title,msg,null,null,onOk,onCancel,defaultVal);
    }

    public void Input(final Activity act, final boolean isMultiLine, final CharSequence title, final CharSequence msg, final CharSequence okBtn, final CharSequence cancelBtn, final GenricConfirmInputConsumer onOk, final Runnable onCancel, final String defaultVal)
    {
        if(BaseApp.isUiThread())
        {
            createInputDialog(act,isMultiLine,title,msg,okBtn,cancelBtn,onOk,onCancel,defaultVal);
        }
        else
        {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createInputDialog(act,isMultiLine,title,msg,okBtn,cancelBtn,onOk,onCancel,defaultVal);
                }
            });
        }
    }

    private void createInputDialog(final Activity act,boolean isMultiLine,CharSequence title, CharSequence msg, CharSequence okBtn, CharSequence cancelBtn,GenricConfirmInputConsumer onOk,Runnable onCancel,String defaultVal)
    {
        try {
            if(!act.isFinishing()) {
                android.app.AlertDialog.Builder alertbox = new AlertDialog.Builder(act);
                AlertDialog final_dialog = alertbox.create();
                final_dialog.setTitle(title);

                if(msg!=null)
                    final_dialog.setMessage(msg);

                final_dialog.setCancelable(false);

                if(okBtn==null)
                    okBtn=act.getText(android.R.string.ok);

                if(cancelBtn==null)
                    cancelBtn=act.getText(android.R.string.cancel);

                // The field is the dialog's whole content view. The listener keeps a reference to
                // it and reads the text only at click time.
                final EditText edit = new EditText(act);
                if(isMultiLine)
                {
                    edit.setLines(6);
                    edit.setGravity(Gravity.TOP | Gravity.LEFT);
                }
                else
                {
                    edit.setLines(1);
                }
                // Focus and the soft keyboard are requested only when a default value is supplied;
                // with a null default the field starts empty and nothing is forced.
                if(defaultVal!=null)
                {
                    edit.setText(defaultVal);

                    // In a single-line field the whole default is selected, so typing replaces it;
                    // a multi-line field keeps the cursor instead.
                    if(!isMultiLine)
                        edit.selectAll();

                    // The 200 ms delay makes the keyboard and focus requests run after show() has
                    // attached the field to the dialog's window.
                    edit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Object service = act.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(service!=null && service instanceof InputMethodManager )
                            {
                                InputMethodManager mgr = (InputMethodManager) service;
                                mgr.showSoftInput(edit, 0);
                                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                            }
                            edit.requestFocus();
                        }
                    },200);

                }
                final_dialog.setView(edit);

                // Both buttons share this listener, which carries the field so the positive branch
                // can read its text.
                ButtonClickListener listener = new ButtonClickListener(act,onOk,onCancel,edit);
                final_dialog.setButton(DialogInterface.BUTTON_POSITIVE, okBtn, listener);
                final_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelBtn, listener);

                final_dialog.setIcon(android.R.drawable.ic_dialog_info);
                final_dialog.show();
            }
        } catch (Exception e) {
            try {
                Toast.makeText(act.getApplicationContext(), "Error!: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Maps the clicked button's which code to the stored runnable. A null runnable leaves the
     * button only closing the dialog.
     */
    private class ButtonClickListener implements DialogInterface.OnClickListener
    {
        private Activity act;
        private Runnable positiveRunnable;
        private Runnable negativeRunnable;
        /**
         * Set only by the four-argument constructor that the input dialog uses; it stays null for
         * confirmations and info boxes.
         */
        private EditText editor = null;

        public ButtonClickListener(Activity act, Runnable positiveRunnable, Runnable negativeRunnable)
        {
            this.act = act;
            this.positiveRunnable = positiveRunnable;
            this.negativeRunnable = negativeRunnable;
        }

        public ButtonClickListener(Activity act, Runnable positiveRunnable, Runnable negativeRunnable,EditText editor)
        {
            this.act = act;
            this.positiveRunnable = positiveRunnable;
            this.negativeRunnable = negativeRunnable;
            this.editor = editor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    if(positiveRunnable!=null) {
                        // The text is handed over as a String before run, so an implementation
                        // reads it inside run(). For example, typing "abc" leads to setData("abc")
                        // and then run(). A plain Runnable given as onOk is simply run.
                        if (positiveRunnable instanceof GenricConfirmInputConsumer && editor != null) {
                            if (editor.getText() != null)
                                ((GenricConfirmInputConsumer) positiveRunnable).setData(editor.getText().toString());
                        }
                        // onClick arrives on the UI thread, so runOnUiThread executes the runnable
                        // immediately rather than queueing it.
                        act.runOnUiThread(positiveRunnable);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    if(negativeRunnable!=null)
                    {
                        act.runOnUiThread(negativeRunnable);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A Runnable that accepts a value before it runs. ButtonClickListener recognises it with
     * instanceof when an editor is present.
     */
    public interface GenricConfirmInputConsumer extends Runnable
    {
        public void setData(Object o);
    }

    /**
     * One-shot thread per auto-cancel confirmation. It sleeps, then cancels the dialog on the UI
     * thread unless cancel() was called first.
     */
    private class AutoCancelDialogWorker extends Thread
    {
        private Activity act;
        private AlertDialog dialog;
        /**
         * Volatile because cancel() writes it on the UI thread while run() reads it on this worker
         * thread after the sleep.
         */
        private volatile boolean dislogIsAlreadyDissmissed = false;

        public AutoCancelDialogWorker(Activity act,AlertDialog dialog)
        {
            this.act = act;
            this.dialog = dialog;
        }

        public void cancel()
        {
            dislogIsAlreadyDissmissed = true;
        }

        @Override
        public void run() {
            try {
                // Waits 15000 ms, which is 15 seconds. An interrupt from the dismiss listener ends
                // the sleep early and goes straight to the flag check.
                sleep(15000);
            } catch (InterruptedException e) {
            }

            if(!dislogIsAlreadyDissmissed) {
                // The dialog is cancelled on the UI thread. The isShowing check covers a dialog
                // closed between the flag check and this post running.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (dialog.isShowing())
                                dialog.cancel();
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        }
    }
}
