package com.ixvolor.gpslogger;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.gui.FixedSwitchPreference;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.io.mail.GMailGateway;

import net.dinglisch.android.tasker.TaskerIntent;

public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    public static class Settings07EmailConnect extends BaseFrag {
        private android.preference.PreferenceScreen eMailOptionsScreen;

        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * Builds the e-mail screen for the given type. It runs on create and again from the type
         * listener after the options screen is cleared, so every field lookup below is redone on
         * each call.
         */
        private void initScreen(final String emailType) throws Exception {
            addPreferencesFromResource(R.xml.p007_emailcon);
            // unknown types fall back to the oauth options
            switch (emailType) {
                case "smtp":
                    addPreferencesFromResource(R.xml.p007_emailcon_smtp);
                    break;
                case "smtp_gmail":
                    addPreferencesFromResource(R.xml.p007_emailcon_smtp_gmail);
                    break;
                default:
                    addPreferencesFromResource(R.xml.p007_emailcon_oauth);
                    break;
            }
            // Kept so the type listener can clear this screen before rebuilding it for a new type.
            eMailOptionsScreen = (PreferenceScreen) findPreference("eMailOptionsPreferenceScreen");

            ListPreference emailTypePref = (ListPreference) findPreference(getString(R.string.PKEY_EMAILTYPE));
            if (emailTypePref != null) {
                // During a type change this runs before the listener returns true, so the list
                // already shows the new type while the screen is rebuilt.
                emailTypePref.setValue(emailType);
                CharSequence[] emailValues = emailTypePref.getEntryValues();
                if (emailValues != null) {
                    for (int i = 0; i < emailValues.length; i++) {
                        // The entry lookup ignores case, but only the exact value "oauth" gets the
                        // second summary line with the stored account name.
                        if (emailType.equalsIgnoreCase(emailValues[i].toString())) {
                            if (emailType.equals("oauth")) {
                                emailTypePref.setSummary(emailTypePref.getEntries()[i] + "\n" + _prefs.getString(R.string.PKEY_GMAILUSER, ""));
                            } else {
                                emailTypePref.setSummary(emailTypePref.getEntries()[i]);
                            }
                            break;
                        }
                    }
                }
                // Accepts the change only when the type really differs and the rebuild did not
                // throw. Returning false keeps the old value in the list.
                emailTypePref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                        boolean ret = false;
                        try {
                            String newPref = (String) newValue;
                            String oldPref = ((ListPreference) preference).getValue();
                            if (!newPref.equals(oldPref)) {
                                // remove all former Email-settings
                                GMailGateway.resetPreferences();
                                // remove old Preference Screen for all email settings
                                eMailOptionsScreen.removeAll();
                                // initialize a new Screen for email options
                                initScreen(newPref);
                                ret = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }
                });
            }
            // These activity fields are reassigned on every rebuild. A field stays null when the
            // chosen type's layout has no such preference, so each block below checks for null
            // first.
            _act.pref07GmailHost = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILHOST");
            _act.pref07GmailPort = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILPORT");
            _act.pref07GmailUser = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILUSER");
            _act.pref07GmailPwd = (android.preference.EditTextPreference) findPreference("PREFKEYDUMMY_EMERGENCY_GMAILPWD");
            _act.pref07GmailUseTls = (FixedSwitchPreference) findPreference("PREFKEYDUMMY_EMERGENCY_MAIL_SMPTS_OR_STARTTLS");

            if (_act.pref07GmailUser != null) {
                // Uses the stored user, falling back to the resource default. The summary is only
                // replaced when the result is non-empty.
                String gpslogger2_Val = _prefs.getString(//
                        R.string.PKEY_GMAILUSER_BB, //
                        R.string.DVAL_GMAILUSER_BB);
                if (!TextUtils.isEmpty(gpslogger2_Val)) {
                    _act.pref07GmailUser.setText(gpslogger2_Val);
                    _act.pref07GmailUser.setSummary(String.format(
                            getText(R.string.pref07cat0101S_BB).toString(),
                            gpslogger2_Val));
                }
                _act.pref07GmailUser.setOnPreferenceChangeListener(getSummaryUpdater());
            }
            if (_act.pref07GmailPwd != null) {
                // The password is only kept in encrypted form. When one exists, the field is
                // locked and only says a password is stored. Editing user, host or port unlocks it
                // again.
                String gpslogger2_Val = _prefs.getDecryptString(R.string.PKEY_GMAILPWD_BB_CRYPT);
                if (!TextUtils.isEmpty(gpslogger2_Val)) {
                    _act.pref07GmailPwd.setText(gpslogger2_Val);
                    _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102S_BB));
                    _act.pref07GmailPwd.setEnabled(false);
                } else {
                    _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                    _act.pref07GmailPwd.setEnabled(true);
                }
                _act.pref07GmailPwd.setOnPreferenceChangeListener(getSummaryUpdater());
            }

            if (_act.pref07GmailHost != null) {
                String gpslogger2_Val = _prefs.getString(//
                        R.string.PKEY_GMAILHOST_BB, "");
                // A stored host is shown and locked. Without one, the default is filled in and the
                // field stays editable.
                if (!TextUtils.isEmpty(gpslogger2_Val)) {
                    _act.pref07GmailHost.setText(gpslogger2_Val);
                    _act.pref07GmailHost.setSummary(gpslogger2_Val);
                    _act.pref07GmailHost.setEnabled(false);
                } else {
                    // fill the Host with defaults for quick setup!
                    gpslogger2_Val = _prefs.getString(//
                            R.string.PKEY_GMAILHOST_BB, //
                            R.string.DVAL_GMAILHOST_BB);
                    _act.pref07GmailHost.setText(gpslogger2_Val);
                    _act.pref07GmailHost.setSummary(gpslogger2_Val);
                    _act.pref07GmailHost.setEnabled(true);
                }
                _act.pref07GmailHost.setOnPreferenceChangeListener(getSummaryUpdater());
            }

            if (_act.pref07GmailPort != null) {
                int gpslogger2_IntVal = _prefs.getInt(//
                        R.string.PKEY_GMAILPORT_BB);
                // Any stored port of 0 or more counts as set and locks the field. Anything below 0
                // falls back to the default text, which stays editable.
                if (gpslogger2_IntVal > -1) {
                    _act.pref07GmailPort.setText("" + gpslogger2_IntVal);
                    _act.pref07GmailPort.setSummary("" + gpslogger2_IntVal);
                    _act.pref07GmailPort.setEnabled(false);
                } else {
                    // fill the Port with defaults for quick setup!
                    String gpslogger2_Val;
                    gpslogger2_Val = _prefs.getString(//
                            R.string.PKEY_GMAILPORT_BB, //
                            R.string.DVAL_GMAILPORT_BB);
                    _act.pref07GmailPort.setText(gpslogger2_Val);
                    _act.pref07GmailPort.setSummary(gpslogger2_Val);
                    _act.pref07GmailPort.setEnabled(true);
                }
                _act.pref07GmailPort.setOnPreferenceChangeListener(getSummaryUpdater());
            }
            if (_act.pref07GmailUseTls != null) {
                boolean gpslogger2_Val = _prefs.getBoolean(//
                        R.string.PKEY_MAIL_SMPTS_OR_STARTTLS, //
                        R.string.DVAL_MAIL_SMPTS_OR_STARTTLS);
                // The switch shows the stored choice or its default. Its changes pass through the
                // shared listener unchanged.
                _act.pref07GmailUseTls.setChecked(gpslogger2_Val);
                _act.pref07GmailUseTls.setOnPreferenceChangeListener(getSummaryUpdater());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                // This inner catch lets a failed screen build still reach the token re-init check
                // below. The outer catch logs anything else, including a failing super.onCreate.
                try {
                    String emailType = _prefs.getString(R.string.PKEY_EMAILTYPE, R.string.DVAL_EMAILTYPE);
                    initScreen(emailType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the activity was started with this extra, an info dialog is shown. Its
                // runnable starts the OAuth test on the activity.
                if (_act.getIntent().getBooleanExtra("REINIT_GMAILTOKEN", false)) {
                    final String title = getString(R.string.updateGMailDeviceIdT).toString();
                    final String message = getString(R.string.updateGMailDeviceIdM).toString();
                    GenericConfirm.getInstance().Info(_act, title, message, null, new Runnable() {
                        @Override
                        public void run() {
                            _act.pref07testEMailOAuth(null);
                        }
                    });
                }
            } catch (Throwable t) {
                Log.d(SettingsActivity.class.getSimpleName(), "" + t.getMessage(), t);
            }
        }


        @SuppressWarnings("deprecation")
        private android.preference.Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = new android.preference.Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(android.preference.Preference preference,
                                                      Object newValue) {
                        try {
                            String key = preference.getKey();
                            // Changing the user marks it as unverified, asks for the password
                            // again, and unlocks host and port for editing.
                            if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILUSER")) {
                                _act.pref07GmailUser.setSummary(getText(R.string.pref07cat0101Sverify_BB));
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                                _act.pref07GmailPwd.setEnabled(true);
                                if (_act.pref07GmailHost != null) {
                                    _act.pref07GmailHost.setEnabled(true);
                                }
                                if (_act.pref07GmailPort != null) {
                                    _act.pref07GmailPort.setEnabled(true);
                                }
                            } else if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILPWD")) {
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sverify_BB));
                            } else if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILHOST")) {
                                if (_act.pref07GmailHost != null) {
                                    _act.pref07GmailHost.setSummary(getText(R.string.pref07cat02Sverify_BB));
                                }
                                _act.pref07GmailUser.setSummary(getText(R.string.pref07cat0101Sverify_BB));
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                                _act.pref07GmailPwd.setEnabled(true);
                            } else if (key.equals("PREFKEYDUMMY_EMERGENCY_GMAILPORT")) {
                                if (_act.pref07GmailPort != null) {
                                    _act.pref07GmailPort.setSummary(getText(R.string.pref07cat02Sverify_BB));
                                }
                                _act.pref07GmailUser.setSummary(getText(R.string.pref07cat0101Sverify_BB));
                                _act.pref07GmailPwd.setSummary(getText(R.string.pref07cat0102Sno_BB));
                                _act.pref07GmailPwd.setEnabled(true);
                            } else {
                                // Other keys, such as the TLS switch, are accepted without
                                // clearing anything.
                                return true;
                            }
                            // remove the obsolete DVAL's from service-level
                            _prefs.removeString(R.string.PKEY_GMAILUSER_BB);
                            // Every handled change clears all stored connection values, password
                            // and TLS choice included, so the old set is never mixed with a partly
                            // edited one.
                            _prefs.removeString(R.string.PKEY_GMAILPWD_BB_CRYPT);
                            _prefs.removeString(R.string.PKEY_GMAILHOST_BB);
                            _prefs.removeString(R.string.PKEY_GMAILPORT_BB);
                            _prefs.removeString(R.string.PKEY_MAIL_SMPTS_OR_STARTTLS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The change is always accepted, even if updating a summary threw.
                        return true;
                    }
                };
            }
            return opcl;
        }
    }

    @SuppressWarnings("deprecation")
    public static class Settings08LocSharing extends BaseFrag {
        private android.preference.Preference.OnPreferenceChangeListener opcl = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.p008_sharing_loc);
                // The listener is attached before the current value is read. A time period of "-1"
                // means sharing is off, and every dependent preference below starts disabled.
                ListPreference lst = (ListPreference) findPreference(getText(R.string.PKEY_SHARELOC_TIMEPERIOD));
                lst.setOnPreferenceChangeListener(getSummaryUpdater());
                String strTimePeriod = lst.getValue();
                boolean bIsActive = !strTimePeriod.equals("-1");
                lst = (ListPreference) findPreference(getText(R.string.PKEY_SHARELOC_STARTTIME));
                lst.setOnPreferenceChangeListener(getSummaryUpdater());
                lst.setEnabled(bIsActive);

                EditTextPreference customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_URL));
                customPref.setSummary(String.format(getString(R.string.pref08cat0202S), customPref.getText()));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                EditTextPreference amsg_recipient = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_AMSG_RECIPIENT));
                CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(getText(R.string.PKEY_SHARELOC_AMSG_SENDEMAILCONTENT));
                // The PlayStore flavor drops the two AMSG preferences from the screen. The
                // listener copes with them being absent.
                if (BaseActivity.isPlayStoreFLAVOR()) {
                    PreferenceCategory cats = (PreferenceCategory) findPreference(getText(R.string.pref08cat02));
                    cats.removePreference(amsg_recipient);
                    cats.removePreference(checkbox);
                } else {
                    amsg_recipient.setSummary(String.format(getString(R.string.pref08cat0301S), amsg_recipient.getText()));
                    amsg_recipient.setOnPreferenceChangeListener(getSummaryUpdater());
                    amsg_recipient.setEnabled(bIsActive);
                    checkbox.setEnabled(bIsActive);
                }

                customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_EMAIL_RECIPIENTS));
                customPref.setSummary(String.format(getString(R.string.pref08cat0301S), customPref.getText()));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_SUBJECT));
                customPref.setSummary(String.format(getString(R.string.pref08cat0302S), customPref.getText()));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                customPref = (EditTextPreference) findPreference(getText(R.string.PKEY_SHARELOC_BODY));
                String wideBody = customPref.getText();
                // Cuts the summary to at most 75 characters, then always adds "...". A
                // 200-character body shows 75 characters plus "...", and a 10-character body shows
                // all 10 plus "...".
                wideBody = wideBody.substring(0, Math.min(75, wideBody.length())) + "...";
                customPref.setSummary(String.format(getString(R.string.pref08cat0303S), wideBody));
                customPref.setOnPreferenceChangeListener(getSummaryUpdater());
                customPref.setEnabled(bIsActive);

                Object[] taskerTasksNames = TaskerIntent.getTaskTasksNames();
                // Index 0 holds the task names and index 1 the matching values. With fewer than
                // two names, the whole Tasker category is removed.
                if (taskerTasksNames == null || ((String[]) taskerTasksNames[0]).length < 2) {
                    // no Tasker tasks available: hide the preference-category for Tasker
                    PreferenceCategory cats = (PreferenceCategory) findPreference(getString(R.string.pref08cat04));
                    this.getPreferenceScreen().removePreference(cats);
                } else {
                    // Tasker is enabled. we have to build the dropDown-list.
                    // than we have to evaluate the currently selected entry.
                    String strTaskerTask;
                    lst = (ListPreference) findPreference(getText(R.string.PKEY_SHARELOC_TASKERTASK));
                    lst.setOnPreferenceChangeListener(getSummaryUpdater());
                    lst.setEnabled(bIsActive);
                    lst.setEntries((String[]) taskerTasksNames[0]);
                    lst.setEntryValues((String[]) taskerTasksNames[1]);

                    strTaskerTask = _prefs.getString(R.string.PKEY_SHARELOC_TASKERTASK,
                            R.string.DVAL_SHARELOC_TASKERTASK);
                    // With no stored task, the summary shows the "none" entry.
                    if (strTaskerTask == null) {
                        lst.setSummary(String.format(getString(R.string.pref08cat0401S),
                                getString(R.string.noneEntry)));
                    } else {
                        // test the current value against the list.
                        int taskIdx = lst.findIndexOfValue(strTaskerTask);
                        // The stored task is only selected when it is still among the current
                        // values. Otherwise it is deleted, so it cannot point to a task that no
                        // longer exists.
                        if (taskIdx > -1) {
                            // the current Tasker-task was found in the list ...
                            lst.setValue(strTaskerTask);
                            lst.setSummary(String.format(getString(R.string.pref08cat0401S),
                                    lst.getEntries()[taskIdx]));
                        } else {
                            // the current Tasker-task is not in the list:
                            // the stored taskname is removed and the display
                            // will show "None".
                            _prefs.removeString(R.string.PKEY_SHARELOC_TASKERTASK);
                            lst.setSummary(String.format(getString(R.string.pref08cat0401S),
                                    getString(R.string.noneEntry)));
                        }
                    }
                }
                checkForProfileRelevantSettings();
            } catch (Throwable t) {
                Log.d(SettingsActivity.class.getSimpleName(), "" + t.getMessage(), t);
            }
        }


        private android.preference.Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                // One lambda serves every sharing preference. The trimmed text is only used for
                // the summaries and the "-1" check. The value that gets saved is newValue as
                // given.
                opcl = (preference, newValue) -> {
                    String strValue = newValue.toString().trim();
                    String strKey = preference.getKey();
                    if (strKey.equals(getText(R.string.PKEY_SHARELOC_TIMEPERIOD))) {
                        // This mirrors the enable rule from onCreate, so switching the period to
                        // or from "-1" updates every dependent field at once.
                        boolean bIsActive = !strValue.equals("-1");
                        findPreference(getText(R.string.PKEY_SHARELOC_STARTTIME)).setEnabled(bIsActive);
                        findPreference(getText(R.string.PKEY_SHARELOC_URL)).setEnabled(bIsActive);

                        findPreference(getText(R.string.PKEY_SHARELOC_EMAIL_RECIPIENTS)).setEnabled(bIsActive);
                        findPreference(getText(R.string.PKEY_SHARELOC_SUBJECT)).setEnabled(bIsActive);
                        findPreference(getText(R.string.PKEY_SHARELOC_BODY)).setEnabled(bIsActive);
                        Preference prfAMSG = findPreference(getText(R.string.PKEY_SHARELOC_TASKERTASK));
                        if (prfAMSG != null) // null if Tasker is not installed
                            prfAMSG.setEnabled(bIsActive);
                        prfAMSG = findPreference(getText(R.string.PKEY_SHARELOC_AMSG_RECIPIENT));
                        if (prfAMSG != null) // null if built with PlayStore-flavor
                            prfAMSG.setEnabled(bIsActive);
                        prfAMSG = findPreference(getText(R.string.PKEY_SHARELOC_AMSG_SENDEMAILCONTENT));
                        if (prfAMSG != null) // null if built with PlayStore-flavor
                            prfAMSG.setEnabled(bIsActive);
                        ListPreference lst = (ListPreference) preference;
                        // The summary shows the label of the chosen entry, found by looking up the
                        // new value among the entry values.
                        preference.setSummary(String.format(getString(R.string.pref08cat0201S),
                                lst.getEntries()[lst.findIndexOfValue(strValue)]));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_STARTTIME))) {
                        ListPreference lst = (ListPreference) preference;
                        preference.setSummary(String.format(getString(R.string.pref08cat0203S),
                                lst.getEntries()[lst.findIndexOfValue(strValue)]));
                    } else if (strKey.equals(getText(R.string.PKEY_SHARELOC_URL))) {
                        preference.setSummary(String.format(getString(R.string.pref08cat0202S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_AMSG_RECIPIENT))) {
                        // getText still returns the previous recipient here, so the permission
                        // check gets both the old and the new value before the new one is saved.
                        String strOldValue = ((EditTextPreference) preference).getText();
                        _act.checkAMSGPermission(strOldValue, strValue);
                        preference.setSummary(String.format(getString(R.string.pref08cat0301S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_EMAIL_RECIPIENTS))) {
                        preference.setSummary(String.format(getString(R.string.pref08cat0301S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_SUBJECT))) {
                        preference.setSummary(String.format(getString(R.string.pref08cat0302S), strValue));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_BODY))) {
                        // Same rule as in onCreate: at most 75 characters, always followed by
                        // "...".
                        String wideBody = strValue.substring(0, Math.min(75, strValue.length())) + "...";
                        preference.setSummary(String.format(getString(R.string.pref08cat0303S), wideBody));
                    } else if (strKey.equals(getString(R.string.PKEY_SHARELOC_TASKERTASK))) {
                        ListPreference lst = (ListPreference) preference;
                        preference.setSummary(String.format(getString(R.string.pref08cat0401S),
                                lst.getEntries()[lst.findIndexOfValue(strValue)]));
                    }
                    // Every change is accepted. The listener only refreshes summaries and enabled
                    // states.
                    return true;
                };
            }
            return opcl;
        }
    }

}
