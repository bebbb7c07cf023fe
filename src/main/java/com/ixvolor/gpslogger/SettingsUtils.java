/*
 * Static helpers for the settings screens. They reset app state after preference changes, play a
 * chosen alert sound for at most five seconds, fill list preferences with the device's ringtones,
 * and convert distances between the stored metre form and the feet or yards shown in editors.
 * initInstance must run before fillNotificatioNList: it builds the ringtone title and URI cache on
 * a background thread, and each list is later filled from that cache. The distance helpers read
 * and write through a ValueProvider. getLocalizedDistance converts a stored value for display, and
 * setFeetOrMeterValueWithMinValueCheck converts edited text back before storing it.
 */
package com.ixvolor.gpslogger;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.util.Log;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.data.Record;

import java.io.IOException;
import java.util.ArrayList;

public class SettingsUtils {

    private static final String LOG_TAG = "SettingsUtils";

    /**
     * Ringtone titles and their URI strings, kept index-aligned: rtEntries[i] names the sound
     * whose URI is rtValues[i]. Both stay null until the background task in initInstance creates
     * them.
     */
    private static ArrayList<String> rtEntries;
    private static ArrayList<String> rtValues;

    /**
     * Resets the profile, localizer, gearbox ratio and record projection first. The core then
     * resets its own preference-derived state, and the GUI refresh comes last so it shows the
     * reset values.
     */
    public static void resetPrefsInApp() {
        Preferences prefs = Preferences.getInstance();
        final GPSLoggerCore be = GPSLoggerCore.getInstance();
        prefs.resetProfile();
        prefs.resetLocalizer();
        prefs.initGearboxRatio();
        Record.resetProjection();
        be.resetPreferences();
        be.refreshGuiAfterPrefChanges();
    }

    /**
     * Backing store the distance helpers read from and write to. Reads are addressed by varSet and
     * varNum, but writes by varSet alone.
     */
    public interface ValueProvider {
        String getString(int varSet, int varNum);

        void setString(int varSet, String value);
    }

    /**
     * play "alarm" based on preferences
     */
    protected static void playSound(final String soundUri) {
        try {
            final MediaPlayer mp = new MediaPlayer();
            AudioManager manager = (AudioManager) GPSLoggerApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

            Uri notification = Uri.parse(soundUri);

            mp.setDataSource(GPSLoggerApp.getAppContext(), notification);
            // When the alarm stream is muted, playback is skipped: the player gets its source but
            // is never prepared or started.
            if (manager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(false);
                mp.prepare();
                // Limit sound to five seconds
                BaseApp.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The stop is posted before start, so it fires about 5000 ms after this
                        // call. A sound that has already ended by then is left alone.
                        if (mp.isPlaying())
                            mp.stop();
                    }
                }, 5000);
                mp.start();
            }
        } catch (IllegalArgumentException e) {
            Log.d(LOG_TAG, "", e);
        } catch (SecurityException e) {
            Log.d(LOG_TAG, "", e);
        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, "", e);
        } catch (IOException e) {
            Log.d(LOG_TAG, "", e);
        }
    }

    /**
     * Builds the list in a fixed order: the optional none entry, then a custom entry (added only
     * when both its name and value are non-null), then every cached ringtone. Labels and values
     * are appended in step, so each index pairs a label with its value. Relies on the cache lists
     * that initInstance creates.
     */
    protected static void fillNotificatioNList(ListPreference lp, boolean addNoneEntry, String customEntryName, String customEntryValue) {
        ArrayList<String> entries = new ArrayList<String>(40);
        ArrayList<String> values = new ArrayList<String>(40);

        if (addNoneEntry) {
            entries.add(GPSLoggerApp.getAppContext().getText(R.string.noneEntry).toString());
            values.add(GPSLoggerApp.getAppContext().getText(R.string.noneValue).toString());
        }

        if (customEntryName != null && customEntryValue != null) {
            entries.add(customEntryName);
            values.add(customEntryValue);
        }

        entries.addAll(rtEntries);
        values.addAll(rtValues);

        lp.setEntries(entries.toArray(new String[entries.size()]));
        lp.setEntryValues(values.toArray(new String[values.size()]));
    }

    static void initInstance(final Context ctx) {
        // Queries all ringtone types off the calling thread and records how long building the
        // cache took.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final long start = System.currentTimeMillis();
                rtEntries = new ArrayList<String>();
                rtValues = new ArrayList<String>();
                try {
                    final RingtoneManager ringtoneManager = new RingtoneManager(ctx);
                    ringtoneManager.setType(RingtoneManager.TYPE_ALL);
                    final Cursor ringtoneCursor = ringtoneManager.getCursor();
                    // position counts cursor rows, so getRingtoneUri(position) returns the URI for
                    // the same row whose title was just added, which keeps both lists aligned.
                    int position = 0;
                    while (ringtoneCursor.moveToNext()) {
                        rtEntries.add(ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                        rtValues.add(ringtoneManager.getRingtoneUri(position).toString());
                        position += 1;
                    }
                } catch (final Throwable e) {
                    // Ignored
                }
                Log.d(LOG_TAG, "BuildRingtoneCache: " + (System.currentTimeMillis() - start) + "ms");
                return null;
            }
        }.execute();
    }

    /*
     * Helper methods for processing input fields
     */

    protected static void setEditorTextAsLocalisedValue(int isDistance, int varSet, int varNum, EditTextPreference editPref, ValueProvider provider) {
        editPref.setText(getLocalizedDistance(isDistance, varSet, varNum, provider));
    }

    /**
     * Turns the stored value into editor text. isDistance 1 or 3 multiplies by 3.28084 (feet per
     * metre), 2 multiplies by 1.0936133 (yards per metre), and any other value keeps the unit.
     * Every result is rounded to a whole number. Example: stored "100" with isDistance 1 gives
     * 328.084, shown as "328". Null, empty or unparsable values give an empty string.
     */
    protected static String getLocalizedDistance(int isDistance, int varSet, int varNum, ValueProvider provider) {
        String value;
        String stringValue;

        stringValue = provider.getString(varSet, varNum);

        if (stringValue != null && stringValue.length() > 0) {
            switch (isDistance) {
                case 1:
                case 3:
                    try {
                        value = Integer.toString((int) Math.round(1.0 * Double.parseDouble(stringValue) * 3.28084F));
                    } catch (NumberFormatException e) {
                        value = "";
                    }
                    break;
                case 2:
                    try {
                        value = Integer.toString((int) Math.round(1.0 * Double.parseDouble(stringValue) * 1.0936133F));
                    } catch (NumberFormatException e) {
                        value = "";
                    }
                    break;
                default:
                    try {
                        value = "" + Math.round(Double.parseDouble(stringValue));
                    } catch (NumberFormatException e) {
                        value = "";
                    }
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     * Same as the checked variant, but with no minimum, so any integer text is stored.
     */
    protected static boolean setFeetOrMeterValue(int isDistance, int varSet, final String value, ValueProvider provider) {
        return setFeetOrMeterValueWithMinValueCheck(isDistance, varSet, value, null, provider);
    }

    /**
     * Reverse of getLocalizedDistance: parses the editor text as an integer and divides by the
     * same factor. The result is stored only when minVal is null or the converted value reaches
     * it. Example: "328" with isDistance 1 gives about 99.97, stored through Double.toString.
     * Returns false, leaving the stored value unchanged, when the text is not an integer or falls
     * below the minimum.
     */
    protected static boolean setFeetOrMeterValueWithMinValueCheck(int isDistance, int varSet, final String value, final Integer minVal, ValueProvider provider) {
        double d;
        switch (isDistance) {
            case 1:
            case 3:
                try {
                    d = Integer.parseInt(value) / 3.28084F;
                    if (minVal == null || d >= minVal) {
                        provider.setString(varSet, Double.toString(d));
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // ignored
                }
                break;
            case 2:
                try {
                    d = Integer.parseInt(value) / 1.0936133F;
                    if (minVal == null || d >= minVal) {
                        provider.setString(varSet, Double.toString(d));
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // ignored
                }
                break;
            default:
                try {
                    d = Integer.parseInt(value);
                    if (minVal == null || d >= minVal) {
                        // Without a conversion, the original text is stored rather than the parsed
                        // number, so no decimal form is introduced.
                        provider.setString(varSet, value);
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // ignored
                }
        }
        return false;
    }

}
