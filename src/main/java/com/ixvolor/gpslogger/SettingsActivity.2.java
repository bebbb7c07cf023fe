package com.ixvolor.gpslogger;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.ixvolor.BaseActivity;
import com.ixvolor.gpslogger.ant.ANTorBTLEDeviceStatusContainer;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class SettingsActivity extends PreferenceActivity {

    private Runnable    runOnTokenRequest  = null;
    private boolean mIsDi2ConfigWizzard  = false;
    private boolean mIsTMillConfigWizzard  = false;
    private boolean mIsRowingConfigWizzard  = false;

    /**
     * Starts at -1 so the first check/uncheck always passes the 5 s throttle.
     */
    private long                        iInitTsBtLeOrAntPlus= -1L;                 // Track last call to re-init GPS inside Apps App-Loop

    private ProgressDialog              btleScanProg;                               // Shows progress during BT LE device search
    private ArrayList<String>           btleLog;                                    // List with log msg issued during BTLE device scan
    private Boolean                     btleShowDebugLog = null;
    private Settings17ANTPlus settings17ANTPlusInst = null;
    private GPSLoggerCore _logger;

    //#####################################################
    //# Callback implementation to handle Gmail Account
    //#####################################################
    public void initGMailTokenRequest(Runnable r){

        // The runnable is stored before the chooser starts.
        runOnTokenRequest = r;

        // request code 1601: result of the Google account chooser
        startActivityForResult(
                AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null),
                1601);

    }

    //################################################################################
    //# Check if the message sending permission is granted (SDK>=18, non Play Store build)
    //#     if not, let the logger ask the user for it
    //################################################################################
    private void checkAMSGPermission(String senderNumber, String smsOrEmail) {

        // Goes on only when no sender number is set and smsOrEmail is non-empty.
        if (! (senderNumber == null || senderNumber.length() == 0) || smsOrEmail.length() <= 0) {
            return;
        }

        // The message permission is checked only on API 18+ and outside the Play Store flavor.
        if (Build.VERSION.SDK_INT >= 18 && ! BaseActivity.isPlayStoreFLAVOR()) {
            // check permission for Android >=4.3 (API18+)
            int hasPerm = checkCallingOrSelfPermission(GPSLoggerActivity.MYMSGPERM);

            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                _logger.checkAMsgPermissions(SettingsActivity.this);
            }
        }
    }

    /**
     *  Handle onClick of 'Share location' Button to test sending notifications
     *
     * @param v
     */
    public void pref08testShareLoc(View v) {

        // Sending runs in doInBackground, off the UI thread.
        AsyncTask<Void,Void,Void> myAsyncTask = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(final Void... params) {

                // display Toast to acknowledge start and end of test run
                Context appContext = getApplicationContext();
                // Without a current record, nothing is sent and only a notice is shown.
                if (_logger._currentRecord == null) {
                    _logger.showToast(appContext.getText(R.string.pref08nolocation), Toast.LENGTH_LONG);
                } else {

                    _logger.showToast(appContext.getText(R.string.pref08testStart), Toast.LENGTH_LONG);

                    _logger.sendLocationShareAsEmail(_logger._currentRecord);

                    // The Play Store flavor never sends the message share.
                    if (!BaseActivity.isPlayStoreFLAVOR()) {
                        _logger.sendLocationShareAsAMsg(_logger._currentRecord);
                    }

                    _logger.sendLocationShareToUrl(_logger._currentRecord, null);

                    _logger.showToast(appContext.getText(R.string.pref08testEnd), Toast.LENGTH_LONG);
                }

                return null;
            }
        };

        // The serial executor queues repeated taps so that test runs never overlap.
        myAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Add msg to btleLog, but limit size to 9. Immediatelly update ProgressWindow.
     *
     * @param s
     */
    private void pushBtleLog(String s) {

        btleLog.add(s);
        // Keeps only the newest 9 messages and drops the oldest first.
        while (btleLog.size() > 9) {
            btleLog.remove(0);
        }

        // update Progress Dialog
        String sDspMsg = getString(R.string.pref17cat01ProgM) + "\n";
        for (String k : btleLog) {
            sDspMsg += "\n> " + k;
        }

        if (btleScanProg != null) {
            final String fsDspMsg = sDspMsg;
            // setMessage is posted to the UI thread so that pushBtleLog can be called from any
            // thread.
            runOnUiThread(() -> btleScanProg.setMessage(fsDspMsg));
        }

        // The debug flag is read once per activity instance. Later preference changes apply only
        // after the activity is recreated.
        if (btleShowDebugLog == null) {
            btleShowDebugLog = Preferences.getInstance().getBoolean(R.string.PKEY_DEBUG_BTLE, R.string.DVAL_DEBUG_BTLE);
        }

        if (btleShowDebugLog) {
            _logger.debugBTLE(s);
        }
    }

    /**
     * Check mode of support (ANT+ or BTLE) and enable according views if not enabled yet
     *
     * @param sConfStr
     */
    private void ensureViewIsEnabled(String sConfStr) {
        // Only the type part before "@µ@" is used. Types with no case here, such as
        // speed/distance, treadmill and rower, enable no view.
        final String[] params = sConfStr.split("@\u00b5@");
        // The set is changed and then written back, so a view that is already active stays active
        // once.
        Set<String> views = Preferences.getInstance().getUserActiveViews();
        switch (params[0]) {
            case "AntPlusHeartRatePcc":
            case "BluetoothHeartRate":
                views.add("10");
                Preferences.getInstance().setUserActiveViews(views);
                break;
            case "AntPlusBikeCadencePcc":
            case "BluetoothBikeCadence":
                views.add("11");
                Preferences.getInstance().setUserActiveViews(views);
                break;
            case "BluetoothBikePower":
                views.add("13");
                Preferences.getInstance().setUserActiveViews(views);
                break;
            case "AntPlusBikeShiftPcc":
            case "BluetoothDi2":
                views.add("12");  // enable Gear Settings / Gear View
                Preferences.getInstance().setUserActiveViews(views);
                break;
        }
    }

    public void pref17delete(View p) {

        Preferences pref = Preferences.getInstance();
        ArrayList<String> DEFAULT_AntPlusDeviceList = pref.getDEFAULT_AntPlusDeviceList();
        ArrayList<String> DEFAULT_BluetoothLeDeviceList = pref.getDEFAULT_BluetoothLeDeviceList();
        ArrayList<String> ACTIVE_AntPlusDeviceList = pref.getDEFAULTACTIVE_AntPlusDeviceList();
        ArrayList<String> ACTIVE_BluetoothLeDeviceList = pref.getDEFAULTACTIVE_BluetoothLeDeviceList();

        final Object tagObj = p.getTag();
        String sKeyMatch = null;

        if (tagObj != null) {
            if (tagObj instanceof String) {
                sKeyMatch = (String) tagObj;
            }
        }

        if (sKeyMatch != null) {
            String[] params = sKeyMatch.split("@\u00b5@");
            String deviceKey = params[1];

            ArrayList<String> delList = new ArrayList<>();
            ArrayList<String> bothList = new ArrayList<>();
            bothList.addAll(DEFAULT_AntPlusDeviceList);
            bothList.addAll(DEFAULT_BluetoothLeDeviceList);

            // The match is a substring match. Every stored entry that contains deviceKey is
            // deleted, and a notification is sent once per matching entry.
            for (String s : bothList) {
                if (s.indexOf(deviceKey) > -1) {
                    pref17CheckForAntBtleNotofy(params);
                    delList.add(s);
                }
            }

            // The entry's list is not tracked, so it is removed from all four lists. remove() on a
            // list that does not hold it does nothing.
            for (String s : delList) {
                DEFAULT_AntPlusDeviceList.remove(s);
                DEFAULT_BluetoothLeDeviceList.remove(s);
                ACTIVE_AntPlusDeviceList.remove(s);
                ACTIVE_BluetoothLeDeviceList.remove(s);
            }

            pref.setDEFAULT_AntPlusDeviceList(DEFAULT_AntPlusDeviceList);
            pref.setDEFAULT_BluetoothLeDeviceList(DEFAULT_BluetoothLeDeviceList);
            pref.setDEFAULTACTIVE_AntPlusDeviceList(ACTIVE_AntPlusDeviceList);
            pref.setDEFAULTACTIVE_BluetoothLeDeviceList(ACTIVE_BluetoothLeDeviceList);

            // The device list UI is rebuilt from the saved preferences only while that settings
            // page exists.
            if (settings17ANTPlusInst != null) {
                settings17ANTPlusInst.antDeviceList.removeAll();
                settings17ANTPlusInst.genAntDeviceList(pref);
            }

            // Unlike pref17check, deleting always re-inits without the 5 s throttle.
            GPSLoggerCore.getInstance().callGpsReInit();
        }
    }

    /**
     * Adds the tagged device to the active ANT+ or BTLE list when checked and removes it from both
     * when unchecked, then saves and re-inits.
     */
    public void pref17check(View p) {

        Preferences pref = Preferences.getInstance();
        ArrayList<String> ACTIVE_AntPlusDeviceList = pref.getDEFAULTACTIVE_AntPlusDeviceList();
        ArrayList<String> ACTIVE_BluetoothLeDeviceList = pref.getDEFAULTACTIVE_BluetoothLeDeviceList();

        final Object tagObj = p.getTag();
        String sKeyMatch = null;
        boolean isChecked = true;

        // Views that are not a CheckBox count as checked, so they always activate the device.
        if (p instanceof CheckBox) {
            isChecked = ((CheckBox)p).isChecked();
        }

        if (tagObj != null) {
            if (tagObj instanceof String) {
                sKeyMatch = (String) tagObj;
            }
        }

        if (sKeyMatch != null) {
            String[] params = sKeyMatch.split("@\u00b5@");

            if (isChecked) {

                Boolean isAntPlus = null;

                // Types not listed here leave isAntPlus null, so no list changes, but the lists
                // are still saved and a re-init may still run.
                switch (params[0]) {
                    case "AntPlusHeartRatePcc":
                    case "AntPlusBikeCadencePcc":
                    case "AntPlusBikeSpeedDistancePcc":
                    case "AntPlusBikeShiftPcc":
                        isAntPlus = true;
                        break;
                    case "BluetoothBikeCadence":
                    case "BluetoothBikePower":
                    case "BluetoothHeartRate":
                    case "BluetoothDi2":
                    case "BluetoothTreadmill":
                    case "BluetoothRower":
                        isAntPlus = false;
                }

                if (isAntPlus != null) {
                    if (isAntPlus) {
                        ACTIVE_AntPlusDeviceList.add(sKeyMatch);
                    } else {
                        ACTIVE_BluetoothLeDeviceList.add(sKeyMatch);
                    }
                }
            } else {
                // The disconnect is notified before the key leaves the active lists.
                // AntPlusBikeShiftPcc has no iDevKey, so it gets no notification.
                pref17CheckForAntBtleNotofy(params);
                ACTIVE_AntPlusDeviceList.remove(sKeyMatch);
                ACTIVE_BluetoothLeDeviceList.remove(sKeyMatch);
            }

            pref.setDEFAULTACTIVE_AntPlusDeviceList(ACTIVE_AntPlusDeviceList);
            pref.setDEFAULTACTIVE_BluetoothLeDeviceList(ACTIVE_BluetoothLeDeviceList);

            if (settings17ANTPlusInst != null) {
                settings17ANTPlusInst.antDeviceList.removeAll();
                settings17ANTPlusInst.genAntDeviceList(pref);
            }

            long iTs = System.currentTimeMillis();

            // Re-init is throttled to once per 5000 ms. Because the timestamp starts at -1, the
            // first toggle always re-inits. Example: a toggle at t=10000 re-inits, one at t=13000
            // does not, and one at t=15001 does. A toggle that is skipped does not schedule a
            // later re-init.
            if (iTs > (iInitTsBtLeOrAntPlus + 5000)) {
                iInitTsBtLeOrAntPlus = iTs;
                GPSLoggerCore.getInstance().callGpsReInit();
            }
        }
    }
    /**
     * Marks the device as having no data and notifies the core of a disconnect, mapping the type
     * to ids 0–8.
     */
    private void pref17CheckForAntBtleNotofy(String[] params){

        // BTLE devices are keyed by the hash of the id string, so params[1] must be the same
        // string used when the device was registered. The tag must contain "@µ@", or params[1]
        // throws.
        int deviceKey = params[1].hashCode();
        int iDevKey = -1;

        switch (params[0]) {
            case "AntPlusHeartRatePcc":
                iDevKey = 0;
                break;
            case "AntPlusBikeCadencePcc":
                iDevKey = 1;
                break;
            case "AntPlusBikeSpeedDistancePcc":
                iDevKey = 2;
                break;
            case "BluetoothHeartRate":
                iDevKey = 3;
                break;
            case "BluetoothBikeCadence":
                iDevKey = 4;
                break;
            case "BluetoothDi2":
                iDevKey = 5;
                break;
            case "BluetoothBikePower":
                iDevKey = 6;
                break;
            case "BluetoothTreadmill":
                iDevKey = 7;
                break;
            case "BluetoothRower":
                iDevKey = 8;
                break;
        }

        if (iDevKey != -1) {

            // BTLE devices are keyed by the hash of their id, ANT+ devices by their numeric id
            if (iDevKey == 3
                    || iDevKey == 5
                    || iDevKey == 4
                    || iDevKey == 6
                    || iDevKey == 7
                    || iDevKey == 8) {

                ANTorBTLEDeviceStatusContainer.setAntDataAvail(deviceKey, false, -1);

            } else {
                // ANT+ keys must parse as an int. A parse failure is swallowed, and the disconnect
                // notification below is still sent.
                try {
                    ANTorBTLEDeviceStatusContainer.setAntDataAvail(Integer.parseInt(params[1]), false, -1);
                } catch (Exception e) {
                }
            }

            GPSLoggerCore.getInstance().notifyAntOrBtDeviceConnectOrDisconnect(iDevKey, false);
        }
    }

    /**
     * Button 'Add New Device' was clicked.
     *
     * @param v
     */
    public void pref17AddNewBtleDevice(View v) {        // BT LE


        // The wizard flags skip the chooser dialog. Di2 is checked first, and treadmill and rowing
        // share the fitness machine service.
        if (mIsDi2ConfigWizzard) {

            pref17AddNewBtleDeviceStep2(BtleAntpConst.UUID_DI2_SERVICE);             //### START BT LE SCAN (for DI2 Services)

        } else if (mIsTMillConfigWizzard || mIsRowingConfigWizzard) {

            pref17AddNewBtleDeviceStep2(BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE); //    START BT LE SCAN (for Fitness Machine Service)

        } else {                                        // DEFAULT: not triggered from Wizzard (Category)

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.pref17catBtLeDialogT));
            dialog.setMessage(getString(R.string.pref17catBtLeDialogM));

            RadioGroup group = new RadioGroup(this); // Create a new radio group for the dialog
            group.setOrientation(RadioGroup.VERTICAL);
            RadioButton r1 = new RadioButton(this);
            r1.setText(getString(R.string.pref17catBtLeDialogOp1));
            // The ids 101–106 are the keys used by the switch in the OK handler. Display order
            // (1,2,4,5,6,3) differs from id order, so change ids and cases together.
            r1.setId(101);
            group.addView(r1);
            RadioButton r2 = new RadioButton(this);
            r2.setText(getString(R.string.pref17catBtLeDialogOp2));
            r2.setId(102);
            group.addView(r2);
            RadioButton r4 = new RadioButton(this);
            r4.setText(getString(R.string.pref17catBtLeDialogOp4));
            r4.setId(104);
            group.addView(r4);
            RadioButton r5 = new RadioButton(this);
            r5.setText(getString(R.string.pref17catBtLeDialogOp5));
            r5.setId(105);
            group.addView(r5);
            RadioButton r6 = new RadioButton(this);
            r6.setText(getString(R.string.pref17catBtLeDialogOp6));
            r6.setId(106);
            group.addView(r6);
            RadioButton r3 = new RadioButton(this);
            r3.setText(getString(R.string.pref17catBtLeDialogOp3));
            r3.setId(103);
            group.addView(r3);

            // plot some white space between the radio buttons
            final float scale = getResources().getDisplayMetrics().density;
            // 10 dp in pixels. At density 2.0 this is 20 px above and below each button and 40 px
            // at the group's sides.
            int padd = (int) (scale * 10.0F);
            r1.setPadding(0, padd, 0, padd);
            r2.setPadding(0, padd, 0, padd);
            r3.setPadding(0, padd, 0, padd);
            r4.setPadding(0, padd, 0, padd);
            r5.setPadding(0, padd, 0, padd);
            r6.setPadding(0, padd, 0, padd);
            group.setPadding(padd * 2, 0, padd * 2, 0);

            // mark the item to check by default
            RadioButton rb = (RadioButton) group.getChildAt(0);
            // Child 0 is r1, so heart rate is the default choice.
            rb.setChecked(true);

            dialog.setView(group);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok),
                    (dialog12, which) -> {

                        // deviceFilter is only created here and not passed on.
                        final EnumSet<DeviceType> deviceFilter = EnumSet.noneOf(DeviceType.class);
                        UUID u = null;

                        switch (group.getCheckedRadioButtonId()) {

                            case 101:                                                        //### START BT LE SCAN (for HR Services)
                                u = BtleAntpConst.UUID_HEART_RATE_SERVICE;
                                break;
                            case 102:                                                         //### START BT LE SCAN (for Bike Cadence)
                                u = BtleAntpConst.UUID_CADENCE_SERVICE;
                                break;
                            case 103:                                                         //### START BT LE SCAN (for DI2 Services)
                                u = BtleAntpConst.UUID_DI2_SERVICE;
                                break;
                            case 104:                                                         //### START BT LE SCAN (for power)
                                u = BtleAntpConst.UUID_POWER_SERVICE;
                                break;
                            case 105:                                                         //### START BT LE SCAN (for Treadmill)
                            // Treadmill and rowing scan for the same fitness machine service.
                            case 106:                                                         //### START BT LE SCAN (for Rowing)
                                u = BtleAntpConst.UUID_FITNESS_MACHINE_SERVICE;
                                break;
                        }

                        // u stays null only when no button is checked. In that case OK does
                        // nothing.
                        if (u != null) {
                            pref17AddNewBtleDeviceStep2(u);
                        }
                    });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel),
                    (dialog1, which) -> {
                    });

            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.show();
        }
    }
}
