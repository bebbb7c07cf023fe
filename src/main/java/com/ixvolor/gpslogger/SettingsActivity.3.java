package com.ixvolor.gpslogger;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;

public class SettingsActivity extends PreferenceActivity {

    private GPSLoggerCore _logger;

    private BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog btleScanProg;
    private BroadcastReceiver mBluetoothStateReceiver;

    private Handler mHandler;

    private ArrayList<Object[]> mScannCallbacks;

    /**
     * Cleared by stopBluetoothLeScan. Queued per-device steps check it before opening a GATT
     * connection.
     */
    private boolean mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = false;
    /**
     * false only between the start of a search and the first broadcast received for it.
     */
    private boolean mBroadcastReceiverReacted = true;

    /**
     * Holds the start time of the running search, and -1 once its dialog has been closed.
     */
    private long mNeedBtScanToBeStopAfter2MinuteTimeout = -1;

    private ArrayList<Object[]> mDevicesFoundDuringDiscovery;
    private ArrayList<Object[]> mDevicesFoundDuringLeScan;

    private ArrayList<String> mDevicesLeScan;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    private ArrayList<String> btleLog;


    private boolean antPlusDeviceConnectInProgress = false;


    /**
     * Runs one BLE device search for the given service UUID. The adapter is first toggled off or
     * on, the receiver below starts classic discovery plus a filtered LE scan once it reports ON,
     * and a finished discovery hands all collected addresses to startSearchForServices. Fallbacks
     * fire after 10 s and a further 60 s if no broadcast arrives, and the dialog is force-closed
     * after 120 s.
     */
    public void pref17AddNewBtleDeviceStep2(final UUID btleSrvUUID) {

        // Starts a fresh log for each search.
        btleLog = new ArrayList();

        mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = true;
        mBroadcastReceiverReacted = false;
        pushBtleLog("Start BTLE search for: " + btleSrvUUID);

        //---------------- CHECK PERMISSIONS --------
        boolean hasBluetooth = true;
        boolean hasBluetoothAdmin = true;
        boolean hasConnect = true;
        boolean hasScan = true;
        boolean hasAdvertise = true;

        // API 30 and lower use the old BLUETOOTH/BLUETOOTH_ADMIN permissions, and later levels use
        // the split SCAN/CONNECT/ADVERTISE ones. The flags for the other set stay true, so only
        // the set for this level can fail.
        if (Build.VERSION.SDK_INT <= 30) {
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)
                    == PackageManager.PERMISSION_GRANTED) {
                hasBluetooth = true;
            } else {
                hasBluetooth = false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
                    == PackageManager.PERMISSION_GRANTED) {
                hasBluetoothAdmin = true;
            } else {
                hasBluetoothAdmin = false;
            }
        } else {
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED) {
                hasConnect = true;
            } else {
                hasConnect = false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED) {
                hasScan = true;
            } else {
                hasScan = false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                    == PackageManager.PERMISSION_GRANTED) {
                hasAdvertise = true;
            } else {
                hasAdvertise = false;
            }
        }
        //---------------- CHECK PERMISSIONS --------

        if (!(hasBluetooth && hasBluetoothAdmin && hasScan && hasConnect && hasAdvertise)) {
            pushBtleLog("Missing permissions: " +
                    "has-BT-Perm? " + hasBluetooth +
                    " has-Scan-Perm? " + hasScan +
                    " has-Connect-Perm? " + hasConnect +
                    " has-Advertise-Perm? " + hasAdvertise +
                    " has-Admin-Perm? " + hasBluetoothAdmin
            );

            // The settings screen is closed first, and the permission request is posted so it runs
            // after this call has returned.
            finishSettings();
            mHandler.post(() -> {
                Toast.makeText(GPSLoggerApp.getAppContext(), "Request missing permissions...", Toast.LENGTH_LONG).show();
                _logger.checkPermissions("bluetooth_perm");
            });
            return;
        } else {
            pushBtleLog("Permissions are fine...");
        }


        // The LE scan API used here exists from API 18 on. Below that this method only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            antPlusDeviceConnectInProgress = true;

            ArrayList<String> btleAddrsAlreadyConnected = new ArrayList<>();
            mDevicesLeScan = new ArrayList<>();
            mDevicesFoundDuringLeScan = new ArrayList<>();

            ArrayList<String> iDevicesDiscovery = new ArrayList<>();
            mDevicesFoundDuringDiscovery = new ArrayList<>();

            for (String btleLstLine : Preferences.getInstance().getDEFAULT_BluetoothLeDeviceList()) {
                // Each stored entry must split into at least four parts on this separator, or the
                // loop throws. Only the address is used, to skip devices already bound.
                String[] elems = btleLstLine.split("@\u00b5@");
                String btleDevName = elems[0];
                String btleDevAddress = elems[1];
                Boolean.parseBoolean(elems[2]);
                String btleDevExtra = elems[3];
                btleAddrsAlreadyConnected.add(btleDevAddress);
            }

            //--------------------------------- Receiver for Discovery devices --------------------------------------------
            mBluetoothStateReceiver = new BroadcastReceiver() {
                private int iLastState = -1;

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {

                        final String action = intent.getAction();

                        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                    BluetoothAdapter.ERROR);
                            // The same state can be broadcast more than once. Only a change is
                            // acted on, so the scan is not started twice for one ON.
                            if (iLastState != state) {
                                iLastState = state;
                                switch (state) {
                                    case BluetoothAdapter.STATE_OFF: {
                                        pushBtleLog("BluetoothAdapter went to STATE_OFF (that's fine)");
                                        // Set while the adapter is being toggled for this search
                                        // and cleared again in stopBluetoothLeScan.
                                        DataLogger.doNotStartBTDiscovery(true);
                                        // turn the adapter on again after a short delay
                                        mHandler.postDelayed(() -> {
                                            if (mBluetoothAdapter != null) {
                                                try {
                                                    // Re-enabling 2000 ms after OFF makes the receiver
                                                    // see ON and start the scans. A permission error
                                                    // only gets logged, and the 10 s fallback then
                                                    // covers the case.
                                                    mBluetoothAdapter.enable();
                                                } catch (SecurityException e) {
                                                    Log.d("SettingsActivity", "" + e.getMessage());
                                                }
                                            }
                                        }, 2000);
                                        break;
                                    }
                                    case BluetoothAdapter.STATE_ON:
                                    case 15: { // BLE-only ON state
                                        mBroadcastReceiverReacted = true;
                                        pushBtleLog("BluetoothAdapter went to STATE_ON");
                                        if (mBluetoothAdapter != null) {
                                            try {
                                                pushBtleLog("calling BluetoothAdapter.startLeScan (from BluetoothStateReceiver)");
                                                mBluetoothAdapter.startDiscovery();
                                                mBluetoothAdapter.startLeScan(new UUID[]{btleSrvUUID}, mLeScanCallback);
                                            } catch (Exception e2) {
                                                pushBtleLog("Error when trying to start discovery & LeScan");
                                                Log.d("SettingsActivity", "" + e2.getMessage());
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // -----------------------------------------------------------------------------------------
                        else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                            mBroadcastReceiverReacted = true;

                            BluetoothDevice btleDeviceDiscovery = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (btleDeviceDiscovery != null) {

                                String btleAddr = btleDeviceDiscovery.getAddress();

                                // mDevicesLeScan doubles as the lock for both scan lists. It is
                                // shared with mLeScanCallback so that the duplicate check across
                                // both address lists and the add happen as one step.
                                synchronized (mDevicesLeScan) {
                                    // An address already seen by either scan path is dropped.
                                    // Every address is recorded before the already-connected
                                    // check, so a known device is logged only once.
                                    if (iDevicesDiscovery.contains(btleAddr) || mDevicesLeScan.contains(btleAddr)) {
                                        return;
                                    }

                                    iDevicesDiscovery.add(btleAddr);
                                    if (!btleAddrsAlreadyConnected.contains(btleAddr)) {
                                        // if not found add it!
                                        Log.d("SettingsActivity", "------------> onDiscovery found: [" + btleAddr + "] " + btleDeviceDiscovery.getName());
                                        // A device with no name is kept. Only names containing
                                        // "[TV]" are dropped.
                                        if (btleDeviceDiscovery.getName() == null || btleDeviceDiscovery.getName().indexOf("[TV]") == -1) {
                                            // TV devices are skipped
                                            pushBtleLog("onDiscovery found: [" + btleAddr + "] " + btleDeviceDiscovery.getName());
                                            mDevicesFoundDuringDiscovery.add(new Object[]{"onDiscovery", btleAddr, btleDeviceDiscovery});
                                        }
                                    } else {
                                        pushBtleLog("onDiscovery device: [" + btleAddr + "] " + btleDeviceDiscovery.getName() + " already bound to GPSLogger");
                                    }
                                }
                            }

                        }
                        // -----------------------------------------------------------------------------------------
                        else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                            mBroadcastReceiverReacted = true;
                            Log.i("SettingsActivity", "<----------------------- startDiscovery: started ------------------------->");
                            pushBtleLog("onDiscovery started");
                        }
                        // -----------------------------------------------------------------------------------------
                        else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                            mBroadcastReceiverReacted = true;

                            Log.i("SettingsActivity", "<----------------------- startDiscovery: finished ------------------------->");
                            pushBtleLog("onDiscovery finished");
                            // false keeps an empty result quiet here. The later 60 s fallback
                            // passes true and logs "No devices found".
                            startSearchForServices(btleSrvUUID, false);
                        }
                    } catch (Throwable th) {
                    }
                }
            };

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mBluetoothStateReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mBluetoothStateReceiver, filter);
            }


            //--------------------------------- Receiver for Discovery devices --------------------------------------------

            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = ((BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            }

            btleScanProg = new ProgressDialog(this);
            btleScanProg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            btleScanProg.setIndeterminate(true);
            btleScanProg.setCancelable(true);
            btleScanProg.setTitle(getString(R.string.pref17cat01ProgT2));
            btleScanProg.setMessage(getString(R.string.pref17cat01ProgM));
            btleScanProg.setOnCancelListener(dialog -> {
                pushBtleLog("Dialog canceled by user");
                stopBluetoothLeScan();
            });

            // Each entry is {ExtBluetoothGattCallback, BluetoothGatt}. The cast order in
            // stopBluetoothLeScan relies on this.
            mScannCallbacks = new ArrayList<>();

            mLeScanCallback = (bluetoothDevice, rssi, scanRecord) -> {
                String btleAddr = bluetoothDevice.getAddress();

                synchronized (mDevicesLeScan) {

                    if (mDevicesLeScan.contains(btleAddr)) {
                        return;
                    }

                    mDevicesLeScan.add(btleAddr);

                    if (!btleAddrsAlreadyConnected.contains(btleAddr)) {
                        // if not found add it!
                        Log.d("SettingsActivity", "------------> onLeScan found: [" + btleAddr + "] " + bluetoothDevice.getName());
                        pushBtleLog("onLeScan found: [" + btleAddr + "] " + bluetoothDevice.getName());
                        // Entries in both lists have the form {mode label, address,
                        // BluetoothDevice}, and searchForServicesStep2 reads them by index.
                        mDevicesFoundDuringLeScan.add(new Object[]{"onLeScan", btleAddr, bluetoothDevice});
                    } else {
                        Log.d("SettingsActivity", "------------> onLeScan device: [" + btleAddr + "] '" + bluetoothDevice.getName() + "' already bound to GPSLogger");
                        pushBtleLog("onLeScan device: [" + btleAddr + "] '" + bluetoothDevice.getName() + " already bound to GPSLogger");
                    }
                }
            };

            mHandler.post(() -> {
                pushBtleLog("scan process init");
                Log.i("SettingsActivity", "<----------------------- scanLeDevice: scan started ------------------------->");
                if (mBluetoothAdapter != null) {
                    pushBtleLog("BluetoothAdapter found");
                    try {
                        btleScanProg.show();
                    } catch (Throwable th) {
                    }
                    // toggle the adapter; the BroadcastReceiver starts the scan once it is ON again
                    try {
                        if (mBluetoothAdapter.isEnabled()) {

                            mBluetoothAdapter.disable();
                            pushBtleLog("BluetoothAdapter disable (-> now BroadcastReceiver should TURN it ON again)");

                        } else {

                            mBluetoothAdapter.enable();
                            pushBtleLog("BluetoothAdapter WAS disabled - so we enable it!");

                        }

                        // check what happens if nothing happens...
                        mHandler.postDelayed(() -> {
                            // Set to false at the start of this method and set true by any
                            // broadcast. If none has arrived 10000 ms after the toggle, the scans
                            // are started directly. After a further 60000 ms still without a
                            // broadcast, whatever was found is searched, which is about 70 s into
                            // the 120 s dialog timeout.
                            if (!mBroadcastReceiverReacted) {
                                pushBtleLog("NO REACTION after turn OFF BluetoothAdapter has been detected - start scan manually as fallback - please wait at least another minute from now on.");
                                try {
                                    mBluetoothAdapter.startDiscovery();
                                    mBluetoothAdapter.startLeScan(new UUID[]{btleSrvUUID}, mLeScanCallback);
                                } catch (Exception e2) {
                                    pushBtleLog("Error when trying to manually start discovery & LeScan");
                                    Log.d("SettingsActivity", "" + e2.getMessage());
                                }

                                mHandler.postDelayed(() -> {
                                    if (!mBroadcastReceiverReacted) {
                                        pushBtleLog("still no reaction from BroadcastReceiver check, if we might have found any device...");
                                        startSearchForServices(btleSrvUUID, true);
                                    }
                                }, 60000);

                            }
                        }, 10000);
                    } catch (Exception e) {
                        // Marks the receiver as having reacted, since the scans are started
                        // directly below.
                        mBroadcastReceiverReacted = true;

                        pushBtleLog("Error when trying to turn OFF BluetoothAdapter - start scan manually as fallback");
                        Log.d("SettingsActivity", "" + e.getMessage());

                        try {
                            mBluetoothAdapter.startDiscovery();
                            mBluetoothAdapter.startLeScan(new UUID[]{btleSrvUUID}, mLeScanCallback);
                        } catch (Exception e2) {
                            pushBtleLog("Error when trying to manually start discovery & LeScan");
                            Log.d("SettingsActivity", "" + e2.getMessage());
                        }
                    }
                } else {
                    pushBtleLog("BluetoothLeScanner IS NOT available");
                    Toast.makeText(GPSLoggerApp.getAppContext(), "BluetoothLE not available - sorry!", Toast.LENGTH_LONG).show();
                }
            });

            // we'll terminate the scan dialog after 2 min, unless it has been closed in between

            final long JAVA_sux_callat = (mNeedBtScanToBeStopAfter2MinuteTimeout = System.currentTimeMillis());
            // The timeout compares against the timestamp taken just above. closeBtLeScanDialog
            // resets the field to -1, and a later search overwrites it with a newer time, so a
            // timeout left over from a closed or replaced search does nothing.
            mHandler.postDelayed(() -> {
                // if the scan has not been closed in between -> close it now
                if (JAVA_sux_callat == mNeedBtScanToBeStopAfter2MinuteTimeout) {
                    closeBtLeScanDialog("after 2Min Timeout");
                } else {
                    Log.d("SettingsActivity", "------------> scanLeDevice - force Dialog termination not executed");
                }
            }, 120000);
        }
    }

    /**
     * Merges the results from both scan paths. LeScan hits go first and drain
     * mDevicesFoundDuringLeScan, and discovery hits with the same address are dropped.
     * mDevicesFoundDuringDiscovery is not cleared, so a second call sees those entries again. With
     * nothing found, no service search starts and the dialog stays open until the timeout or a
     * cancel.
     */
    private void startSearchForServices(final UUID btleSrvUUID, final boolean bPrintNoObjectsFound) {
        // --------------------------------- Start search for 'valid' devices --------------------------------------------
        ArrayList<String> usedDevices = new ArrayList();
        ArrayList<Object[]> listAllFoundDevices = new ArrayList();
        synchronized (mDevicesLeScan) {
            for (Object[] o : mDevicesFoundDuringLeScan) {
                usedDevices.add((String) o[1]);
                // the LeScan devices go first
                listAllFoundDevices.add(o);
            }
            mDevicesFoundDuringLeScan.clear();
        }
        for (Object[] o : mDevicesFoundDuringDiscovery) {
            if (usedDevices.contains((String) o[1])) {
                // already taken from the LeScan results
                continue;
            }
            listAllFoundDevices.add(o);
        }
        // -----------------------------------

        if (listAllFoundDevices.size() > 0) {
            searchForServicesStep1(btleSrvUUID, listAllFoundDevices);
        } else {
            if (bPrintNoObjectsFound) {
                pushBtleLog("No devices found to process :-(");
            }
        }
        // --------------------------------- Start search for 'valid' devices --------------------------------------------
    }

    /**
     * Takes one device per call. A pending LeScan result that arrived after the merge takes
     * priority and is removed from mDevicesFoundDuringLeScan, not from the list; otherwise the
     * head of the list is removed. An empty list ends the search and closes the dialog.
     */
    private void searchForServicesStep1(final UUID btleSrvUUID, ArrayList<Object[]> pListDevices) {

        if (pListDevices.size() > 0) {

            final ArrayList<Object[]> listAllFoundDevices = pListDevices;

            final Object[] O_mode_addr_device;

            // take the first from the LeScanner list, if it contains some entries
            synchronized (mDevicesLeScan) {
                if (mDevicesFoundDuringLeScan.size() > 0) {
                    O_mode_addr_device = mDevicesFoundDuringLeScan.remove(0);
                } else {
                    O_mode_addr_device = null;
                }
            }
            // if it's not 'forced' as above - get the first one
            final Object[] O_mode_addr_device_final = (O_mode_addr_device == null ? listAllFoundDevices.remove(0) : O_mode_addr_device);

            // If the handler is null or the search was already stopped, nothing is scheduled and
            // the dialog is not closed here.
            if (mHandler != null && mQueryBTServicesAtDevicesFoundDuringDiscoveryScan) {
                mHandler.postDelayed(() -> {
                    // the scan may have been stopped in between
                    if (mQueryBTServicesAtDevicesFoundDuringDiscoveryScan) {
                        try {
                            searchForServicesStep2(btleSrvUUID, O_mode_addr_device_final, listAllFoundDevices);
                        } catch (SecurityException e) {
                            Log.d("SettingsActivity", "" + e.getMessage());
                        }
                    }
                }, 750);
            }
        } else {
            closeBtLeScanDialog("All found devices processed");
        }
    }

    /**
     * Opens a GATT connection to one candidate, with autoConnect false, and hands the remaining
     * list to the callback. An entry without a BluetoothDevice is rebuilt from its address.
     */
    private void searchForServicesStep2(final UUID btleSrvUUID, Object[] O_mode_addr_device, final ArrayList<Object[]> listAllFoundDevices) throws SecurityException {

        String MODE_START = (String) O_mode_addr_device[0];
        String device_address = (String) O_mode_addr_device[1];
        BluetoothDevice btleDevice = (BluetoothDevice) O_mode_addr_device[2];
        if (btleDevice == null) {
            // ensure that we in any case got a valid BluetoothDevice
            btleDevice = mBluetoothAdapter.getRemoteDevice(device_address);
        }

        pushBtleLog(MODE_START + " search for valid service: [" + device_address + "] " + btleDevice.getName());
        Log.d("SettingsActivity", "------------> " + MODE_START + " search for valid service: [" + device_address + "] " + btleDevice.getName());

        ExtBluetoothGattCallback callback = new ExtBluetoothGattCallback(btleSrvUUID, device_address, btleDevice.getName(), btleScanProg, mHandler, listAllFoundDevices);

        BluetoothGatt bluetoothGatt = btleDevice.connectGatt(getApplicationContext(), false, callback);

        // Kept as a {callback, gatt} pair so that stopBluetoothLeScan can cancel and disconnect
        // every connection opened during this search.
        mScannCallbacks.add(new Object[]{callback, bluetoothGatt});
    }

    /**
     * Clears the timeout token first, so the pending 120 s task does nothing even if dismiss or
     * stop throws. All errors are swallowed.
     */
    private void closeBtLeScanDialog(final String pLogText) {
        try {
            mNeedBtScanToBeStopAfter2MinuteTimeout = -1;
            btleScanProg.dismiss();
            stopBluetoothLeScan();
            pushBtleLog("scanLeDevice: scan STOPPED");
            Log.i("SettingsActivity", "<----------------------- scanLeDevice: scan STOPPED " + pLogText + " ------------------------->");

        } catch (Throwable th) {
        }
    }

    /**
     * Sets the flags before anything else, so every pending delayed task (the fallback checks and
     * the next searchForServicesStep1 step) sees a stopped search and returns. This can run twice,
     * from a cancel and from closeBtLeScanDialog. The second unregisterReceiver throws and is
     * swallowed.
     */
    private void stopBluetoothLeScan() {
        // true here makes both delayed "no reaction" checks skip their fallback.
        mBroadcastReceiverReacted = true;
        mQueryBTServicesAtDevicesFoundDuringDiscoveryScan = false;
        DataLogger.doNotStartBTDiscovery(false);
        if (mScannCallbacks != null) {
            BluetoothGatt bluetoothGatt;
            ExtBluetoothGattCallback callback;
            for (Object[] o : mScannCallbacks) {
                callback = (ExtBluetoothGattCallback) o[0];
                callback.cancleScan();
                bluetoothGatt = (BluetoothGatt) o[1];
                try {
                    bluetoothGatt.disconnect();
                } catch (SecurityException e) {
                    Log.d("SettingsActivity", "stopBluetoothLeScann() -> " + e.getMessage());
                }
            }
        }

        if (mBluetoothAdapter != null) {

            // getBluetoothLeScanner exists from API 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flushBtLeOther();
            }

            try {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } catch (SecurityException e) {
                Log.d("SettingsActivity", "stopBluetoothLeScan() -> " + e.getMessage());
            }

            try {
                mBluetoothAdapter.cancelDiscovery();
            } catch (SecurityException e) {
                Log.d("SettingsActivity", "stopBluetoothLeScan() -> " + e.getMessage());
            }

        }

        try {
            if (mBluetoothStateReceiver != null) {
                unregisterReceiver(mBluetoothStateReceiver);
            }
        } catch (Throwable th) {
        }
        antPlusDeviceConnectInProgress = false;
    }

    private void flushBtLeOther() {
        try {
            if (mBluetoothAdapter != null) {
                try {
                    Log.d("SettingsActivity", "------------> flushPendingScanResults");
                    // getBluetoothLeScanner can return null while the adapter is off. The
                    // resulting exception is caught by the outer catch.
                    mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                        }
                    });
                } catch (SecurityException e) {
                    Log.d("SettingsActivity", "" + e.getMessage());
                }
            }
        } catch (Throwable th) {
        }
    }


    public void pref17AddNewAntDevice(View v) {

        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(getString(R.string.pref17catAntDialogT));
        ad.setMessage(getString(R.string.pref17catAntDialogM));

        final RadioGroup rg = new RadioGroup(this);
        rg.setOrientation(RadioGroup.VERTICAL);

        RadioButton rb1 = new RadioButton(this);
        rb1.setText(getString(R.string.pref17catAntDialogOp1));
        rb1.setId(101);
        rg.addView(rb1);

        RadioButton rb2 = new RadioButton(this);
        rb2.setText(getString(R.string.pref17catAntDialogOp2));
        rb2.setId(102);
        rg.addView(rb2);

        // 10 dp in pixels. For example, at density 2.0 this is 20 px, giving 20 px above and below
        // each option and 40 px on each side of the group.
        int dp10 = (int) (10 * getResources().getDisplayMetrics().density);
        rb1.setPadding(0, dp10, 0, dp10);
        rb2.setPadding(0, dp10, 0, dp10);
        rg.setPadding(dp10 * 2, 0, dp10 * 2, 0);

        ((RadioButton) rg.getChildAt(0)).setChecked(true);
        ad.setView(rg);

        ad.setButton(DialogInterface.BUTTON_POSITIVE, getText(android.R.string.ok), new DialogInterface.OnClickListener() { // AlertDialog.BUTTON_POSITIVE
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                EnumSet<DeviceType> setDevTypes = EnumSet.noneOf(DeviceType.class);
                switch (rg.getCheckedRadioButtonId()) {
                    case 101:
                        setDevTypes.addAll(Arrays.asList(DeviceType.HEARTRATE));
                        break;
                    case 102:
                        setDevTypes.addAll(Arrays.asList(DeviceType.BIKE_SPDCAD, DeviceType.BIKE_CADENCE));
                        break;
                    case 103:
                        setDevTypes.addAll(Arrays.asList(DeviceType.getValueFromInt(34)));
                        break;
                }
                // Only ids 101 and 102 are created above, so step 2 runs only for a checked option
                // with one of those ids.
                if (setDevTypes.size() > 0) {
                    pref17AddNewAntDeviceStep2(setDevTypes);
                }
            }
        });

        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), new DialogInterface.OnClickListener() { // AlertDialog.BUTTON_NEGATIVE
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // do nothing
            }
        });
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.show();
    }


}
