package com.ixvolor.gpslogger;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.browser.customtabs.CustomTabsIntent;
import com.ixvolor.gpslogger.gui.GenericConfirm;
import com.ixvolor.gpslogger.gui.ItemWithButtonPreference;
import com.ixvolor.gpslogger.gui.WhatsHipView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Deprecation warnings are silenced because the whole screen is built on the framework
 * PreferenceActivity and Preference classes.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

  private Handler mHandler;
  /**
   * While this is true, pref19launch does nothing.
   */
  private boolean mSettingsActivityStartedFromShortcut = false;
  /**
   * Set by the Settings18MultiMode fragment while it exists and cleared in its onDestroy, so
   * profile changes made here can rebuild its visible list.
   */
  private Settings18MultiMode settings18MultiModeInst = null;

// needed to implement buttons in prefs

  public void pref18AddNewProfile(View v) {
    final Context _context = v.getContext();

    // The input field is prefilled with "Profile" plus the current time in milliseconds, so the
    // suggestion differs on each call.
    GenericConfirm.getInstance().Input(this, _context.getString(R.string.pref18cat01DialogT), _context.getString(R.string.pref18cat01DialogMsg), new GenericConfirm.GenricConfirmInputConsumer() {
      private String inputData = null;

      @Override
      public void setData(Object object) {
        if (object instanceof String) {
          // Surrounding whitespace is dropped. Any non-String result leaves inputData null, and
          // run() then does nothing.
          inputData = ((String) object).trim();
        }
      }

      @Override
      public void run() {
        if (inputData != null) {
          Preferences _prefs = Preferences.getInstance();
          ArrayList<String> profiles = _prefs.getPrefProfileList();
          // When the first profile is created, the selection is pinned to the special default
          // profile, so adding a profile never changes the active one.
          if (profiles.size() == 0) {
            _prefs.setProfileSelected("\u00b5@\u00b5DEFAULT\u00b5@\u00b5");
          }
          // A name that already exists is ignored silently, and no profile screen is opened for
          // it.
          if (!profiles.contains(inputData)) {
            profiles.add(inputData);
            _prefs.setPrefProfileList(profiles);

            if (settings18MultiModeInst != null) {
              // update the orig settings window
              settings18MultiModeInst.prefProfileList.removeAll();
              // genPrefProfileList only appends items, so the category is emptied first to avoid
              // duplicates.
              settings18MultiModeInst.genPrefProfileList(profiles);
            }
            // immediately switch to the just created profil
            Intent intent = new Intent(_context, SettingsProfileActivity.class);
            intent.setPackage(_context.getPackageName());
            intent.putExtra("profileName", inputData);
            startActivity(intent);
          }
        }
      }
    }, null, "Profile" + System.currentTimeMillis());
  }


  public void pref18delete(View v) {
    Preferences _prefs = Preferences.getInstance();

    ArrayList<String> profiles = _prefs.getPrefProfileList();
    String deleteProfileName = null;

    Object obj = v.getTag();
    // The tag holds the profile name when present, and removing by name is preferred over the
    // id-based position.
    if (obj instanceof String && profiles.contains(obj)) {
      // delete by profile name
      deleteProfileName = (String) obj;
      // Deleting the active profile falls back to the default, so the selection never points to a
      // missing name.
      if (_prefs.getProfileSelected().equalsIgnoreCase(deleteProfileName)) {
        // caller deletes current profile --> switch profile to default
        _prefs.setProfileSelected("\u00b5@\u00b5DEFAULT\u00b5@\u00b5");
      }
      profiles.remove(deleteProfileName);
    } else {
      // delete by position
      int position = v.getId() - 445233;
      if (position > -1 && profiles.size() > position) {
        profiles.remove(position);
      } else {
        // nothing todo
        return;
      }
    }
    _prefs.setPrefProfileList(profiles);

    if (settings18MultiModeInst != null) {
      // update the orig settings window
      settings18MultiModeInst.prefProfileList.removeAll();
      settings18MultiModeInst.genPrefProfileList(profiles);
    }
  }


  public void pref18edit(View v) {
    Preferences _prefs = Preferences.getInstance();
    ArrayList<String> profiles = _prefs.getPrefProfileList();
    String selectedProfileName = null;

    Object obj = v.getTag();
    if (obj instanceof String && profiles.contains(obj)) {
      // name supplied
      selectedProfileName = (String) obj;
    } else {
      // position in list supplied
      int position = v.getId() - 445233;
      if (position == -1) {
        // this is the special default profile
        selectedProfileName = "\u00b5@\u00b5DEFAULT\u00b5@\u00b5";
      }
    }

    if (selectedProfileName != null) {
      Intent intent = new Intent(this, SettingsProfileActivity.class);
      intent.setPackage(getPackageName());
      intent.putExtra("profileName", selectedProfileName);
      startActivity(intent);
    }
  }


  public void pref19launch(View v) {
    if (!mSettingsActivityStartedFromShortcut) {
      Intent backupAct = new Intent(this, BackupActivity.class);
      startActivity(backupAct.setPackage(getPackageName()));
      // close settings activity
      mHandler.postDelayed(() -> finish(), 200);
    }
  }


  public void pref21ShowTMillTutorial(View v) {
    Preferences.getInstance().setBoolean("showTreadmillDialog", true);
    finishSettings();
  }



  public void pref10ConnectStrava(View v) {
    String clientId = "YOUR_STRAVA_CLIENT_ID";
    String scope = "write";
    // The redirect is encoded once here. The fragment path below relies on finding exactly this
    // encoded form inside auth.
    String redirectUri = URLEncoder.encode("gpsloauth2://www.app-vendor.example/strava");
    String server = URLEncoder.encode("https://www.app-vendor.example/appsrv/strava.php");
    // The final scope is "activity:write". approval_prompt=force makes Strava show the consent
    // screen on every connect.
    String auth = "https://www.strava.com/oauth/authorize?client_id=" + clientId + "&response_type=code" + "&redirect_uri=" + redirectUri + "&scope=activity:" + scope + "&approval_prompt=force";

    // Custom tabs are used from API 16 on. Older devices get an in-app fragment that loads the
    // same URL with the redirect swapped for the server URL.
    if (Build.VERSION.SDK_INT>=16) {
      Uri http = Uri.parse(auth);
      CustomTabsIntent cti = new CustomTabsIntent.Builder().build();
      cti.launchUrl(this, http);
    } else {
      FragmentManager fm = getFragmentManager();
      fm.beginTransaction().replace(android.R.id.content, new StravaConnectFrag(auth.replace(redirectUri, server), server)).commit();
    }
  }

  public void pref10DisconnectStrava(View v) {
    // The token is read before the local keys are removed below, because the thread may only run
    // after they are gone.
    final String token = Preferences.getInstance().getStravaAccessToken();
    new Thread() {
      public void run() {
        try {
          URL url = new URL("https://www.strava.com/oauth/deauthorize");
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setRequestProperty("Authorization", "Bearer " + token);
          // Only the connect step is bounded (10 s). Any network or parse error is swallowed, so
          // disconnecting never fails visibly.
          conn.setConnectTimeout(10000);
          conn.setDoInput(true);
          conn.setDoOutput(false);
          conn.setUseCaches(false);
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Connection", "Keep-Alive");

          int respCode = conn.getResponseCode();
          if (respCode == 200) {
            InputStream in = conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            int chr;
            while ((chr = in.read()) != -1) {
              sb.append((char) chr);
            }
            JSONObject jtokenDesc = new JSONObject(sb.toString());
            jtokenDesc.has("access_token");
          }
        } catch (Exception e) {
        }
      }
    }.start();

    // Local tokens are cleared right away, whatever the deauthorize request returns.
    Preferences _prefs = Preferences.getInstance();
    _prefs.removeString(R.string.PKEY_STRAVA_ACCESS_TOKEN);
    _prefs.removeString(R.string.PKEY_STRAVA_REFRESH_TOKEN);
    _prefs.removeString(R.string.PKEY_STRAVA_REFRESH_EXPIREAT);
    GPSLoggerCore.getInstance().showToast(R.string.stravaDisconnect, Toast.LENGTH_LONG);
    finishSettings();
  }


  @Override
  public boolean isValidFragment(String fragmentName) {
    if (fragmentName == null) {
      return false;
    }
    // Nested classes of this activity are accepted by name alone.
    if (fragmentName.startsWith(SettingsActivity.class.getName() + "$")) {
      return true;
    }
    try {
      // initialize=false lets the type be checked without running the class's static initializers.
      // Unknown names are rejected.
      return BaseFrag.class.isAssignableFrom(Class.forName(fragmentName, false, getClassLoader()));
    } catch (ClassNotFoundException e) {
      return false;
    }
  }


  public static class Settings18MultiMode extends BaseFrag {

    private PreferenceCategory prefProfileList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
      try {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.p018_multiprefs);

        prefProfileList = (PreferenceCategory) findPreference(getString(R.string.pref18cat02));

        genPrefProfileList(_prefs.getPrefProfileList());
      } catch (Throwable t) {
        Log.d("SettingsActivity", "" + t.getMessage(), t);
      }
      // Registered even when loading the preferences threw, because this sits outside the try.
      _act.settings18MultiModeInst = this;
    }


    @Override
    public void onDestroy() {
      _act.settings18MultiModeInst = null;
      super.onDestroy();
    }


    /**
     * The first item is the fixed default profile: id 445232, no tag, button disabled. Profile i
     * gets id 445233+i and its name as tag, which is what pref18delete and pref18edit decode.
     */
    private void genPrefProfileList(ArrayList<String> profiles) {
      ItemWithButtonPreference iwbpText = new ItemWithButtonPreference(_act);
      iwbpText.setLayoutResource(R.layout.pref18profileitem);
      iwbpText.setId(445232);
      iwbpText.setTitleText(_act.getString(R.string.pref18cat01DefName));
      iwbpText.disableBtn();
      prefProfileList.addPreference(iwbpText);
      int i = 0;
      for (String profile : profiles) {
        iwbpText = new ItemWithButtonPreference(_act);
        iwbpText.setLayoutResource(R.layout.pref18profileitem);
        iwbpText.setId(445233 + i);
        iwbpText.setTag(profile);
        iwbpText.setTitleText(profile);
        prefProfileList.addPreference(iwbpText);
        i++;
      }
    }
  }


  public static class Settings20Di2 extends BaseFrag {

    private PreferenceCategory customCassettesList;
    /**
     * Same base id as the profile items. The ids of both custom lists count up from here.
     */
    private static int DI2CASSETTEADDON = 445232;
    public Preference.OnPreferenceChangeListener opcl2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
      try {
        super.onCreate(savedInstanceState);
        // Registered before the preferences load, so updateGui callers can reach this instance
        // early.
        _act.settings20Di2Inst = this;
        addPreferencesFromResource(R.xml.p020_di2);
        customCassettesList = (PreferenceCategory) findPreference(getString(R.string.pref20cat06));

        genCustomCassettesAndCrankList(_prefs.getDi2CustomGearLists());

        Preference.OnPreferenceChangeListener opcl = new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference pref, Object val) {
            String stringVal = val.toString();
            ListPreference listPref = (ListPreference) pref;
            CharSequence[] entries = listPref.getEntries();
            int index = listPref.findIndexOfValue(stringVal);
            String summary = String.format(getString(R.string.pref02cat20xxS), entries[index]);
            listPref.setSummary(summary);
            return true;
          }
        };

        initActions(opcl, R.string.PKEY_DFLYCHAN01_SINGLEACTION, R.string.DVAL_DFLYCHAN01_SINGLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN02_SINGLEACTION, R.string.DVAL_DFLYCHAN02_SINGLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN03_SINGLEACTION, R.string.DVAL_DFLYCHAN03_SINGLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN04_SINGLEACTION, R.string.DVAL_DFLYCHAN04_SINGLEACTION);

        initActions(opcl, R.string.PKEY_DFLYCHAN01_DOUBLEACTION, R.string.DVAL_DFLYCHAN01_DOUBLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN02_DOUBLEACTION, R.string.DVAL_DFLYCHAN02_DOUBLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN03_DOUBLEACTION, R.string.DVAL_DFLYCHAN03_DOUBLEACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN04_DOUBLEACTION, R.string.DVAL_DFLYCHAN04_DOUBLEACTION);

        initActions(opcl, R.string.PKEY_DFLYCHAN01_LONGACTION, R.string.DVAL_DFLYCHAN01_LONGACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN02_LONGACTION, R.string.DVAL_DFLYCHAN02_LONGACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN03_LONGACTION, R.string.DVAL_DFLYCHAN03_LONGACTION);
        initActions(opcl, R.string.PKEY_DFLYCHAN04_LONGACTION, R.string.DVAL_DFLYCHAN04_LONGACTION);

        initGears(opcl2 = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {
                      String stringVal = val.toString();
                      ListPreference listPref = (ListPreference) pref;
                      CharSequence[] entries = listPref.getEntries();
                      int index = listPref.findIndexOfValue(stringVal);
                      String summary = String.format(getString(R.string.pref02cat30xxS), entries[index]);
                      listPref.setSummary(summary);
                      return true;
                    }
                  }, R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS);

        initGears(opcl2, R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS);

        // check for the setup wizz
        if (_act.getIntent().getBooleanExtra("DI2_SETTUP_WIZZ_STEP2", false)) {
          // check if the Di2CustomPrefs settings category is available
          if ((PreferenceCategory) findPreference("di2CustomPrefs1") != null) {
            // show the WhatsHip sequence after a short delay
            _handler.postDelayed(() -> {
              try {
                ViewGroup prefCatContainer = (ViewGroup) _act.getWindow().getDecorView().getRootView();
                if (prefCatContainer != null) {
                  prefCatContainer.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                      try {
                        // Slots stay null for titles that are not found. Any failure just skips
                        // the hints.
                        View[] views = findViewsInContainer(prefCatContainer, new View[3]);
                        String[] titlesID = new String[]{_act.getString(R.string.di2_007_T1), _act.getString(R.string.di2_007_T2), _act.getString(R.string.di2_007_T3)};
                        String[] hipsID = new String[]{_act.getString(R.string.di2_007_Hip1), _act.getString(R.string.di2_007_Hip2), _act.getString(R.string.di2_007_Hip3)};
                        new WhatsHipView.WhatsHipViewSequence(_act, prefCatContainer).setInfos(views, titlesID, hipsID).showNext();
                      } catch (Exception ex) {
                      }
                    }

                    // Depth-first search for TextViews matching the three titles, storing each
                    // one's parent. break only ends the loop at the current depth, and deeper
                    // results are carried back through accView.
                    private View[] findViewsInContainer(ViewGroup container, View[] accView) {
                      CharSequence title1 = getText(R.string.pref20cat01T), title2 = getText(R.string.pref20cat02T), title3 = getText(R.string.pref20cat0302T);
                      int childCount = container.getChildCount();
                      for (int i = 0; i < childCount; i++) {
                        View childView = container.getChildAt(i);
                        if (childView instanceof ViewGroup) {
                          accView = findViewsInContainer((ViewGroup) childView, accView);
                        } else if (childView instanceof TextView) {
                          CharSequence txt = ((TextView) childView).getText();
                          if (txt.equals(title1)) {
                            accView[0] = (View) childView.getParent();
                            if (accView[1] != null && accView[2] != null) {
                              break;
                            }
                          } else if (txt.equals(title2)) {
                            accView[1] = (View) childView.getParent();
                            if (accView[0] != null && accView[2] != null) {
                              break;
                            }
                          } else if (txt.equals(title3)) {
                            accView[2] = (View) childView.getParent();
                            if (accView[0] != null && accView[1] != null) {
                              break;
                            }
                          }
                        }
                      }
                      return accView;
                    }


                  }, 250);
                }
              } catch (Exception ex) {
              }
            }, 350);
          }
        }

        checkForProfileRelevantSettings();
      } catch (Throwable t) {
        Log.d("SettingsActivity", "" + t.getMessage(), t);
      }
    }


    private void initGears(Preference.OnPreferenceChangeListener lst, int keyId, int defVal) {
      ListPreference lp = (ListPreference) findPreference(getString(keyId));
      if (lp != null) {
        if (keyId == R.string.PKEY_DI2FRONTGEARS) {
          ArrayList<String> entries = new ArrayList<>(), entryValues = new ArrayList<>();
          // Built-in crank sets first, then the custom ones. Each custom entry's value is its bare
          // name.
          entries.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0301Entries)));
          entryValues.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0301Vals)));

          ArrayList<String> customCrankSetNames = _prefs.getDi2CustomCranksets();
          if (customCrankSetNames != null && customCrankSetNames.size() > 0) {
            for (String customCrankSetName : customCrankSetNames) {
              List gears = Arrays.asList(_prefs.getStringArray("Di2CustomCrankset_" + customCrankSetName));
              // show the stored gears in reverse order
              Collections.reverse(gears);
              // Example: stored gears ["50","34"] under "Mine" give the entry "Mine [34, 50]".
              entries.add(customCrankSetName + " " + gears.toString());
              entryValues.add(customCrankSetName);
            }
          }
          lp.setEntries(entries.toArray(new CharSequence[entries.size()]));
          lp.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        } else if (keyId == R.string.PKEY_DI2REARGEARS) {
          ArrayList<String> entries = new ArrayList<>(), entryValues = new ArrayList<>();
          entries.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0302Entries)));
          entryValues.addAll(Arrays.asList(getResources().getStringArray(R.array.pref20cat0302Vals)));

          ArrayList<String> customCassetteNames = _prefs.getDi2CustomCassettes();
          if (customCassetteNames != null && customCassetteNames.size() > 0) {
            for (String customCassetteName : customCassetteNames) {
              List gears = Arrays.asList(_prefs.getStringArray("Di2CustomCassette_" + customCassetteName));
              // show the stored gears in reverse order
              Collections.reverse(gears);
              entries.add(customCassetteName + " " + gears.toString());
              entryValues.add(customCassetteName);
            }
          }
          lp.setEntries(entries.toArray(new CharSequence[entries.size()]));
          lp.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        }
        try {
          CharSequence[] entries = lp.getEntries();
          // If the stored value is no longer offered, findIndexOfValue gives -1, and entries[-1]
          // throws the exception caught below.
          int index = lp.findIndexOfValue(_prefs.getString(keyId, defVal));
          String summary = String.format(getString(R.string.pref02cat30xxS), entries[index]);
          lp.setSummary(summary);
          // the index is -1 when the saved value is not in the list
        } catch (IndexOutOfBoundsException ioobe) {
        }

        // The stored value is applied after the entry lists are replaced, so the selection matches
        // the rebuilt list.
        lp.setValue(_prefs.getString(keyId, defVal));
        lp.setOnPreferenceChangeListener(lst);

      }
    }


    private void initActions(Preference.OnPreferenceChangeListener lst, int keyId, int defVal) {
      ListPreference lp = (ListPreference) findPreference(getString(keyId));
      if (lp != null) {
        // From API 26 (O) on, a different action list replaces the one from the XML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          lp.setEntries(R.array.pref20cat01Entries26);
          lp.setEntryValues(R.array.pref20cat01Vals26);
        }

        try {
          CharSequence[] entries = lp.getEntries();
          int index = lp.findIndexOfValue(_prefs.getString(keyId, defVal));
          String summary = String.format(getString(R.string.pref02cat20xxS), entries[index]);
          lp.setSummary(summary);
          // the index is -1 when the saved value is not in the list
        } catch (IndexOutOfBoundsException ioobe) {
        }
        lp.setOnPreferenceChangeListener(lst);
      }
    }


    private void genCustomCassettesAndCrankList(ArrayList<String>[] cassetteNames) {
      // Cleared first because updateGui calls this again on an already filled category.
      customCassettesList.removeAll();
      int i = 0;
      for (String name : cassetteNames[0]) {
        ItemWithButtonPreference iwbpText = new ItemWithButtonPreference(_act);
        iwbpText.setLayoutResource(R.layout.pref20cassetteitem);
        // i keeps counting across both lists, so ids stay unique. For example, two items in list 0
        // and one in list 1 give 445232, 445233 and 445234.
        iwbpText.setId(DI2CASSETTEADDON + i);
        iwbpText.setTag("@@@" + name);
        iwbpText.setTitleText(name);
        customCassettesList.addPreference(iwbpText);
        i++;
      }
      for (String name : cassetteNames[1]) {
        ItemWithButtonPreference iwbpText = new ItemWithButtonPreference(_act);
        iwbpText.setLayoutResource(R.layout.pref20cassetteitem);
        iwbpText.setId(DI2CASSETTEADDON + i);
        iwbpText.setTag("\u00B5\u00B5\u00B5" + name);
        iwbpText.setTitleText(name);
        customCassettesList.addPreference(iwbpText);
        i++;
      }
    }


    @Override
    public void onDestroy() {
      // The gear ratio is recomputed when the screen closes, so gear edits made here take effect.
      _prefs.initGearboxRatio();
      _act.settings20Di2Inst = null;

      super.onDestroy();
    }


    public void updateGui() {
      // After a 250 ms delay, both gear lists and the custom list are rebuilt from the stored
      // preferences. The rear gears are rebuilt before the front gears.
      _handler.postDelayed(() -> {
        initGears(_act.settings20Di2Inst.opcl2, R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS);
        initGears(_act.settings20Di2Inst.opcl2, R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS);
        genCustomCassettesAndCrankList(_prefs.getDi2CustomGearLists());
      }, 250);
    }
  }
}
