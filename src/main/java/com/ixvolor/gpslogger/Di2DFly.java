/*
 * Turns D-Fly remote button presses into app actions: triggerAction maps a channel and click type
 * to an action string stored in Preferences, then runs it. Some actions go to GPSLoggerCore, while
 * phone, voice and media actions use the context saved by initInstance through Android intents,
 * TelecomManager or AudioManager. Both the context and the Preferences instance are static and
 * shared by all calls, so initInstance must run before any action that needs a context. Failures
 * inside the helpers are caught and dropped, and a null context makes them do nothing. When an
 * action has a label, a short toast reports the channel, click type and label.
 */
package com.ixvolor.gpslogger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;

/**
 * Holds no per-instance state; every member is static, so one context and one Preferences
 * reference serve the whole process.
 */
public class Di2DFly {
    private static final String LOG_TAG = "Di2Fly";
    /**
     * Null until initInstance runs; each helper tests it first and quietly skips its work while it
     * is null.
     */
    private static Context mContext;
    /**
     * Request code given to startActivityForResult, so the speech recognizer's reply reaches the
     * calling activity's onActivityResult tagged with this value.
     */
    private static final int RECOGNIZER_REQ_CODE = 1234;

    /**
     * Fetched lazily on the first triggerAction call and reused afterwards.
     */
    private static Preferences _prefs;

    // ============================================================
    // DFLY-Actions
    // ============================================================
    public static final int SINGLECLICK = 1;
    /**
     * Only 2 and 3 are tested by triggerAction; any other value, including 1 or 0, is handled as a
     * single click.
     */
    public static final int DOUBLECLICK = 2;
    public static final int TABANDHOLD = 3;



    /**
     * Stores the context used to run the actions
     * @param context
     */
    public static void initInstance(Context context) {
        // Replaces any earlier context; the helpers read it on each call.
        mContext = context;
    }

    /**
     * Runs the action configured for the given channel and click type
     *
     * @param channel
     * @param click
     * @param activity
     */
    public static void triggerAction(int channel, int click, Activity activity) {

        // Loaded here rather than in initInstance, so triggerAction works even if Preferences was
        // not ready when initInstance ran.
        if (_prefs==null) _prefs = Preferences.getInstance();

        String action = null;
        String actionLabel = null;
        // Channels 2, 3 and 4 have their own keys, and every other number falls into the channel 1
        // branch; for example, channel 7 with a double click reads PKEY_DFLYCHAN01_DOUBLEACTION.
        if (channel == 2) {
            if (click == DOUBLECLICK) action = _prefs.getString(R.string.PKEY_DFLYCHAN02_DOUBLEACTION, null); // check channel 2
            else if (click == TABANDHOLD) action = _prefs.getString(R.string.PKEY_DFLYCHAN02_LONGACTION, null);
            else action = _prefs.getString(R.string.PKEY_DFLYCHAN02_SINGLEACTION, null);

        } else if (channel == 3) {
            if (click == DOUBLECLICK) action = _prefs.getString(R.string.PKEY_DFLYCHAN03_DOUBLEACTION, null); // check channel 3
            else if (click == TABANDHOLD) action = _prefs.getString(R.string.PKEY_DFLYCHAN03_LONGACTION, null);
            else action = _prefs.getString(R.string.PKEY_DFLYCHAN03_SINGLEACTION, null);

        } else if (channel == 4) {
            if (click == DOUBLECLICK) action = _prefs.getString(R.string.PKEY_DFLYCHAN04_DOUBLEACTION, null); // check channel 4
            else if (click == TABANDHOLD) action = _prefs.getString(R.string.PKEY_DFLYCHAN04_LONGACTION, null);
            else action = _prefs.getString(R.string.PKEY_DFLYCHAN04_SINGLEACTION, null);

        } else { // channel 1
            if (click == DOUBLECLICK) action = _prefs.getString(R.string.PKEY_DFLYCHAN01_DOUBLEACTION, null); // check channel 1
            else if (click == TABANDHOLD) action = _prefs.getString(R.string.PKEY_DFLYCHAN01_LONGACTION, null);
            else action = _prefs.getString(R.string.PKEY_DFLYCHAN01_SINGLEACTION, null);
        }

        // =======================================================================================================
        // run the action set for the channel
        // =======================================================================================================
        if (action == null) {
            // No action is stored for this button, so the user gets the no-action notice and no
            // toast is shown.
            GPSLoggerCore.getInstance().dFlyActionNoActionNotify();
        } else {
            // Matches the stored preference string exactly; any string not listed, including a
            // case variant, goes to the default branch.
            switch (action) {
                case "CALL":
                    makePhoneCall(channel);
                    actionLabel = "place a call'";
                    break;
                case "SEC":
                    GPSLoggerCore.getInstance().dFlySectorNotification();
                    actionLabel = "Sector announcement";
                    break;
                case "LAP":
                    GPSLoggerCore.getInstance().dFlyMarkNewLap();
                    actionLabel = "Mark new Lap";
                    break;
                case "NEXT-NAV":
                // Both navigation keys lead to the same next-instruction announcement.
                case "LAST-NAV":
                    GPSLoggerCore.getInstance().dFlyNextNaviNotification();
                    actionLabel = "Next TurnByTurn instruction";
                    break;
                // The view and display actions leave actionLabel null, so they show no toast.
                case "VIEW_NEXT":
                    GPSLoggerCore.getInstance().dFlyNextView();
                    break;
                case "VIEW_PREV":
                    GPSLoggerCore.getInstance().dFlyPrevView();
                    break;
                case "REC":
                    GPSLoggerCore.getInstance().dFlyDataNotification();
                    actionLabel = "Data announcement";
                    break;
                case "DISPLAY_ON":
                    GPSLoggerCore.getInstance().dFlyDisplayOn();
                    break;
                case "DISPLAY_OFF":
                    GPSLoggerCore.getInstance().dFlyDisplayOff();
                    break;
                case "PICKUP":
                    actionLabel = "Pick up Phone'";
                    pickUpPhoneCall();
                    break;
                case "VOICE1":
                    actionLabel = "Start Voice Assist";
                    startVoiceAssist1();
                    break;
                case "VOICE2":
                    actionLabel = "Start 'OK-Google'";
                    startVoiceAssist2(activity);
                    break;
                case "STOP-TTS":
                    actionLabel = "Stop TextToSpeech";
                    GPSLoggerCore.getInstance().dFlyCancelAnyTTS();
                    break;
                case "MED_TOGGLE":
                    actionLabel = "toggle PLAY/PAUSE'";
                    // Start and toggle use the two-argument overload with true, while pause, stop,
                    // next and previous use the one-argument form.
                    mediaPlayerAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true);
                    break;
                case "MED_PAUSE":
                    actionLabel = "Media player PAUSE'";
                    mediaPlayerAction(KeyEvent.KEYCODE_MEDIA_PAUSE);
                    break;
                case "MED_START":
                    actionLabel = "Media player START'";
                    mediaPlayerAction(KeyEvent.KEYCODE_MEDIA_PLAY, true);
                    break;
                case "MED_STOP":
                    actionLabel = "Media player STOP'";
                    mediaPlayerAction(86);
                    break;
                case "MED_NEXT":
                    actionLabel = "Play NEXT'";
                    mediaPlayerAction(KeyEvent.KEYCODE_MEDIA_NEXT);
                    break;
                case "MED_PREV":
                    actionLabel = "Play PREV'";
                    mediaPlayerAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    // The previous-track key is sent twice in a row, so the player receives two
                    // separate previous-track presses.
                    mediaPlayerAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    break;
                case "MED_VOLUP":
                    actionLabel = "Volume UP'";
                    mediaPlayerVolume(true);
                    break;
                case "MED_VOLDOWN":
                    actionLabel = "Volume DOWN'";
                    mediaPlayerVolume(false);

                    break;
                case "MARK":
                    actionLabel = "Mark location";
                    // The channel number is passed on, so marks and saves can be told apart by the
                    // button that made them.
                    GPSLoggerCore.getInstance().dFlyMarkLocation(channel);
                    break;
                case "SAVE":
                    actionLabel = "Save location";
                    GPSLoggerCore.getInstance().dFlySaveLocation(channel);
                    break;
                case "WHATSAPP":
                    actionLabel = "Send WhatsApp Message";
                    sendWhatsApp();
                    break;
                default:
                    // An unknown action still produces a toast, labelled UNDEFIND, so a bad
                    // setting is visible to the user.
                    GPSLoggerCore.getInstance().dFlyActionNoActionNotify();
                    actionLabel = "UNDEFIND";
                    break;
            }

            // ===========================================
            // Display action on screen
            // ===========================================
            if (actionLabel != null) {
                // The toast text is built from the channel, the click type and the label; for
                // example, channel 2 with a double click on LAP shows "D-Fly Channel 2 2x click:
                // 'Mark new Lap'".
                if (click == DOUBLECLICK)
                    GPSLoggerCore.getInstance().showToast("D-Fly Channel " + channel + " 2x click: '" + actionLabel + "'", Toast.LENGTH_SHORT);
                else if (click == TABANDHOLD)
                    GPSLoggerCore.getInstance().showToast("D-Fly Channel " + channel + " tab&hold: '" + actionLabel + "'", Toast.LENGTH_SHORT);
                else
                    GPSLoggerCore.getInstance().showToast("D-Fly Channel " + channel + " 1x click: '" + actionLabel + "'", Toast.LENGTH_SHORT);
            }
        }
    }



    private static void makePhoneCall(int channel) {
    }


    /**
     * Start the voice assistant
     */
    private static void startVoiceAssist1() {
        try {
            if (mContext != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an
                // Activity; if no app handles the voice command intent, the exception is caught
                // and nothing happens.
                mContext.startActivity(new Intent("android.intent.action.VOICE_COMMAND").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Throwable e) {
        }
    }
    /**
     * Needs a real Activity because startActivityForResult belongs to Activity, not Context; a
     * null activity makes this a no-op.
     */
    private static void startVoiceAssist2(Activity atvty) {
        try {
            if (atvty != null) {
                Intent intent = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // need to pass an activity
                atvty.startActivityForResult(intent, RECOGNIZER_REQ_CODE);
            }
        } catch (Throwable e) {
        }
    }

    /**
     *  Pick up a call
     */
    private static void pickUpPhoneCall() {
        try {
            if (mContext != null) {
                // Only from Android O on is TelecomManager.acceptRingingCall used; every older
                // release goes straight to the fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
                    if (tm == null) {    // No TELECOM_SERVICE
                        pickUpPhoneCallFallback();
                        return;
                    }
                    // acceptRingingCall requires ANSWER_PHONE_CALLS, so without that grant the
                    // fallback is used instead of risking a SecurityException.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                        // no permission
                        pickUpPhoneCallFallback();
                        return;
                    }
                    tm.acceptRingingCall();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    pickUpPhoneCallFallback();

                } else {
                    pickUpPhoneCallFallback();
                }
            }
        } catch (Throwable e) {
            // Any failure in the steps above, such as the accept call throwing, also lands in the
            // fallback, so every path tries to answer the call in some way.
            pickUpPhoneCallFallback();
        }
    }
    private static void pickUpPhoneCallFallback() {
        // Runs on its own thread so that starting the shell process does not block the caller.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Runs the input command with the headset-hook key code, the key a wired
                    // headset button sends to answer a call.
                    String command = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
                    Runtime runtime = Runtime.getRuntime();
                    Process p = runtime.exec(command);
                } catch (IOException e) {
                    // Reached only when exec throws IOException; a command that starts but fails
                    // inside the shell does not lead here.
                    Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    // A down event followed by an up event forms one press, and only receivers
                    // that hold CALL_PRIVILEGED get these ordered broadcasts.
                    mContext.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
                    mContext.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
                }
            }
        }).start();
    }


    public static void sendWhatsApp() {
    }

    /**
     * Start a media player action, (play/pause/stop/...)
     * @param keyEvent key code sent to the media player
     */
    private static void mediaPlayerAction(int keyEvent) {
        mediaPlayerAction(keyEvent, false);
    }
    private static void mediaPlayerAction(int keyEvent, boolean findPlayer) {
        try {
            if (mContext != null) {
                AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (mgr != null) {
                    Log.d(LOG_TAG, "send keyCode to AudioManager: " + keyEvent);
                    // A down event followed by an up event makes one full key press;
                    // dispatchMediaKeyEvent hands it to the media app the system treats as active.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 19
                        // use new API for KitKat and newer
                        mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent));
                        mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEvent));

                    } else { // fallback for < KitKat ( < 19)
                        Intent _Intent;
                        // Older releases have no dispatchMediaKeyEvent, so the same down and up
                        // pair is sent as MEDIA_BUTTON ordered broadcasts with no receiver
                        // permission.
                        _Intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                                new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent));
                        mContext.sendOrderedBroadcast(_Intent, null);

                        _Intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                                new KeyEvent(KeyEvent.ACTION_UP, keyEvent));
                        mContext.sendOrderedBroadcast(_Intent, null);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Set the volume for the active media player
     */
    private static void mediaPlayerVolume(boolean vol_up) {
        try {
            if (mContext != null) {

                // ===================================
                // set MEDIA volume
                // ===================================
                AudioManager ad = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
                if (ad != null) {
                    // Changes the music stream by one step per call, and FLAG_SHOW_UI makes the
                    // system show its volume panel.
                    if (vol_up) ad.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    else ad.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    // The notice is given only when AudioManager was found; a failure in the
                    // adjust call skips it through the catch.
                    GPSLoggerCore.getInstance().dFlyActionNotify();
                }
            }
        } catch (Throwable e) {
        }
    }


}
