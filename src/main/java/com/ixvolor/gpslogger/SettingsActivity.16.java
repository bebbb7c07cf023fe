package com.ixvolor.gpslogger;
import android.app.Fragment;
import android.app.FragmentBreadCrumbs;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import com.ixvolor.gpslogger.dimension.Localizer;
import org.xmlpull.v1.XmlPullParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("HardCodedStringLiteral")
public class SettingsActivity extends PreferenceActivity {

    private Handler mHandler;

    public static class BaseFrag extends PreferenceFragment implements SettingsUtils.ValueProvider {
        protected SettingsActivity _act = null;
        protected Handler _handler = null;

        protected Preferences _prefs = Preferences.getInstance();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The hosting activity must be a SettingsActivity, or this cast throws. The handler is
            // taken from it once, at creation.
            _act = (SettingsActivity) getActivity();

            _handler = _act.mHandler;

            // Text put in front of the titles of profile-specific preferences in
            // checkForProfileRelevantSettings.
            prefix = _act.getString(R.string.useMultiSportPrefix);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // hide the breadcrumb title on each sub-settings page
            View actionBar = _act.findViewById(android.R.id.title);
            if (actionBar != null && actionBar instanceof FragmentBreadCrumbs) {
                actionBar.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the stored speed multiplied by the factor for type (0 and unknown types use 3.6).
         * With truncate > 0 the result is rounded to two decimals, otherwise to a whole number.
         * For example, a stored "10" gives "36" for type 0, and gives "22.37" for type 1 with
         * truncate (10 * 2.2369363 * 100 = 2236.94, rounded to 2237, then / 100).
         */
        protected void setTextAsSpeed(int type, int pkey, int dkey, EditTextPreference etp, int truncate) {
            String pvalue = _prefs.getString(pkey, dkey);
            float factor;
            switch (type) {
                case 1:
                    factor = 2.2369363F;
                    break;
                case 2:
                    factor = 2.236936F;
                    break;
                case 3:
                    factor = 1.9438444F;
                    break;
                case 0:
                default:
                    factor = 3.6F;

            }
            try {
                // Persistence is switched off so that setText only changes the shown text and does
                // not write the converted display value back to storage under this preference's
                // key; it is switched back on after the text is set.
                etp.setPersistent(false);
                if (truncate > 0) {
                    // keep two decimal places
                    double value = Double.parseDouble(pvalue);
                    value = value * factor * 100;
                    etp.setText(Float.toString((float) Math.round(value) / 100));
                } else {
                    double value = Double.parseDouble(pvalue);
                    value = value * factor;
                    etp.setText(Integer.toString((int) Math.round(value)));
                }

                etp.setPersistent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void setSpeedValue(int type, int pkey, String value) {
            // No cap: Double.MAX_VALUE never wins the min.
            setSpeedValue(type, pkey, value, Double.MAX_VALUE);
        }

        /**
         * Inverse of setTextAsSpeed: divides the entered value by the same factor for type and
         * stores the result as a string, capped at maxval in stored units. For example, "36" with
         * type 0 stores "10.0". Text that is not a number leaves the stored value unchanged.
         */
        protected void setSpeedValue(int type, int pkey, String value, double maxval) {
            try {
                double val;
                // The factors here must match the ones in setTextAsSpeed, or a value will drift
                // each time it is shown and saved again.
                switch (type) {
                    case 1:
                        val = Math.min(maxval, Double.parseDouble(value) / 2.2369363F);
                        _prefs.setString(pkey, Double.toString(val));
                        break;
                    case 2:
                        val = Math.min(maxval, Double.parseDouble(value) / 2.236936F);
                        _prefs.setString(pkey, Double.toString(val));
                        break;
                    case 3:
                        val = Math.min(maxval, Double.parseDouble(value) / 1.9438444F);
                        _prefs.setString(pkey, Double.toString(val));
                        break;
                    case 0:
                    default:
                        val = Math.min(maxval, Double.parseDouble(value) / 3.6F);
                        _prefs.setString(pkey, Double.toString(val));
                }
            } catch (NumberFormatException nfe) {

            }
        }

        @Override
        public void setString(int keyid, String value) {
            _prefs.setString(keyid, value);
        }

        @Override
        public String getString(int keyid, int did) {
            return _prefs.getString(keyid, did);
        }

        private String prefix;

        /**
         * Only for a non-default profile. Every preference whose key appears in the profile config
         * XML is disabled, and its title gets the multi-sport prefix. The work runs on an
         * AsyncTask, and any failure is only logged.
         */
        protected void checkForProfileRelevantSettings() {
            if (!_prefs.isDefaultProfile()) {
                new AsyncTask<Void, Void, Void>() {
                    private List<String> profileSettingKeys = null;

                    @Override
                    protected Void doInBackground(Void... params) {
                        if (profileSettingKeys == null) {
                            profileSettingKeys = genProfileKeys();
                        }

                        handleRecursive(getPreferenceScreen());

                        return null;
                    }

                    // Walks nested groups depth-first. Only leaf preferences are matched against
                    // the key list.
                    private void handleRecursive(PreferenceGroup pg) {
                        try {
                            int ps = pg.getPreferenceCount();

                            for (int i = 0; i < ps; i++) {
                                Preference pref = pg.getPreference(i);

                                if (pref instanceof PreferenceGroup) {
                                    handleRecursive((PreferenceGroup) pref);
                                } else {
                                    String key = pref.getKey();

                                    if (profileSettingKeys.contains(key)) {
                                        pref.setEnabled(false);
                                        pref.setTitle(prefix + " " + pref.getTitle());
                                    }
                                }

                            }
                        } catch (Throwable t) {
                            Log.d("SettingsActivity", "" + t.getMessage());
                        }
                    }

                    private List<String> genProfileKeys() {
                        List<String> list = new ArrayList<String>(20);

                        try {
                            XmlResourceParser xpp;

                            xpp = _act.getResources().getXml(R.xml.p018_profileconfig2);
                            // A parse error stops reading but keeps the keys collected so far. The
                            // parser is always closed.
                            try {
                                do {
                                    xpp.next();

                                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                                        String keyreference = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "key");

                                        // In a compiled XML resource, a reference attribute reads
                                        // as "@" followed by the decimal resource id. That id is
                                        // resolved to the actual key string here. Keys given as
                                        // literal text are ignored.
                                        if (keyreference != null && keyreference.startsWith("@")) {
                                            keyreference = getString(Integer.parseInt(keyreference.substring(1)));
                                            // Keys containing both "pref" and "cat" are left out
                                            // of the list.
                                            if (keyreference != null && !(keyreference.contains("pref") && keyreference.contains("cat"))) {
                                                list.add(keyreference);
                                            }
                                        }

                                    }
                                } while (xpp.getEventType() != XmlPullParser.END_DOCUMENT);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                xpp.close();
                            }
                        } catch (Throwable t) {
                            Log.d("SettingsActivity", "" + t.getMessage());
                        }

                        return list;
                    }
                }.execute();
            }
        }

    }

    public static class TxtFrag extends BaseFrag {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }
    }

    public static class WebFrag extends Fragment {
        private WebView webview = null;
        protected SettingsActivity _act = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _act = (SettingsActivity) getActivity();
        }

        /**
         * The WebView is built only on the first call. Later calls return the same view and ignore
         * url and wvcl.
         */
        public WebView createWebContainer(String url, WebViewClient wvcl) {
            if (webview == null) {
                webview = new WebView(_act);

                webview.getSettings().setJavaScriptEnabled(true);
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                webview.getSettings().setAllowFileAccess(false);
                webview.getSettings().setDomStorageEnabled(true);

                // creating a Progress monitor
                webview.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        _act.setProgress(progress * 1000);
                    }
                });

                // Without a client from the caller, load errors are shown as a short toast.
                if (wvcl == null) {
                    webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Toast.makeText(_act, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    webview.setWebViewClient(wvcl);
                }

                webview.loadUrl(url);
            }
            return webview;
        }
    }


    public static class Settings01General01 extends BaseFrag {

        private Localizer localizer = null;
        private int needDistanceReCalc=-1;

        private String baroMinSpeed = null;
        private String magMinSpeed = null;

        private Preference.OnPreferenceChangeListener opcl = null;

        /**
         * Creates one listener on first use and returns the same instance on later calls.
         */
        private Preference.OnPreferenceChangeListener getSummaryUpdater() {
            if (opcl == null) {
                opcl = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        final String newvalue = newValue.toString();

                        final String key = preference.getKey();


                        if (key.equals(getText(R.string.PKEY_IGNOREBATTERYOPT))) {

                            // Before Android M nothing is launched, but the value is still stored.
                            // Switching on asks for an exemption for this package. Switching off
                            // can only open the system list, where the user removes the exemption.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent;
                                if (newvalue.equalsIgnoreCase("true")) {
                                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + _act.getPackageName()));
                                }
                                else {
                                    intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                }
                                // startActivity can throw if no activity handles the intent. The
                                // exception is caught so the preference change still completes.
                                try {
                                    _act.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        else if (key.equals(getText(R.string.PKEY_SCANBTLEUUID))) {

                            // Only adds the view id, and only if it is absent, so the set holds no
                            // duplicates. Switching off never removes it.
                            if (newvalue.equalsIgnoreCase("true")) {
                                Set<String> views = _prefs.getUserActiveViews();
                                if (!views.contains("21")) {
                                    views.add("21");
                                    _prefs.setUserActiveViews(views);
                                }
                            }
                            return true;
                        }

                        else if (key.equals(getText(R.string.PKEY_NEEDGPS))) {

                        } else if (key.equals(getText(R.string.PKEY_BAROMETERSENSORENABLED))) {
                            boolean enabled = newvalue.equalsIgnoreCase("true");
                            findPreference(getText(R.string.PKEY_BAROMETERSENSORASALTPROVIDER)).setEnabled(enabled);
                            findPreference(getText(R.string.PKEY_BAROMETERSENSORAUTOSMOOTH)).setEnabled(enabled);
                            findPreference(getText(R.string.PKEY_BAROMETERSENSORSPEED)).setEnabled(enabled);
                            Set<String> views = _prefs.getUserActiveViews();
                            // The sensor sub-options follow the enabled state. The view id is
                            // added only on enabling and is never removed.
                            if (enabled && !views.contains("14")) {
                                views.add("14");
                                _prefs.setUserActiveViews(views);
                            }
                        } else if (key.equals(getText(R.string.PKEY_MAGNETICSENSORENABLED))) {
                            findPreference(getText(R.string.PKEY_MAGNETICSENSORSPEED)).setEnabled(newvalue.equalsIgnoreCase("true"));
                        } else if (key.equals(getText(R.string.PKEY_MAGNETICSENSORSPEED))) {
                            ListPreference lp = (ListPreference) preference;
                            CharSequence entry = lp.getEntries()[lp.findIndexOfValue(newvalue)];
                            lp.setSummary(String.format(getText(R.string.pref01cat0002S).toString(), entry));
                            // When a minimum-speed text is set, it is placed in front of the
                            // formatted summary.
                            if (magMinSpeed != null) {
                                lp.setSummary(magMinSpeed + lp.getSummary());
                            }
                        } else if (key.equals(getText(R.string.PKEY_BAROMETERSENSORSPEED))) {
                            ListPreference lp = (ListPreference) preference;
                            CharSequence entry = lp.getEntries()[lp.findIndexOfValue(newvalue)];
                            lp.setSummary(String.format(getText(R.string.pref01cat0002S).toString(), entry));
                            if (baroMinSpeed != null) {
                                lp.setSummary(baroMinSpeed + lp.getSummary());
                            }
                        } else if (key.equals(getText(R.string.PKEY_SAMPLE_INTERVAL))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(getString(R.string.pref01cat01gpsupdateintervalS), entry));

                            EditTextPreference cetp = (EditTextPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVALCUST));
                            // The custom interval field is editable only when the list value is
                            // "-1".
                            if (newvalue.equalsIgnoreCase("-1")) {
                                cetp.setEnabled(true);
                            } else {
                                cetp.setEnabled(false);
                            }

                        } else if (key.equals(getText(R.string.PKEY_SAMPLE_INTERVALCUST))) {
                            EditTextPreference cetp = (EditTextPreference) findPreference(getText(R.string.PKEY_SAMPLE_INTERVALCUST));
                            // The summary is built from the text currently in the edit box, not
                            // from newValue.
                            setCustomUpdateIntervalSummary(cetp, cetp.getEditText().getText());
                        } else if (key.equals("PREFKEYDUMMY_GPSMINSPEED")) {
                            setSpeedValue(needDistanceReCalc, R.string.PKEY_GPSMINSPEED, newvalue);
                            setTextAsSpeed(needDistanceReCalc, R.string.PKEY_GPSMINSPEED, R.string.DVAL_GPSMINSPEED, (EditTextPreference) preference, 0);
                            preference.setSummary(String.format(
                                    getText(R.string.pref01cat04minSpeedS).toString() + "%n" +
                                            String.format(getText(R.string.pref01cat04minSpeedSa).toString(), newvalue + " " + localizer.getDefaultSpeedUnit())));
                            // The early return skips callGpsReInit below.
                            return false;
                        } else if (key.equals(getText(R.string.PKEY_SAVENMEA))) {

                        } else if (key.equals(getText(R.string.PKEY_TRUNCATELOWSPEED))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat04truncateS) + "%n" +
                                                    String.format(getString(R.string.pref01cat04truncateSa), entry)
                                    )
                            );
                        } else if (key.equals(getText(R.string.PKEY_AUTOPAUSE))) {
                            // Any value starting with "t", in any case, counts as enabled; for
                            // example "true" or "TRUE".
                            boolean enabled = newvalue.toLowerCase().startsWith("t");
                            findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_ON)).setEnabled(enabled);
                            findPreference(getText(R.string.PKEY_AUTOPAUSECOUNT_OFF)).setEnabled(enabled);

                            return true;
                        } else if (key.equals(getText(R.string.PKEY_AUTOPAUSECOUNT_ON))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat04autoPauseCountOnS) + "%n" +
                                                    String.format(getString(R.string.pref01cat04autoPauseCountSa), entry)
                                    )
                            );
                            return true;
                        } else if (key.equals(getText(R.string.PKEY_AUTOPAUSECOUNT_OFF))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat04autoPauseCountOffS) + "%n" +
                                                    String.format(getString(R.string.pref01cat04autoPauseCountSa), entry)
                                    )
                            );
                            return true;
                        } else if (key.equals(getText(R.string.PKEY_PATHSMOOTHING))) {
                            ListPreference lp = (ListPreference) preference;
                            int index = lp.findIndexOfValue(newvalue);
                            CharSequence entry = lp.getEntries()[index];
                            lp.setSummary(String.format(
                                            getString(R.string.pref01cat01smoothSinfo) + "%n" +
                                                    String.format(getString(R.string.pref01cat01smoothS), entry)
                                    )
                            );
                            return true;
                        } else if (key.startsWith("taskerTask")) {
                            ListPreference lp = (ListPreference) preference;
                            lp.setSummary(String.format(
                                            getString(R.string.pref08cat0401S),
                                            lp.getEntries()[lp.findIndexOfValue(newvalue)]
                                    )
                            );
                        }

                        GPSLoggerCore.getInstance().callGpsReInit();
                        return true;
                    }
                };
            }

            return opcl;
        }

        /**
         * An empty text, 0 or a negative number shows the "not used" summary. A positive number is
         * shown in the summary. Text that is not a number leaves the summary unchanged.
         */
        private void setCustomUpdateIntervalSummary(EditTextPreference etp, CharSequence text) {


            if (!TextUtils.isEmpty(text)) {
                try {

                    if (Integer.parseInt(text.toString()) > 0) {
                        etp.setSummary(String.format(getString(R.string.pref01cat01gpscustomIntervalS), text));
                    } else {
                        etp.setSummary(R.string.pref01cat01gpscustomIntervalSnotused);
                    }
                } catch (NumberFormatException e) {
                }
            } else {
                etp.setSummary(R.string.pref01cat01gpscustomIntervalSnotused);
            }
        }
    }

}
