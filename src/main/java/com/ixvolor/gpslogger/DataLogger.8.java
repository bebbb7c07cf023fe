package com.ixvolor.gpslogger;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import com.ixvolor.gpslogger.ant.ANTorBTLEDeviceStatusContainer;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.RecordROWFTMS;
import com.ixvolor.gpslogger.data.concept2.RecordROWSplit;
import com.ixvolor.gpslogger.data.concept2.RecordROWSplitAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatus;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon1;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon2;
import com.ixvolor.gpslogger.data.concept2.RecordROWStroke;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEnd;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEndAddon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Background service that connects BTLE sensors (heart rate, cadence, power, DI2) and forwards
 * their readings to GPSLoggerCore.
 */
public class DataLogger extends Service
                        implements SharedPreferences.OnSharedPreferenceChangeListener  {

    private GPSLoggerCore _logger = null;
    static public final UUID UUID_DI2_GEARING_INFO = UUID.fromString("00002ac1-5348-494d-414e-4f5f424c4500");
    static public final UUID UUID_DI2_DFLY_CHANNEL = UUID.fromString("00002ac2-5348-494d-414e-4f5f424c4500");

    static public final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"); //'Battery' service.
    static public final UUID UUID_BATTERY_CHANNEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"); //'Battery level' char

    private static boolean debugBTLE = true;

    public Handler mHandler;

    /**
     * Open GATT connections, keyed by service UUID. Only the DI2 callback here puts entries in.
     */
    private HashMap<UUID, BluetoothGatt> mBtLEGatt = new HashMap<UUID, BluetoothGatt>();
    /**
     * Device address mapped to the service UUID whose connection is established.
     */
    private HashMap<String, UUID> mBtleAddrsConnectionEstablished = new HashMap<String, UUID>();
    ArrayList<String> mBtleAddrsAlreadyConnectedAtLeastOnce = new ArrayList<String>();

    /**
     * Simple container class for all required BTLE Device data
     */
    private class BTLEDevice {
        String addr;
        UUID uuid;
        UUID chara;
        String displayName;
        boolean foundInScan = false;
        boolean connectRequested = false;
        int powerMeterIndex = -1;

        public BTLEDevice(String pAddr, UUID pUUID, UUID pChara, int pPowerMeterIdx, String pDisplayName) {
            addr = pAddr;
            uuid = pUUID;
            chara = pChara;
            displayName = pDisplayName;
            // The power meter index is kept only for power service devices. Every other device
            // keeps -1.
            if (uuid.equals(BtleAntpConst.UUID_POWER_SERVICE))
                powerMeterIndex = pPowerMeterIdx;
        }
    }


private class HRBluetoothGattCallback extends ExtBluetoothGattCallback {
    public HRBluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, BtleAntpConst.UUID_HEART_RATE_MEASUREMENT, pAntNotifyId);
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        // A notify id of -1 means none was given, so the device hash is used and kept for later
        // calls. Each callback class passes its own fixed type code.
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 3, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (BtleAntpConst.UUID_HEART_RATE_MEASUREMENT.equals(uuid)) {
            final byte[] data = characteristic.getValue();
            if (data != null) {
                final int flag = data[0];
                // Flag bit 0 selects the heart rate size. For example, flags 0x01 with bytes 0x48
                // 0x00 give a UINT16 of 72. The value always starts at offset 1.
                final int format = ((flag & 0x01) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
                final int heartRate = characteristic.getIntValue(format, 1);
                // Readings of 20 bpm or less are discarded.
                if (heartRate > 20) {
                    _logger.newHRInfoReceived(GPSLoggerCore.getCurrentTimestamp(), heartRate);
                }
            }
        }
    }
}

private class CADBluetoothGattCallback extends AbstractCADBluetoothGattCallback {
    public CADBluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, BtleAntpConst.UUID_CADENCE_MEASUREMENT, pAntNotifyId);
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 4, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length == 1) {
            byte batteryLevel = data[0];
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (BtleAntpConst.UUID_CADENCE_MEASUREMENT.equals(uuid)) {
            long mnow = GPSLoggerCore.getCurrentTimestamp();
            final byte[] data = characteristic.getValue();

            if (data.length > 0) {
                boolean wheelPresent = (data[0] & (1 << 0)) != 0;
                boolean crankPresent = (data[0] & (1 << 1)) != 0;

                int lastNrCycles = -1;
                int lastCadEventTime = -1;
                // CSC flags: bit 0 means wheel data is present, bit 1 means crank data. Wheel data
                // takes six bytes after the flag, so the crank fields move from offsets 1 and 3 to
                // offsets 7 and 9. Both crank fields are UINT16.
                if (wheelPresent && crankPresent) {
                    lastNrCycles = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
                    lastCadEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9);
                } else {
                    if (crankPresent) {
                        lastNrCycles = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                        lastCadEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
                    }
                }
                // A zero crank event time, or no crank data at all, is not passed on. The read
                // time is still stored below.
                if (lastCadEventTime > 0 && lastNrCycles > -1) {
                    handleCadData(mnow, lastCadEventTime, lastNrCycles);
                }
            }
            mLastCadMessurementRead = mnow;
        }
    }
}

private class POWBluetoothGattCallback extends AbstractCADBluetoothGattCallback {

    int lPowerMeterIndex = -1;

    public POWBluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, BtleAntpConst.UUID_POWER_MEASUREMENT, pAntNotifyId);
        lPowerMeterIndex = btLEDevice.powerMeterIndex;
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 6, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Any exception while parsing a power packet is caught and printed, so one bad packet does
        // not end handling of later packets.
        try {
            UUID uuid = characteristic.getUuid();
            if (BtleAntpConst.UUID_POWER_MEASUREMENT.equals(uuid)) {
                long now = GPSLoggerCore.getCurrentTimestamp();
                PowerMessureData powerData = new PowerMessureData(now, characteristic);
                // Only non-negative power is logged. Crank data in the same packet feeds cadence
                // separately.
                if (powerData.power > -1) {
                    _logger.newPowerInfoReceived(now, this.lPowerMeterIndex, powerData.power, powerData.pedalPowerBalance);
                }

                if (powerData.lastCrankEventTime > 0 && powerData.cumulativeCrankRevolutions > -1) {
                    handleCadData(now, powerData.lastCrankEventTime, powerData.cumulativeCrankRevolutions);
                }

                mLastCadMessurementRead = now;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}


private class DI2BluetoothGattCallback extends ExtBluetoothGattCallback {

    private byte[] _lastDFlyData = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0 };
    private int[] iLastGearInfo = new int[]{-1, -1};
    private long[] _lastDFlyClickTimeInMillis = new long[]{0, 0, 0, 0};
    private int[] _lastDFlyClickCount = new int[]{0, 0, 0, 0};
    private boolean[] _lastDFlyClickActionTriggered = new boolean[]{false, false, false, false};
    int maxTimeInMillisBetweenBTLEEvents = 1250;
    int maxWaitTimeInMillisForSecondBTLEEvent = 1350;

    public DI2BluetoothGattCallback(BTLEDevice btLEDevice, int pAntNotifyId) {
        super(btLEDevice.addr, btLEDevice.uuid, null, pAntNotifyId);
        // Both DI2 characteristics are registered here, which is why super gets a null
        // characteristic. The steps run at 500, 1000, 1500 and 2000 ms because BluetoothGatt
        // accepts only one outstanding request at a time, and overlapping descriptor writes or
        // reads would be dropped.
        addonRegisterCallback = (gatt, extra) -> {
            if (mHandler != null) {
                mHandler.postDelayed(() -> {
                    BluetoothGattCharacteristic chara2Reg = this.lGattService.getCharacteristic(UUID_DI2_GEARING_INFO);
                    // The device counts as connected, and is remembered as seen at least once,
                    // only when the gearing characteristic exists.
                    if (chara2Reg != null) {
                        mBtLEGatt.put(btLEDevice.uuid, gatt);
                        // This lock also guards mBtleAddrsAlreadyConnectedAtLeastOnce, so the
                        // check-then-add on the list cannot race.
                        synchronized (mBtleAddrsConnectionEstablished) {
                            mBtleAddrsConnectionEstablished.put(this.lDeviceId, btLEDevice.uuid);
                            if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(this.lDeviceId)) {
                                mBtleAddrsAlreadyConnectedAtLeastOnce.add(this.lDeviceId);
                            }
                        }
                        mHandler.postDelayed(() -> {
                            reqCharacteristicNotification(gatt, chara2Reg);
                        }, 500);
                    }

                    BluetoothGattCharacteristic dflyChan = this.lGattService.getCharacteristic(UUID_DI2_DFLY_CHANNEL);
                    if (dflyChan != null) {
                        mHandler.postDelayed(() -> {
                            reqCharacteristicNotification(gatt, dflyChan, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

                            // The connected state is reported only after the DFly indication has
                            // been requested. Without a DFly channel it is reported from the first
                            // gearing notification instead.
                            notifyDeviceConnectState(gatt, true);
                        }, 1000);

                    }

                    BluetoothGattService gattService = gatt.getService(UUID_BATTERY_SERVICE);
                    if (gattService != null) {
                        if (mHandler != null) {
                            mHandler.postDelayed(() -> {
                                BluetoothGattCharacteristic batteryChara = gattService.getCharacteristic(UUID_BATTERY_CHANNEL);
                                reqCharacteristicNotification(gatt, batteryChara);
                                if (batteryChara != null) {
                                    if (mHandler != null) {
                                        mHandler.postDelayed(() -> {
                                            try {
                                                gatt.readCharacteristic(batteryChara);
                                            } catch (SecurityException ex) {
                                                Log.d("BTLE", "" + ex.getMessage());
                                            }
                                        }, 500);
                                    }
                                }
                            }, 1500);

                        }
                    }
                }, 500);
            }
        };
    }

    @Override
    protected void notifyDeviceConnectState(BluetoothGatt iGatt, boolean isAvailable) {
        if (lAntNotifyId == -1) lAntNotifyId = iGatt.getDevice().hashCode();
        checkAntNotify(lAntNotifyId, 5, isAvailable);
    }

    @Override
    protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length == 1) {
            byte batteryLevel = data[0];
            _logger.setDi2BatteryLevel(batteryLevel);
            Log.d("BTLE", "-----> BatteryLevel: " + batteryLevel + "%");
            if (debugBTLE) {
                _logger.debugBTLE("Di2 BatteryLevel: " + batteryLevel + "%");
            }
            // Ten percent or less gives the stronger warning. Levels from 11 to 20 give the milder
            // one. Only one-byte values are taken.
            if (batteryLevel <= 10) {
                _logger.info10LowDi2Battery();
            } else if (batteryLevel <= 20) {
                _logger.info20LowDi2Battery();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (UUID_DI2_GEARING_INFO.equals(uuid)) {
            final byte[] data = characteristic.getValue();

            // front gear at index 3, rear gear at index 5; only positive values are taken
            if (data.length > 6 && data[5] > 0 && data[3] > 0) {
                // Gear data is forwarded only when the front or rear value changed. Repeated
                // notifications of the same gear are dropped.
                if (iLastGearInfo[0] != data[3] || iLastGearInfo[1] != data[5]) {
                    iLastGearInfo = new int[]{data[3], data[5]};
                    _logger.newGearInfoReceived(GPSLoggerCore.getCurrentTimestamp(), new int[]{data[3], data[5]});
                }
            }
            // This reports the device as available the first time gear data arrives, if no status
            // was recorded before. It uses the device hash, not lAntNotifyId.
            int lAntNotifyId = gatt.getDevice().hashCode();
            if (!ANTorBTLEDeviceStatusContainer.antDataAvail(lAntNotifyId)) {
                checkAntNotify(lAntNotifyId, 5, true);
            }

        } else if (UUID_DI2_DFLY_CHANNEL.equals(uuid)) {
            final byte[] data = characteristic.getValue();
            // Only five-byte DFly packets are decoded. Other lengths are logged as ignored.
            boolean hasProperLengtht = data.length == 5;
            if (hasProperLengtht) {
                Log.d("BTLE", String.format("%02x", data[0]) + " | " + String.format("%02x", data[1]) + " | " + String.format("%02x", data[2]) + " | " + String.format("%02x", data[3]) + " | " + String.format("%02x", data[4]));
            } else {
                StringBuffer val = new StringBuffer("[");
                for (int i=0; i<data.length; i++) {
                    val.append(String.format("%02x", data[i]));
                    if ((i+1)<data.length) {
                        val.append(" | ");
                    }
                }
                Log.d("BTLE", "UUID_DI2_DFLY_CHANNEL: IGNORE " + val.append(']'));
            }
            // When all four channel bytes are 0xf0, the unit has reset its channel state. The
            // stored baseline goes back to the same all-0xf0 value and no button action is taken.
            // Byte 0 is not compared here.
            if (hasProperLengtht && data[1] == data[2] && data[2] == data[3] && data[3] == data[4] && data[4] == (byte) 0xf0) {
                _lastDFlyData = new byte[] { (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0, (byte) 0xf0 };
                Log.d("BTLE", "REINIT OF DFLY-CHANNEL!!!");
            } else if (hasProperLengtht) {
                boolean ch1Pressed = false;
                boolean ch2Pressed = false;
                boolean ch3Pressed = false;
                boolean ch4Pressed = false;
                // first byte changes with every new button event
                boolean differsFromLastData = false;
                if (data.length == _lastDFlyData.length) {
                    differsFromLastData = data.length > 0 ? data[0] != _lastDFlyData[0] : false;
                    ch1Pressed = hasProperLengtht && data[1] != _lastDFlyData[1];
                    ch2Pressed = hasProperLengtht && data[2] != _lastDFlyData[2];
                    ch3Pressed = data.length > 3 ? data[3] != _lastDFlyData[3] : false;
                    ch4Pressed = data.length > 4 ? data[4] != _lastDFlyData[4] : false;
                }
                // Each branch needs byte 0 to differ from the last packet, so a repeated packet
                // triggers nothing. Channels 1 to 3 fire only when exactly one of their bytes
                // changed. Channel 4 is the case where the counter changed but none of bytes 1 to
                // 3 did. When two or more change together, the packet is only logged.
                if ((differsFromLastData && ch1Pressed) && (!ch2Pressed && !ch3Pressed)) {
                    dFlyButtonAction(0);
                } else if ((differsFromLastData && ch2Pressed) && (!ch1Pressed && !ch3Pressed)) {
                    dFlyButtonAction(1);
                } else if ((differsFromLastData && ch3Pressed) && (!ch1Pressed && !ch2Pressed)) {
                    dFlyButtonAction(2);
                } else   if (differsFromLastData && (!ch1Pressed && !ch2Pressed && !ch3Pressed)) {
                    dFlyButtonAction(3);
                } else Log.i("BTLE", "???: " + differsFromLastData + "|" + ch1Pressed + "|" + ch2Pressed + "|" + ch3Pressed);

                {
    					Log.d("BTLE", "UUID_DI2_DFLY_CHANNEL: " +
    							differsFromLastData + "|" +
    							ch1Pressed + "|" +
    							ch2Pressed + "|" +
    							ch3Pressed + "|" +
    							ch4Pressed
    					);
    					}
                // This packet becomes the baseline for the next comparison. Only five-byte packets
                // that are not resets reach this point.
                _lastDFlyData = data;
            }
        } else if (UUID_BATTERY_CHANNEL.equals(uuid)) {
            handleBatteryInfoRead(characteristic);
        }
    }


    /**
     * Multi-click decoder for one DFly channel. A gap of at least maxTimeInMillisBetweenBTLEEvents
     * starts a new sequence; only later events inside that gap count as repeats. The very first
     * event always starts a sequence, since the stored time starts at 0.
     */
    private void dFlyButtonAction(final int index) {
        long nowInMillis = System.currentTimeMillis();
        long timeDeltaInMillisBetweenClicks =  nowInMillis - _lastDFlyClickTimeInMillis[index];
        _lastDFlyClickTimeInMillis[index] = nowInMillis;

        if (timeDeltaInMillisBetweenClicks <  maxTimeInMillisBetweenBTLEEvents) {
            _lastDFlyClickCount[index]++;

            if (!this._lastDFlyClickActionTriggered[index]) {
                Log.d("BTLE", "DFly Channel " + (index+1) + " " + timeDeltaInMillisBetweenClicks + " [click count "+this._lastDFlyClickCount[index]+"] isTriggered? " + this._lastDFlyClickActionTriggered[index]);

                // A third event, each less than 1250 ms after the previous one, is tap-and-hold
                // (action 3). For example, events at 0, 1000 and 2000 ms give count 2 on the
                // third. Once an action has fired, further quick events do nothing until a long
                // gap resets the flags.
                if (_lastDFlyClickCount[index] == 2) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _logger.dFlyAction(index, 3);
                                _lastDFlyClickActionTriggered[index] = true;
                                Log.d("BTLE", "DFly Channel " + (index+1) + " ---> tab&hold " + timeDeltaInMillisBetweenClicks);
                            }
                        });
                    }
                } else if (_lastDFlyClickCount[index] == 1 && timeDeltaInMillisBetweenClicks < 850) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _logger.dFlyAction(index, 2);
                                _lastDFlyClickActionTriggered[index] = true;
                                Log.d("BTLE", "DFly Channel " + (index+1) + " ---> 2x clicked " + timeDeltaInMillisBetweenClicks);
                            }
                        });
                    }
                }
            }
        } else { // an new event? then reset the click counter and wait for further events
            _lastDFlyClickCount[index] = 0;
            _lastDFlyClickActionTriggered[index] = false;

            // then wait for other clicks event... if other are missing do a single click action
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_lastDFlyClickCount[index] == 0) {
                            _logger.dFlyAction(index, 1);
                            Log.d("BTLE", "DFly Channel " + (index+1) + " ---> 1x clicked " + timeDeltaInMillisBetweenClicks);
                        }
                    }
                }, maxWaitTimeInMillisForSecondBTLEEvent);
            }
        }
    }
};

    protected class RowerBluetoothGattCallback extends ExtBluetoothGattCallback {
        private class ForceCurveData {
            private int lastSeqNum = -1;
            private long ts;
            private int numberOfExpectedDataPackages;
            private int dataCount = 0;
            private ArrayList<Integer> data;

            public ForceCurveData(long timestamp, int numberOfExpectedDataPackages) {
                this.ts = timestamp;
                this.numberOfExpectedDataPackages = numberOfExpectedDataPackages;
                // Room is reserved for nine values per expected package. For example, 4 packages
                // give 36 slots.
                data = new ArrayList<Integer>(numberOfExpectedDataPackages * 9);
            }
        };

        private RecordROWFTMS lRecordROWFTMS;
        private RecordROWWorkoutEndAddon lRecordROWWorkoutEndAddon;
        private RecordROWWorkoutEnd lRecordROWWorkoutEnd;
        private RecordROWStrokeAddon lRecordROWStrokeAddon;
        private RecordROWSplitAddon lRecordROWSplitAddon;
        private RecordROWStroke lRecordROWStroke;
        private RecordROWSplit lRecordROWSplit;
        private RecordROWStatusAddon1 lRecordROWStatusAddon1;
        private RecordROWStatusAddon2 lRecordROWStatusAddon2;
        private RecordROWStatus lRecordROWStatus;
        private ForceCurveData mCurForceCurve = null;
        boolean readStatusHead = false;
        boolean readStrokeHead = false;
        boolean readSplitHead = false;
        boolean readWorkoutEndHead = false;
    };
}
