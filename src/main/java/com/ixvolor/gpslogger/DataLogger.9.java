package com.ixvolor.gpslogger;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.RecordBaseROW;
import com.ixvolor.gpslogger.data.RecordROWFTMS;
import com.ixvolor.gpslogger.data.concept2.RecordROWSplit;
import com.ixvolor.gpslogger.data.concept2.RecordROWSplitAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatus;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon1;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatusAddon2;
import com.ixvolor.gpslogger.data.concept2.RecordROWStroke;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeAddon;
import com.ixvolor.gpslogger.data.concept2.RecordROWStrokeForceCurve;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEnd;
import com.ixvolor.gpslogger.data.concept2.RecordROWWorkoutEndAddon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

@SuppressWarnings({ "EmptyMethod", "WeakerAccess", "SameParameterValue", "MissingPermission"})
public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener  {

    private GPSLoggerCore _logger = null;

    private HashMap<UUID, BluetoothGatt> mBtLEGatt = new HashMap<>();
    private HashMap<String, UUID> mBtleAddrsConnectionEstablished = new HashMap<>();
    ArrayList<String> mBtleAddrsAlreadyConnectedAtLeastOnce = new ArrayList<>();


    public Handler mHandler;


    private class BTLEDevice {
        /* .uuid            - service UUID (compare with "BtleAntpConst.java")
         ** .chara           - characteristics UUID (compare with "BtleAntpConst.java")
         ** .powerMeterIndex	 - power meter index, only kept for the power service
         ** .displayName     - device name shown in the display
         */
        String  addr;
        UUID    uuid;
        UUID    chara;
        String  displayName;

        boolean foundInScan = false;
        boolean connectRequested = false;

        int     powerMeterIndex = -1;



        public BTLEDevice(String addr, UUID uuid, UUID chara, int powerMeterIndex, String displayName)
        {
            this.addr  = addr;

            this.uuid  = uuid;
            this.chara = chara;
            this.displayName = displayName;

            // The index is kept only for the power service, and every other service keeps -1.
            if ( uuid.equals(BtleAntpConst.UUID_POWER_SERVICE) )
                this.powerMeterIndex = powerMeterIndex;
        }
    }





    protected class RowerBluetoothGattCallback extends ExtBluetoothGattCallback {
        private RecordROWStatus        lRecordROWStatus;
        private RecordROWStatusAddon1  lRecordROWStatusAddon1;
        private RecordROWStatusAddon2  lRecordROWStatusAddon2;

        private RecordROWStroke        lRecordROWStroke;
        private RecordROWStrokeAddon   lRecordROWStrokeAddon;

        private RecordROWSplit         lRecordROWSplit;
        private RecordROWSplitAddon    lRecordROWSplitAddon;

        private RecordROWWorkoutEnd    lRecordROWWorkoutEnd;
        private RecordROWWorkoutEndAddon lRecordROWWorkoutEndAddon;

        private RecordROWFTMS          lRecordROWFTMS;



        private ForceCurveData mCurForceCurve = null;


        boolean readStatusHead     = false;
        boolean readStrokeHead     = false;
        boolean readSplitHead      = false;
        boolean readWorkoutEndHead = false;



        //For Rowers only!
        public RowerBluetoothGattCallback(BTLEDevice device, int antNotifyId)
        {
            super(device.addr, device.uuid, null, antNotifyId);

            // Runs once the GATT services are known. The Concept2 service is preferred, and
            // without it the rower data characteristic is used.
            addonRegisterCallback = (gatt, value) -> {
                final BluetoothGattService uuidService   = gatt.getService(BtleAntpConst.UUID_CONCEPT2_SERVICE30);

                if (uuidService != null) {
                    if (mHandler != null) {
                        // Each step is delayed, and the notification requests are spaced 500 ms
                        // apart. Android's GATT client handles one operation at a time, so a
                        // request issued too soon would be lost.
                        mHandler.postDelayed(() -> {
                            final UUID[] serviceCharaUUIDS = new UUID[]{BtleAntpConst.UUID_CONCEPT2_CHARA_31,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_32,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_33,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_35,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_36,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_3D,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_37,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_38,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_39,
                                    BtleAntpConst.UUID_CONCEPT2_CHARA_3A};

                            //ROW Equipment Concept2 !

                            ArrayList<BluetoothGattCharacteristic> chars = new ArrayList<>(serviceCharaUUIDS.length);
                            for (int k = 0; k < serviceCharaUUIDS.length; k++) {
                                BluetoothGattCharacteristic curChara = uuidService.getCharacteristic(serviceCharaUUIDS[k]);
                                // Characteristics that are absent or lack the read property are
                                // left out entirely. If none remain, the device is never flagged
                                // as connected.
                                if ((curChara == null) || ((curChara.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0)) {
                                    Log.d("BTLE", curChara + "is NULL or HAS NO READ ACCESS!!!");
                                    continue;
                                }
                                chars.add(curChara);
                            }
                            if (chars.size() > 0) {
                                final UUID uuidFirst = chars.get(0).getUuid();
                                final UUID uuidLast = chars.get(chars.size() - 1).getUuid();

                                int k = 0;
                                for (BluetoothGattCharacteristic curCharaFinal : chars) {
                                    // The connection is recorded as soon as the first notification
                                    // is scheduled. The connect state is only reported after the
                                    // last one is registered.
                                    if (curCharaFinal.getUuid().equals(uuidFirst)) {
                                        // Keyed by service UUID, so a later device with the same
                                        // service replaces this gatt.
                                        mBtLEGatt.put(device.uuid, gatt);

                                        //Set connect flag!!!
                                        synchronized (mBtleAddrsConnectionEstablished) {
                                            mBtleAddrsConnectionEstablished.put(lDeviceId, device.uuid);
                                            if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId)) {
                                                mBtleAddrsAlreadyConnectedAtLeastOnce.add(lDeviceId);
                                            }
                                        }
                                    }

                                    //Register the notifications one after another, 500 ms apart
                                    mHandler.postDelayed(() -> {
                                        try {
                                            gatt.setCharacteristicNotification(curCharaFinal, true);
                                        } catch (SecurityException secE) {
                                            Log.d("BTLE", secE.getMessage() + "");
                                        }


                                        reqCharacteristicNotification(gatt, curCharaFinal);

                                        if (uuidLast.equals(curCharaFinal.getUuid())) {
                                            //Set connect flag!!!
                                            notifyDeviceConnectState(gatt, true);
                                        }
                                    }, k * 500);

                                    k++;
                                }
                            }
                        }, 500);
                    }
                } else {
                    //No Concept2 service - fall back to the rower data characteristic
                    if ((lGattService != null) && (mHandler != null)) {
                        mHandler.postDelayed(() -> {
                            BluetoothGattCharacteristic rowerDataChara = lGattService.getCharacteristic(BtleAntpConst.UUID_ROWER_DATA);

                            if (rowerDataChara != null) {
                                mBtLEGatt.put(device.uuid, gatt);

                                reqCharacteristicNotification(gatt, rowerDataChara);

                                //Set connect flag!!!
                                synchronized (mBtleAddrsConnectionEstablished) {
                                    mBtleAddrsConnectionEstablished.put(lDeviceId, device.uuid);
                                    if (!mBtleAddrsAlreadyConnectedAtLeastOnce.contains(lDeviceId)) {
                                        mBtleAddrsAlreadyConnectedAtLeastOnce.add(lDeviceId);
                                    }
                                }

                                notifyDeviceConnectState(gatt, true);
                            }

                        }, 500);
                    }
                }
            };
        }


        @Override
        protected void notifyDeviceConnectState(BluetoothGatt gatt, boolean connectedOrNot)
        {
            if (lAntNotifyId == -1)
                lAntNotifyId = gatt.getDevice().hashCode();

            // A notify id of -1 means none was assigned, and the device's hashCode is used
            // instead.
            DataLogger.this.checkAntNotify(lAntNotifyId, 8, connectedOrNot);
        }


        @Override
        protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {}


        /**
         * Undoes Java's sign extension. For example, byte -1 becomes 255.
         */
        private int unsignedByteToInt(byte b) {
            return b & 0xFF;
        }


        //Little-endian unsigned 16-bit value
        private int unsignedBytesToInt(byte b1, byte b2) {
            // For example, bytes 0x34, 0x12 give 0x1234 = 4660.
            return unsignedByteToInt(b1) + (unsignedByteToInt(b2) << 8);
        }


        /**
         * Collects one force curve's values until numberOfExpectedDataPackages packages have been
         * accepted in sequence. Capacity is reserved for up to 9 values per package.
         */
        private class ForceCurveData {
            private long ts;
            /**
             * -1 means that only sequence 0 can be accepted next.
             */
            private int lastSeqNum = -1;

            private ArrayList<Integer> data;
            private int dataCount = 0;
            private int numberOfExpectedDataPackages;

            public ForceCurveData(long ts, int numberOfExpectedDataPackages) {
                this.ts = ts;
                this.numberOfExpectedDataPackages = numberOfExpectedDataPackages;
                data = new ArrayList<>(numberOfExpectedDataPackages * 9);
            }
        }



        /**
         * Reassembles a force curve that arrives split over several notifications. Byte 0 packs
         * the expected package count in its high nibble and the number of 16-bit values in this
         * package in its low nibble. For example, 0x39 means 3 packages, with 9 values in this
         * one. Byte 1 is the sequence number. Values start at byte 2. Returns the finished record
         * only when the last expected package arrives, otherwise null.
         */
        private RecordBaseROW handleConcept2ForceCurve3DDataPortion(long ts, byte[] rawBytes) {
            byte dataNumber  = rawBytes[0];
            int numberOfExpectedDataPackages = (dataNumber >> 4) & 0xF;
            int realDataInThisPackage = dataNumber & 0xF;
            int seqNum = rawBytes[1];
            int valueOffset = 2;

            // Sequence 0 always starts a new curve and discards any partial one.
            if(seqNum == 0) {
                mCurForceCurve = new ForceCurveData(ts, numberOfExpectedDataPackages);
            }

            // A package is accepted only if it directly follows the previous sequence number and
            // announces the same package count. Any gap, repeat or changed count drops the partial
            // curve. Later packages are then ignored until the next sequence 0.
            if (mCurForceCurve != null && mCurForceCurve.lastSeqNum + 1 == seqNum && mCurForceCurve.numberOfExpectedDataPackages == numberOfExpectedDataPackages) {
                // For n values, i runs over 2, 4, …, 2n and reads bytes i and i+1. With n = 9,
                // that reads bytes 2 to 19.
                for(int i=valueOffset; i <= realDataInThisPackage * 2; i+=2) {
                    mCurForceCurve.data.add(unsignedBytesToInt(rawBytes[i], rawBytes[i+1]));
                }

                mCurForceCurve.lastSeqNum = seqNum;
                mCurForceCurve.dataCount++;
                if(mCurForceCurve.dataCount == mCurForceCurve.numberOfExpectedDataPackages) {
                    RecordROWStrokeForceCurve forceCurve = new RecordROWStrokeForceCurve(mCurForceCurve.ts, mCurForceCurve.data);
                    // Cleared so that a stray package with a non-zero sequence number cannot
                    // extend an already finished curve.
                    mCurForceCurve = null;

                    return forceCurve;
                }
            } else {
                //Invalid ForceCurveDataStack - start over again..
                Log.d("BTLE", "Invalid ForceCurve sequence - skipping...");
                mCurForceCurve = null;
            }

            return null;
        }




        /**
         * SERIAL_EXECUTOR keeps records in the order they arrived. The logger's async step runs on
         * a background thread and its post step on the main thread. A null result or a missing
         * logger skips both steps.
         */
        private class AsyncRowDataHandler extends AsyncTask<RecordBaseROW, Void, RecordBaseROW> {
            @Override
            protected void onPostExecute(RecordBaseROW result) {
                if ((result != null) && (_logger != null))
                    _logger.newROWInfoReceivedOnPostExecute(result);
            }

            @Override
            protected RecordBaseROW doInBackground(RecordBaseROW... results) {
                if ((results.length > 0) && (_logger != null)) {
                    return _logger.newROWInfoReceivedAlreadyAsync(results[0]);
                }
                return null;
            }
        }



        /**
         * Sends every pending head of the selected kinds whose addon never completed it, then
         * clears its flag. This way a head is not lost when another characteristic arrives first.
         */
        private void checkPendingAddonReadings(boolean checkStatusAddon1and2, boolean checkStroke, boolean checkSplit, boolean checkWorkoutEnd) {
            if(checkStatusAddon1and2) {
                if (readStatusHead) {
                    if (lRecordROWStatus != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWStatus.clone());
                    }

                    readStatusHead = false;
                }
            }

            if(checkStroke) {
                if (readStrokeHead) {
                    if (lRecordROWStroke != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWStroke.clone());
                    }

                    readStrokeHead = false;
                }
            }

            if(checkSplit) {
                if (readSplitHead) {
                    if (lRecordROWSplit != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWSplit.clone());
                    }

                    readSplitHead = false;
                }
            }

            if(checkWorkoutEnd) {
                if (readWorkoutEndHead) {
                    if (lRecordROWWorkoutEnd != null) {
                        new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, lRecordROWWorkoutEnd.clone());
                    }

                    readWorkoutEndHead = false;
                }
            }
        }



        /**
         * Returns null when rd matches the last kept record of its kind, so repeated notifications
         * are not logged twice. With no previous record, rd always passes.
         */
        private RecordBaseROW validateIsSameData(RecordBaseROW rd, RecordBaseROW lastData) {
            if(lastData != null && lastData.dataIsTheSame(rd)) {
                Log.v("BTLE", "same " + lastData.getClass().getSimpleName());
                return null;
            }

            return rd;
        }




        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            RecordBaseROW rd = null;

            try {
                long ts = GPSLoggerCore.getCurrentTimestamp();

                // The switch matches only the first 8 hex characters of the UUID. UUID.toString()
                // is lowercase, so the case labels must be lowercase too.
                String curUUID = characteristic.getUuid().toString().substring(0, 8);
                switch (curUUID) {
                    case "ce060031":

                        // A status, stroke or workout-end head first flushes every head still
                        // waiting for its addon, its own kind included. The previous head is
                        // therefore logged unmerged before it is replaced.
                        checkPendingAddonReadings(true, true, true, true);

                        rd = new RecordROWStatus(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWStatus);

                        if(rd != null) {
                            lRecordROWStatus = (RecordROWStatus) rd;
                            readStatusHead = true;
                        }

                        rd = null;

                        break;


                    case "ce060032":

                        // Addon notifications skip flushing their own head, because they are about
                        // to merge into it.
                        checkPendingAddonReadings(false, true, true, true);

                        rd = new RecordROWStatusAddon1(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWStatusAddon1);

                        if(rd != null) {
                            lRecordROWStatusAddon1 = (RecordROWStatusAddon1) rd;

                            if(readStatusHead && (lRecordROWStatus != null)) {
                                // Addon 1 is absorbed into the pending status when add1 accepts
                                // it. Nothing is sent then, because the status is only complete
                                // after addon 2.
                                if(lRecordROWStatus.add1((RecordROWStatusAddon1)rd)) {
                                    rd = null;
                                }
                            }
                        }

                        break;


                    case "ce060033":

                        checkPendingAddonReadings(false, true, true, true);

                        rd = new RecordROWStatusAddon2(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWStatusAddon2);

                        if(rd != null) {
                            lRecordROWStatusAddon2 = (RecordROWStatusAddon2) rd;

                            if(readStatusHead && (lRecordROWStatus != null)) {
                                if(lRecordROWStatus.add2((RecordROWStatusAddon2)rd)) {
                                    // A clone is handed over while the stored head stays in place.
                                    // The stored head is still used as the duplicate reference for
                                    // the next notification of the same kind.
                                    rd = lRecordROWStatus.clone();
                                    readStatusHead = false;
                                }
                            }
                        }

                        break;


                    case "ce060035": //STROKE

                        checkPendingAddonReadings(true, true, true, true);

                        rd = new RecordROWStroke(ts, characteristic.getValue());
                        // Stroke records skip the duplicate check. Each one is compared with the
                        // previous stroke only to mark the stroke-end point.
                        if(lRecordROWStroke != null) {
                            if(lRecordROWStroke.isStrokeEndData((RecordROWStroke)rd)) {
                                ((RecordROWStroke)rd).isStrokeEndData = true;
                            }
                        }
                        lRecordROWStroke = (RecordROWStroke) rd;

                        readStrokeHead = true;
                        rd = null;

                        break;


                    case "ce060036": //STROKE ADDON

                        checkPendingAddonReadings(true, false, true, true);

                        rd = new RecordROWStrokeAddon(ts, characteristic.getValue());

                        lRecordROWStrokeAddon = (RecordROWStrokeAddon) rd;

                        if(readStrokeHead && (lRecordROWStroke != null)) {
                            if(lRecordROWStroke.add((RecordROWStrokeAddon)rd)) {
                                rd = lRecordROWStroke.clone();
                                readStrokeHead = false;
                            }
                        }

                        break;


                    case "ce060037": //SPLIT

                        // Unlike the other heads, a split does not flush a pending status.
                        checkPendingAddonReadings(false, true, true, true);

                        rd = new RecordROWSplit(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWSplit);
                        if(rd != null) {
                            lRecordROWSplit = (RecordROWSplit) rd;
                            readSplitHead = true;
                        }
                        rd = null;

                        break;


                    case "ce060038": //SPLIT ADDON

                        checkPendingAddonReadings(false, true, false, true);

                        rd = new RecordROWSplitAddon(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWSplitAddon);
                        if(rd != null) {
                            lRecordROWSplitAddon = (RecordROWSplitAddon) rd;

                            if (readSplitHead && (lRecordROWSplit != null)) {
                                if (lRecordROWSplit.add((RecordROWSplitAddon) rd)) {
                                    rd = lRecordROWSplit.clone();
                                    readSplitHead = false;
                                }
                            }
                        }

                        break;


                    case "ce060039": //WORKOUT-END

                        checkPendingAddonReadings(true, true, true, true);

                        rd = new RecordROWWorkoutEnd(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWWorkoutEnd);
                        if(rd != null) {
                            lRecordROWWorkoutEnd = (RecordROWWorkoutEnd) rd;
                            readWorkoutEndHead = true;
                        }
                        rd = null;

                        break;


                    case "ce06003a": //WORKOUT-END ADDON

                        checkPendingAddonReadings(true, true, true, false);

                        rd = new RecordROWWorkoutEndAddon(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWWorkoutEndAddon);
                        if(rd != null) {
                            lRecordROWWorkoutEndAddon = (RecordROWWorkoutEndAddon) rd;

                            if(readWorkoutEndHead && (lRecordROWWorkoutEnd != null)) {
                                if(lRecordROWWorkoutEnd.add((RecordROWWorkoutEndAddon)rd)) {
                                    rd = lRecordROWWorkoutEnd.clone();
                                    readWorkoutEndHead = false;
                                }
                            }
                        }

                        break;


                    case "ce06003d": //FORCE CURVE

                        checkPendingAddonReadings(true, true, true, true);

                        rd = handleConcept2ForceCurve3DDataPortion(ts, characteristic.getValue());

                        break;


                    // FTMS rower data has no head/addon pairing. It is only deduplicated and never
                    // flushes pending Concept2 heads.
                    case "00002ad1": //UUID_ROWER_DATA:
                        rd = new RecordROWFTMS(ts, characteristic.getValue());
                        rd = validateIsSameData(rd, lRecordROWFTMS);
                        if(rd != null) {
                            lRecordROWFTMS = (RecordROWFTMS) rd;
                        }

                        break;


                    default:
                        Log.v("BTLE", "ROWING EQUIPMENT - UUID: " + characteristic.getUuid() + " data: " + DataLogger.this.bytesToHex(characteristic.getValue()));

                        rd = null;

                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }


            // Only complete, non-duplicate records reach this point. Heads waiting for an addon
            // have set rd to null.
            if(rd != null) {
                //Hand the row data over to the logger
                new AsyncRowDataHandler().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, rd);
            }
        }
    }
}
/* END OF FILE */
