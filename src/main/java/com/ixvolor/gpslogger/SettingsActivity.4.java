package com.ixvolor.gpslogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.ixvolor.gpslogger.ant.ConnCadence;
import com.ixvolor.gpslogger.ant.ConnHeartRate;
import com.ixvolor.gpslogger.ant.ConnSpeedAndDistance;
import com.ixvolor.gpslogger.ant.OnConnectSuccess;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * PreferenceActivity and ProgressDialog are deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    private MultiDeviceSearch mMultiSearch = null;
    private boolean mProcessAntSearchResult = true;
    private Settings20Di2 settings20Di2Inst = null;
    private Settings17ANTPlus settings17ANTPlusInst = null;
    private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandleHR = null;
    private PccReleaseHandle<AntPlusBikeCadencePcc> releaseHandleCAD = null;
    private PccReleaseHandle<AntPlusBikeSpeedDistancePcc> releaseHandleSPDCAD = null;
    private boolean antPlusDeviceConnectInProgress = false;

    /**
     * Starts a multi-device ANT+ search for the given types. For the first supported, unknown and
     * unconnected device found, it connects and stores that device in both device lists.
     */
    public void pref17AddNewAntDeviceStep2(EnumSet<DeviceType> availableTypes) {
        final SettingsActivity activity = this;
        final Context context = this;
        final ProgressDialog prog = new ProgressDialog(this);

        prog.setProgressStyle(0);
        prog.setIndeterminate(true);
        prog.setCancelable(true);
        prog.setTitle(SettingsActivity.this.getString(R.string.pref17cat01ProgT));
        prog.setMessage(SettingsActivity.this.getString(R.string.pref17cat01ProgM));
        prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling releases every pending plugin request and the search, then allows a
                // new connection to start.
                if (releaseHandleHR != null)
                    releaseHandleHR.close();
                if (releaseHandleCAD != null)
                    releaseHandleCAD.close();
                if (releaseHandleSPDCAD != null)
                    releaseHandleSPDCAD.close();
                if (mMultiSearch != null)
                    mMultiSearch.close();
                antPlusDeviceConnectInProgress = false;
            }
        });

        // Reset for each new search, so a flag left from an earlier search does not block results.
        antPlusDeviceConnectInProgress = false;

        MultiDeviceSearch.SearchCallbacks callBack = new MultiDeviceSearch.SearchCallbacks() {
            @Override
            public void onSearchStarted(MultiDeviceSearch.RssiSupport arg0) {
            }
            @Override
            public void onDeviceFound(final com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult deviceFound) {
                // Once a connection has been started, further search results are dropped until a
                // new search resets the flag.
                if(antPlusDeviceConnectInProgress)
                    return;

                // check, if the device is already in pernament and temporary configured devices...
                for(String deviceCheck: Preferences.getInstance().getDEFAULT_AntPlusDeviceList()) {
                    // Every stored entry must hold the ANT device number as its second field.
                    // Otherwise parseInt or the index throws. genKey writes this layout.
                    String[] parts = deviceCheck.split("@µ@");
                    // A device whose number is already stored is ignored, even if its type or name
                    // differs.
                    if (Integer.parseInt(parts[1])== deviceFound.getAntDeviceNumber()) {
                        return;
                    }
                }

                if(deviceFound.isAlreadyConnected()) {
                    // Toasts and dialogs must be touched on the UI thread. Wrapping them here
                    // makes this work whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {public void run() {
                        // Any failure to dismiss, for example when the dialog is no longer shown,
                        // is ignored.
                        try { prog.dismiss(); } catch (Throwable p) {
                        }

                        Toast.makeText(getApplicationContext(), "The found device '" + deviceFound.getDeviceDisplayName()+"' is already connected", Toast.LENGTH_LONG).show();
                    }});
                } else {

                    switch (deviceFound.getAntDeviceType().getIntValue()) {
                        case 120: // heart rate
                            antPlusDeviceConnectInProgress = true;
                            try { prog.dismiss(); } catch (Throwable p) {
                            }

                            ConnHeartRate connHeartRate = new ConnHeartRate(-1, null, context.getApplicationContext(), new OnConnectSuccess() {
                                public void onConnectSuccess(AntPluginPcc arg0, int arg1, boolean isHrvEnabled) {
                                    handleConnect(arg0);
                                    // The connection is only needed to read the device's identity
                                    // for the stored key, so it is released right after storing.
                                    releaseHandleHR.close();
                                }
                            });

                            // The handle is kept in a field so cancelling the progress dialog can
                            // release a pending request.
                            releaseHandleHR = AntPlusHeartRatePcc.requestAccess(SettingsActivity.this, context.getApplicationContext(), connHeartRate, connHeartRate);
                            break;
                        case 122: // bike cadence
                            antPlusDeviceConnectInProgress = true;
                            try { prog.dismiss(); } catch (Throwable p) {
                            }

                            ConnCadence connCadence = new ConnCadence(-1, null, context.getApplicationContext(), new OnConnectSuccess() {
                                public void onConnectSuccess(AntPluginPcc arg0, int arg1, boolean isHrvEnabled) {
                                    handleConnect(arg0);
                                    releaseHandleCAD.close();
                                }
                            });

                            releaseHandleCAD = AntPlusBikeCadencePcc.requestAccess(SettingsActivity.this, context.getApplicationContext(), connCadence, connCadence);
                            break;
                        case 121: // bike speed and cadence
                        case 123: // bike speed
                            antPlusDeviceConnectInProgress = true;
                            try { prog.dismiss(); } catch (Throwable p) {}

                            ConnSpeedAndDistance connSpeedAndDistance = new ConnSpeedAndDistance(-1, null, context.getApplicationContext(), new OnConnectSuccess() {
                                public void onConnectSuccess(AntPluginPcc arg0, int arg1, boolean isHrvEnabled) {
                                    // Only combined speed/cadence sensors are stored (as cadence device)
                                    if(arg0 instanceof AntPlusBikeSpeedDistancePcc) {
                                        // Speed-only sensors connect but are never stored. The
                                        // combined sensor is keyed under the cadence name instead
                                        // of its own class name.
                                        if (((AntPlusBikeSpeedDistancePcc) arg0).isSpeedAndCadenceCombinedSensor())
                                            handleConnect(arg0, "AntPlusBikeCadencePcc");
                                    }

                                    // Released whether or not the device was stored.
                                    releaseHandleSPDCAD.close();
                                }
                            });

                            releaseHandleSPDCAD = AntPlusBikeSpeedDistancePcc.requestAccess(SettingsActivity.this, context.getApplicationContext(), connSpeedAndDistance, connSpeedAndDistance);
                            break;
                        default:
                            runOnUiThread(new Runnable() {public void run() {
                                try { prog.dismiss(); } catch (Throwable p) {
                                }

                                Toast.makeText(getApplicationContext(), "Not supported yet...", Toast.LENGTH_LONG).show();
                            }});
                            break;
                    }
                }
            }

            private void handleConnect(AntPluginPcc pcc) {
                handleConnect(pcc, null);
            }

            private void handleConnect(AntPluginPcc pcc, String libName) {
                Preferences prefs = Preferences.getInstance();
                ArrayList<String> knownDevices = prefs.getDEFAULT_AntPlusDeviceList();
                ArrayList<String> activeDevices = prefs.getDEFAULTACTIVE_AntPlusDeviceList();
                String key = genKey(pcc, libName);
                // Duplicates are detected by the whole key string. Only a new key updates both
                // lists, refreshes the list view and re-initialises GPS.
                if (!knownDevices.contains(key)) {
                    ensureViewIsEnabled(key);
                    knownDevices.add(key);
                    activeDevices.add(key);
                    prefs.setDEFAULT_AntPlusDeviceList(knownDevices);
                    prefs.setDEFAULTACTIVE_AntPlusDeviceList(activeDevices);
                    // The list view is rebuilt only when that settings screen has registered
                    // itself.
                    if (settings17ANTPlusInst != null) {
                        settings17ANTPlusInst.antDeviceList.removeAll();
                        settings17ANTPlusInst.genAntDeviceList(prefs);
                    }
                    GPSLoggerCore.getInstance().callGpsReInit();
                }
            }

            private String genKey(AntPluginPcc pcc, String libName) {
                String simpleName = pcc.getClass().getSimpleName();
                String name = libName == null ? simpleName : libName;
                String deviceName = pcc.getDeviceName();
                // Layout is name@µ@deviceNumber@µ@preferred@µ@deviceName, for example
                // "AntPlusHeartRatePcc@µ@12345@µ@false@µ@HRM". The device name comes last, so
                // parts[1] stays the number whatever the name holds.
                return name + "@µ@" + pcc.getAntDeviceNumber() + "@µ@" + pcc.isUserPreferredDeviceForPlugin() + "@µ@" + deviceName;
            }

            @Override
            public void onSearchStopped(RequestAccessResult reason) {
                // The progress dialog is closed for every stop reason, before any message is
                // shown.
                if (prog != null) try {prog.dismiss(); } catch (Throwable p) {}

                // Result messages are shown only while this flag is set. It is set each time a
                // search starts.
                if(mProcessAntSearchResult) {
                    switch (reason) {
                        case BAD_PARAMS:
                            Toast.makeText(context, "Bad request parameters.", Toast.LENGTH_LONG).show();
                            break;
                        case OTHER_FAILURE:
                            Toast.makeText(context, "ANT+ RequestAccess failed. See logcat for details.", Toast.LENGTH_LONG).show();
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            AlertDialog.Builder adlgBldr = new AlertDialog.Builder(activity);
                            adlgBldr.setTitle(context.getString(R.string.pref17HRC_DNI_Title));
                            final String errMsg = AntPluginPcc.getMissingDependencyName();
                            adlgBldr.setMessage(String.format(context.getString(R.string.pref17HRC_DNI_Msg), errMsg, errMsg));
                            adlgBldr.setCancelable(true);
                            adlgBldr.setPositiveButton(context.getString(R.string.pref17HRC_DNI_Ok), (dialog, which) -> {
                                try {
                                    // The store app is tried first. If no activity handles market
                                    // links, the web store page is opened instead. If both fail,
                                    // nothing happens.
                                    Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPluginPcc.getMissingDependencyPackageName()));
                                    startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(startStore);
                                } catch (ActivityNotFoundException e1) {
                                    try {
                                        Intent startFromBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AntPluginPcc.getMissingDependencyPackageName()));
                                        startFromBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(startFromBrowser);
                                    } catch (Exception e2) {
                                    }
                                }
                            });
                            adlgBldr.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> { try { dialog.dismiss(); } catch (Throwable p) {} });
                            android.app.AlertDialog alertDialog = adlgBldr.create();
                            alertDialog.show();
                            break;
                        case ADAPTER_NOT_DETECTED:
                            Toast.makeText(context, "ANT+ Adapter Not Available. Built-in ANT+ hardware or external adapter required.", Toast.LENGTH_LONG).show();
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Toast.makeText(context, "Channel Not Available", Toast.LENGTH_LONG).show();
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(context, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?", Toast.LENGTH_LONG).show();
                            break;
                        case USER_CANCELLED:
                            Toast.makeText(context, "ANT+ device search was canceled", Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(context, "Unrecognized result: " + reason, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        };

        MultiDeviceSearch.RssiCallback rssi = new MultiDeviceSearch.RssiCallback() {
            @Override
            public void onRssiUpdate(int resultID, int rssi) {
            }
        };

        // The progress dialog is shown only after the search was created. On a SecurityException,
        // only a debug line is logged.
        try {
            mMultiSearch = new MultiDeviceSearch(this, availableTypes, callBack, rssi);
            mProcessAntSearchResult = true;
            prog.show();
        }
        catch(SecurityException e) {
            Log.d("SettingsActivity",""+e.getMessage());
        }
    }

    public void pref20Di2CranksetOrCassetteDelete(View sender) {
        // The tag carries a three-character prefix. "@@@" marks a crankset, and anything else a
        // cassette. The first three characters are dropped in both cases, for example "@@@50/34"
        // gives crankset "50/34".
        if (sender.getTag() instanceof String) {
            String configured = ((String) sender.getTag());
            Boolean isCrankset = configured.startsWith("@@@");
            String keyToRemove = configured.substring(3);
            Preferences prefs = Preferences.getInstance();

            if (isCrankset) {
                // Remove all references to the removed key
                prefs.removePrefKey("Di2CustomCrankset_" + keyToRemove);
                // If the deleted entry is the selected gearing, that selection is removed too, so
                // reads fall back to the default.
                if (prefs.getString(R.string.PKEY_DI2FRONTGEARS, R.string.DVAL_DI2FRONTGEARS).equals(keyToRemove))
                    prefs.removeString(R.string.PKEY_DI2FRONTGEARS);
            } else {
                // Remove all references to the removed key
                prefs.removePrefKey("Di2CustomCassette_" + keyToRemove);
                if (prefs.getString(R.string.PKEY_DI2REARGEARS, R.string.DVAL_DI2REARGEARS).equals(keyToRemove))
                    prefs.removeString(R.string.PKEY_DI2REARGEARS);
            }

            // Refresh GUI
            if (settings20Di2Inst != null)
                settings20Di2Inst.updateGui();
        }
    }

    public void pref20Di2CranksetOrCassetteEdit(View sender) {
        if (sender.getTag() instanceof String) {
            String configured = ((String) sender.getTag());
            Boolean isCrankset = configured.startsWith("@@@");
            String keyToEdit = configured.substring(3);
            Preferences prefs = Preferences.getInstance();
            String[] teethToEdit;

            if (isCrankset) {
                // Nothing opens when no array is stored under the key.
                if ((teethToEdit = prefs.getStringArray("Di2CustomCrankset_" + keyToEdit)) != null)
                    pref20Di2CustomCassetteAddOrEdit(sender, keyToEdit, teethToEdit, false);
            } else {
                if ((teethToEdit = prefs.getStringArray("Di2CustomCassette_" + keyToEdit)) != null)
                    pref20Di2CustomCassetteAddOrEdit(sender, keyToEdit, teethToEdit, true);
            }
        }
    }

    public void pref20Di2CustomCassetteAdd(View sender) {
        pref20Di2CustomCassetteAddOrEdit(sender, null, null, true);
    }

    public void pref20Di2CustomCranksetAdd(View sender) {
        pref20Di2CustomCassetteAddOrEdit(sender, null, null, false);
    }

    /**
     * Shared by add (null name and entry) and edit. isCassette selects the layout, the field count
     * and the sort direction. Editing replaces the entry stored under editTeethName.
     */
    public void pref20Di2CustomCassetteAddOrEdit(View sender,
                                    String editTeethName, String[] editTeethEntry, boolean isCassette) {
        final Boolean dialogIsCassette = isCassette;
        final android.app.AlertDialog.Builder adlgBldr = new android.app.AlertDialog.Builder(this);
        final android.app.AlertDialog dlg = adlgBldr.create();

        View cfgView;

        if(isCassette) {
            dlg.setTitle(SettingsActivity.this.getString(R.string.pref02cat30cusCassetteT));
            cfgView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.createcustom_di2_cassette, null);

            if(editTeethEntry != null) {
                // Only cassettes have a user-given name. Crankset names are always built from the
                // teeth.
                setLine(cfgView, R.id.di2customcassetteName, editTeethName);
                // The stored array is reversed, so position 1 takes the last element. An entry
                // must hold at least 11 values, or this indexing throws. The twelfth value is
                // optional.
                setLine(cfgView, R.id.di2customcassettePos01, editTeethEntry[editTeethEntry.length-1]);
                setLine(cfgView, R.id.di2customcassettePos02, editTeethEntry[editTeethEntry.length-2]);
                setLine(cfgView, R.id.di2customcassettePos03, editTeethEntry[editTeethEntry.length-3]);
                setLine(cfgView, R.id.di2customcassettePos04, editTeethEntry[editTeethEntry.length-4]);
                setLine(cfgView, R.id.di2customcassettePos05, editTeethEntry[editTeethEntry.length-5]);
                setLine(cfgView, R.id.di2customcassettePos06, editTeethEntry[editTeethEntry.length-6]);
                setLine(cfgView, R.id.di2customcassettePos07, editTeethEntry[editTeethEntry.length-7]);
                setLine(cfgView, R.id.di2customcassettePos08, editTeethEntry[editTeethEntry.length-8]);
                setLine(cfgView, R.id.di2customcassettePos09, editTeethEntry[editTeethEntry.length-9]);
                setLine(cfgView, R.id.di2customcassettePos10, editTeethEntry[editTeethEntry.length-10]);
                setLine(cfgView, R.id.di2customcassettePos11, editTeethEntry[editTeethEntry.length-11]);
                if(editTeethEntry.length > 11)
                    setLine(cfgView, R.id.di2customcassettePos12, editTeethEntry[editTeethEntry.length-12]);
            }
        } else {
            dlg.setTitle(SettingsActivity.this.getString(R.string.pref02cat30cusCranksetT));
            cfgView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.createcustom_di2_crankset, null);

            if(editTeethEntry != null) {
                // Same reversed read as the cassette. A stored crankset needs at least two values,
                // and the third is optional.
                setLine(cfgView, R.id.di2customcranksetPos01, editTeethEntry[editTeethEntry.length-1]);
                setLine(cfgView, R.id.di2customcranksetPos02, editTeethEntry[editTeethEntry.length-2]);
                if(editTeethEntry.length > 2)
                    setLine(cfgView, R.id.di2customcranksetPos03, editTeethEntry[editTeethEntry.length-3]);
            }
        }

        dlg.setView(cfgView);
        final View dialogContent = cfgView;

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // teethCount is the index of the last used position, not the number of
                        // teeth. 11 means twelve cassette fields are used, 10 means eleven. For a
                        // crankset, 1 means two rings and 2 means three.
                        int teethCount = 11;
                        int[] teethDistances = null;
                        if(dialogIsCassette) {
                            teethDistances = new int[] {
                                    parseLine(R.id.di2customcassettePos01),
                                    parseLine(R.id.di2customcassettePos02),
                                    parseLine(R.id.di2customcassettePos03),
                                    parseLine(R.id.di2customcassettePos04),
                                    parseLine(R.id.di2customcassettePos05),
                                    parseLine(R.id.di2customcassettePos06),
                                    parseLine(R.id.di2customcassettePos07),
                                    parseLine(R.id.di2customcassettePos08),
                                    parseLine(R.id.di2customcassettePos09),
                                    parseLine(R.id.di2customcassettePos10),
                                    parseLine(R.id.di2customcassettePos11),
                                    parseLine(R.id.di2customcassettePos12)
                            };
                            // Only the twelfth field may be left empty. parseLine turns an empty
                            // field into -1, which shortens the range checked and saved.
                            if(teethDistances[11] == -1)
                                teethCount = 10;
                        } else {
                            teethDistances = new int[] {
                                    parseLine(R.id.di2customcranksetPos01),
                                    parseLine(R.id.di2customcranksetPos02),
                                    parseLine(R.id.di2customcranksetPos03)
                            };
                            // The third ring is optional. Leaving it empty limits the check and
                            // the saved array to the first two fields.
                            if(teethDistances[2] == -1)
                                teethCount = 1; // null based index!
                            else
                                teethCount = 2; // null based index!
                        }

                        // Check! Cassette teeth must be strictly ascending, crankset teeth strictly descending
                        for(int i = 0; i < teethCount; i++) {
                            if(dialogIsCassette) {
                                // When a check fails, the click handler returns before saving. The
                                // dialog still closes, and nothing is stored beyond the log line.
                                if (teethDistances[i] >= teethDistances[i + 1]) {
                                    Log.d("SettingsActivity", "invalid di2 cassette data");
                                    return;
                                }
                            } else {
                                if (teethDistances[i] <= teethDistances[i + 1]) {
                                    Log.d("SettingsActivity", "invalid di2 cassette data");
                                    return;
                                }
                            }
                        }

                        // Stored order is the reverse of the input order. A cassette typed as
                        // 11,12,...,28 is saved as ["28",...,"12","11"], and a crankset typed as
                        // 50,34 is saved as ["34","50"]. The edit dialog reads entries from the
                        // end of the array, so both sides must keep this reversal.
                        String[] cassetteStrings = new String[teethCount+1];
                        int sortingCassetteByteArrayCounter = 0;
                        for(int i = teethCount; i > -1; i--) {
                            cassetteStrings[sortingCassetteByteArrayCounter] = Integer.toString(teethDistances[i]);
                            sortingCassetteByteArrayCounter++;
                        }

                        Preferences prefs = Preferences.getInstance();
                        if(dialogIsCassette) {
                            TextView nameView = (TextView) dialogContent.findViewById(R.id.di2customcassetteName);
                            // An empty name falls back to the tooth range. A given name is passed
                            // through trimInvalidChars before use as part of the key.
                            String nameText = nameView.getText().toString();
                            String name;
                            if(TextUtils.isEmpty(nameText))
                                name = teethDistances[0] + "-" +teethDistances[teethCount];
                            else
                                name = SettingsProfileActivity.trimInvalidChars(nameText);

                            // The old key is removed before the new one is written. If the name
                            // did not change, the write must come after the removal, or the entry
                            // would be lost.
                            if(editTeethName != null)
                                prefs.removePrefKey("Di2CustomCassette_" + editTeethName);
                            prefs.setStringArray("Di2CustomCassette_" + name, cassetteStrings);
                        } else {
                            // Crankset names always come from the teeth, for example "50/34".
                            // Editing the teeth therefore also renames the entry.
                            String name = teethDistances[0] + "/" + teethDistances[teethCount];
                            if(editTeethName != null)
                                prefs.removePrefKey("Di2CustomCrankset_" + editTeethName);
                            prefs.setStringArray("Di2CustomCrankset_" + name, cassetteStrings);
                        }

                        // Refresh GUI
                        if(settings20Di2Inst != null)
                            settings20Di2Inst.updateGui();
                    }

                    private int parseLine(int id) {
                        TextView tv = dialogContent.findViewById(id);
                        CharSequence chseq = tv.getText();
                        // Empty fields and values of zero or below both come back as -1.
                        if(chseq == null || chseq.length() <= 0)
                            return -1;
                        int rc = Integer.parseInt(chseq.toString().trim());
                        if(rc <= 0)
                            return -1;
                        return rc;

                    }
                });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // no functionality here
                    }
                });

        dlg.setIcon(android.R.drawable.ic_dialog_info);
        dlg.show();
    }

    private void setLine(View view, int id, String txt) {
        ((TextView) view.findViewById(id)).setText(txt);
    }
}
