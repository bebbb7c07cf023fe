package com.ixvolor.gpslogger;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import com.ixvolor.gpslogger.ant.BtleAntpConst;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.PathSimulation;
import com.ixvolor.gpslogger.data.Record;
import java.util.UUID;

public class DataLogger extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private GPSLoggerCore _logger = null;

    public TreadMillControl mTmc = null;

    public Handler mHandler;

    private boolean bTREADMILL_SIMUPHILL = false;
    private boolean bTREADMILL_UPHILLSPEEDADJUST = false;

    public boolean isRecoveryModeONLY_USED_BY_THREADMILL_CODE = false;

    private static boolean debugBTLE = true;

    private class BTLEDevice {
        String addr;
        UUID uuid;
        UUID chara;
        int powerMeterIndex = -1;
        String displayName;
        boolean foundInScan = false;
        boolean connectRequested = false;

        public BTLEDevice(String aAddr, UUID aService, UUID aChara, int aPowerMeterIndex, String aDisplayName) {
            this.addr = aAddr;
            this.uuid = aService;
            this.chara = aChara;
            this.displayName = aDisplayName;
            // Only a device on the power service keeps its power meter index; for any other
            // service it stays -1, and -1 turns off power forwarding in the callback.
            if (this.uuid.equals(BtleAntpConst.UUID_POWER_SERVICE)) {
                powerMeterIndex = aPowerMeterIndex;
            }
        }
    }

    /**
     * GATT callback for one treadmill. It turns treadmill data notifications into simulated
     * location records along the navigation path, and forwards belt power and heart rate to the
     * logger.
     */
    protected class MillBluetoothGattCallback extends ExtBluetoothGattCallback {

        private BluetoothGattCharacteristic fmControl;
        private int lPowerMeterIndex = -1;

        private Record _curRec = null;
        private TreadMillData lLastData = null;
        private long lLastGradeCheckTs = 0;

        private PathSimulation lSimulationPath = null;

        public MillBluetoothGattCallback(BTLEDevice aMSR, int aAntNotifyId) {
            super(aMSR.addr, aMSR.uuid, BtleAntpConst.UUID_TREADMILL_DATA, aAntNotifyId);
            lPowerMeterIndex = aMSR.powerMeterIndex;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (lGattService != null) {

                // The three delayed steps are spaced so that only one GATT request is pending at a
                // time, because Android's BluetoothGatt handles one outstanding operation at a
                // time. Control point notification goes at 1600 ms, the inclination range read at
                // 2250 ms and the speed range read at 2750 ms.
                mHandler.postDelayed(() -> {
                    fmControl = lGattService.getCharacteristic(BtleAntpConst.UUID_FM_CONTROLPOINT);
                    if (fmControl != null) {
                        fmControl.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        try {
                            gatt.setCharacteristicNotification(fmControl, true);
                        } catch (SecurityException e) {
                            Log.d("BTLE", ""+e.getMessage());
                        }
                    }
                }, 1600L);

                mHandler.postDelayed(() -> {
                    final BluetoothGattCharacteristic ygc = lGattService.getCharacteristic(BtleAntpConst.UUID_FM_SUPPORTED_INCLINATIONRANGE);
                    if (ygc != null) {
                        mHandler.postDelayed(() -> {
                            try {
                                gatt.readCharacteristic(ygc);
                            } catch (SecurityException e) {
                                Log.d("BTLE", ""+e.getMessage());
                            }
                        }, 250L);
                    }
                }, 2000L);

                mHandler.postDelayed(() -> {
                    final BluetoothGattCharacteristic ygc = lGattService.getCharacteristic(BtleAntpConst.UUID_FM_SUPPORTED_SPEEDRANGE);
                    if (ygc != null) {
                        mHandler.postDelayed(() -> {
                            try {
                                gatt.readCharacteristic(ygc);
                            } catch (SecurityException e) {
                                Log.d("BTLE", ""+e.getMessage());
                            }
                        }, 250L);
                    }
                }, 2500L);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID charaUUID = characteristic.getUuid();

                if (charaUUID.equals(BtleAntpConst.UUID_FM_SUPPORTED_SPEEDRANGE)) {
                    if (mTmc != null) {
                        // 18 is FORMAT_UINT16. Min, max and increment are three consecutive 16-bit
                        // fields at offsets 0, 2 and 4.
                        mTmc.MIN_SPEED_ORGUNIT = characteristic.getIntValue(18, 0);
                        mTmc.MAX_SPEED_ORGUNIT = characteristic.getIntValue(18, 2);
                        mTmc.INC_SPEED_ORGUNIT = characteristic.getIntValue(18, 4);

                        String txt = "TM:Speed Range"+" | min:"+mTmc.MIN_SPEED_ORGUNIT+" | max: "+mTmc.MAX_SPEED_ORGUNIT+"   +/- "+mTmc.INC_SPEED_ORGUNIT + " [should be m/s but I doubt it!]";
                        Log.d("DataLogger", txt);
                        if (debugBTLE) {
                            _logger.debugBTLE(txt);
                        }
                    }
                } else if (charaUUID.equals(BtleAntpConst.UUID_FM_SUPPORTED_INCLINATIONRANGE)) {
                    if (mTmc != null) {
                        // 34 is FORMAT_SINT16, so the inclination min and max can be negative.
                        mTmc.MIN_CLIMB_ORGUNIT = characteristic.getIntValue(34, 0);
                        mTmc.MAX_CLIMB_ORGUNIT = characteristic.getIntValue(34, 2);
                        mTmc.INC_CLIMB_ORGUNIT = characteristic.getIntValue(18, 4);
                        String txt = "TM:Inclination Range"+" | min: "+mTmc.MIN_CLIMB_ORGUNIT+" | max: "+mTmc.MAX_CLIMB_ORGUNIT+"   +/- "+mTmc.INC_CLIMB_ORGUNIT;
                        Log.d("DataLogger", txt);
                        if (debugBTLE) {
                            _logger.debugBTLE(txt);
                        }
                    }
                } else {
                    final byte[] data = characteristic.getValue();
                    String txt = "onCharacteristicRead: " + bytesToHex(data);
                    Log.d("DataLogger", txt);
                    if (debugBTLE) {
                        _logger.debugBTLE(txt);
                    }
                }
            } else {
                Log.d("DataLogger", characteristic.getUuid()+" READ FAILED!");
            }

        }

        @Override
        protected void notifyDeviceConnectState(BluetoothGatt gatt, boolean isConnected) {
            // With no id given, the device's hashCode is used as the notification id, and it stays
            // fixed for later calls.
            if (lAntNotifyId == -1) {
                lAntNotifyId = gatt.getDevice().hashCode();
            }
            checkAntNotify(lAntNotifyId, 7, isConnected);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                final UUID uuid = characteristic.getUuid();
                if (BtleAntpConst.UUID_TREADMILL_DATA.equals(uuid)) {
                    handleTreadmillDataEvent(characteristic);
                } else {
                    System.out.println("UUID: " + uuid);
                    System.out.println("data: " + bytesToHex(characteristic.getValue()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns false until the control point has been found, which happens 1600 ms after
         * service discovery, or while there is no gatt connection.
         */
        public boolean sendCommand(byte[] aData) {
            boolean bSuccess = false;
            if (fmControl != null && lDeviceGatt != null) {
                fmControl.setValue(aData);
                try {
                    bSuccess = lDeviceGatt.writeCharacteristic(fmControl);
                } catch (SecurityException e) {
                    Log.d("BTLE", ""+e.getMessage());
                }
                if (!bSuccess) {
                    String txt = "sendCommand: " + bytesToHex(aData) + " ERROR";
                    Log.d("DataLogger", txt);
                    if (debugBTLE) {
                        _logger.debugBTLE(txt);
                    }
                }
            }
            return bSuccess;
        }

        public void resetNaviPath() {
            lSimulationPath = null;
        }

        private void initNaviPath(Path aGPLPath) {
            lSimulationPath = new PathSimulation(aGPLPath);

            if (lSimulationPath != null && lSimulationPath.hasEntries()) {
                // In recovery mode the simulation continues from the last stored record, but only
                // if that record's distance from start still maps to a point on the path.
                // Otherwise recovery mode is dropped and the path's first record is used.
                if (isRecoveryModeONLY_USED_BY_THREADMILL_CODE && _logger != null && _logger._thePath != null) {
                    Record lastRecord = _logger._thePath.getLastRecord();
                    if (lastRecord != null) {
                        PathSimulation.NextLatLon nll = lSimulationPath.getNextLatLon(lastRecord.getDeltaDistanceFromStart());
                        if (nll != null && nll.latLon != null) {
                            _curRec = lastRecord;
                        }
                    }
                }
                if (_curRec == null) {
                    isRecoveryModeONLY_USED_BY_THREADMILL_CODE = false;
                    _curRec = lSimulationPath.getFirstRecord();
                }
            }
        }

        private void handleTreadmillDataEvent(BluetoothGattCharacteristic aChar) {
            long currentTs_millis = GPSLoggerCore.getCurrentTimestamp();
            TreadMillData curData = new TreadMillData(currentTs_millis, aChar);

            if (mTmc != null) {
                synchronized (mTmc) {
                    int preSpeed = (mTmc.iCurrentTmState != null ? mTmc.iCurrentTmState.speedOrgValue : 0);
                    mTmc.iCurrentTmState = curData;

                    // A speed change seen within 1500 ms of lastSpeedAdjustmentByCode does not
                    // reset the base speed.
                    if (preSpeed != curData.speedOrgValue && mTmc.lastSpeedAdjustmentByCode + 1500L < currentTs_millis) {

                        // base = speed × (1 + 0.02580381·g + 0.00205851·g²), where g is the climb
                        // in percent. At g = 5 the factor is about 1.1805, so a speed value of
                        // 1000 gives a base of 1180.
                        mTmc.baseSpeedInOrgTmUnit = Math.round((float) curData.speedOrgValue * (float) ((double) curData.climbInPercent * 0.00205851D * (double) curData.climbInPercent + (double) curData.climbInPercent * 0.02580381D + 1.0D));

                        Log.d("DataLogger", "new BaseSpeed!!! -> "+(mTmc.baseSpeedInOrgTmUnit/100.0F));
                    }
                }
            }

            // The path is built on the first data event once a navigation path exists. After
            // resetNaviPath it is rebuilt on the next event.
            if (lSimulationPath == null && _logger.getNavigationPath() != null) {
                initNaviPath(_logger.getNavigationPath());
            }

            // The first packet only seeds lLastData; distance is measured from the second packet
            // on.
            if (lLastData == null) {
                lLastData = curData;
            } else {
                boolean isSameData = lLastData.dataIsTheSame(curData);
                if (!isSameData) {

                    //MEASURING SPEED
                    if (_curRec != null) {
                        long timeDist = curData.tStamp - lLastData.tStamp;
                        // After a recovery, the first time gap is measured once from the last
                        // stored record instead of from the previous packet.
                        if (isRecoveryModeONLY_USED_BY_THREADMILL_CODE) {
                            timeDist = curData.tStamp - _curRec.tStamp;
                            isRecoveryModeONLY_USED_BY_THREADMILL_CODE = false;
                        }

                        // Example: a speed of 10 over a 1000 ms gap gives a distance of 10.
                        double distInkm = (curData.speed * timeDist) / 1000.0D;

                        if (distInkm > 0) {
                            double getLatLonHeading;
                            double[] getLatLonCoords;

                            if (lSimulationPath != null && !lSimulationPath.endReached) {
                                double distBeforeCreatingPoint = lSimulationPath.getTotalDistanceTraveled();

                                PathSimulation.NextLatLon nll = lSimulationPath.getNextLatLon(distInkm);
                                if (nll != null) {

                                    if (nll.multiAdd != null) {
                                        int idx = 0;
                                        long ltmpTStamp = _curRec.tStamp;

                                        for (Record iRec : nll.multiAdd) {
                                            double mlL = iRec.getLatitude();
                                            double mlO = iRec.getLongitude();
                                            // The first injected point counts only its segment's
                                            // part beyond the distance already traveled; later
                                            // points use their full delta.
                                            double thisStepDist = idx == 0 ? iRec.getDeltaDistanceFromStart() - distBeforeCreatingPoint : iRec.getDeltaDistance();
                                            // Heading runs from the previous injected record to
                                            // this point, because _curRec moves forward on every
                                            // pass.
                                            float mlH = (float) Dist.courseFromP1toP2(_curRec.getLatitude(), _curRec.getLongitude(), mlL, mlO);

                                            // This is the inverse of the distance formula, so
                                            // timestamps match the same speed: a step of 10 at
                                            // speed 10 adds 1000 ms.
                                            ltmpTStamp += (long) ((1000.0D * thisStepDist) / curData.speed);

                                            float curEle = _curRec.getGpsAlt();
                                            // Elevation only rises with a positive grade; a zero
                                            // or negative grade keeps it flat.
                                            if (curData.climbInPercent > 0) {
                                                curEle += ((float) thisStepDist * curData.climbInPercent / 100);
                                            }

                                            Record inJectedRec = new Record(null, ltmpTStamp, mlL, mlO, curEle, curData.speed, mlH, -10, (float) 0.1);
                                            inJectedRec.iUSE_MSL_ELEVATION = lSimulationPath.getSimPath().mUseMslForThisPath;
                                            _curRec = inJectedRec;

                                            if (!lSimulationPath.recStarted) {
                                                lSimulationPath.recStarted = true;
                                            }

                                            _logger.newLocationRecordReceived(_curRec.clone(), true, true);

                                            idx++;
                                        }
                                    }

                                    getLatLonHeading = (float) Dist.courseFromP1toP2(_curRec.getLatitude(), _curRec.getLongitude(), nll.latLon[0], nll.latLon[1]);
                                    getLatLonCoords = nll.latLon;
                                } else {
                                    // With no next path point, the position is pushed ahead along
                                    // the heading plus 0.1°. The % 360 keeps the heading within 0
                                    // to 360.
                                    getLatLonHeading = (_curRec.getHeading() + (float)0.1) % 360; //fake
                                    getLatLonCoords = Dist.getLatLonV2(_curRec.getLatitude(), _curRec.getLongitude(), distInkm, getLatLonHeading);
                                }
                            } else {
                                getLatLonHeading = (_curRec.getHeading() + (float)0.1) % 360; //fake
                                getLatLonCoords = Dist.getLatLonV2(_curRec.getLatitude(), _curRec.getLongitude(), distInkm, getLatLonHeading);
                            }


                            //ALLWAYS INJECT POSSITION DATA
                            {
                                // A record at the packet's own timestamp is always added, after
                                // any intermediate path points.
                                float curEle = _curRec.getGpsAlt();
                                if (curData.climbInPercent > 0) {
                                    curEle += ((float) distInkm * curData.climbInPercent / 100);
                                }

                                Record inJectedRec = new Record(null, curData.tStamp, getLatLonCoords[0], getLatLonCoords[1], curEle, curData.speed, (float) getLatLonHeading, -10, (float) 0.1);
                                inJectedRec.iUSE_MSL_ELEVATION = lSimulationPath.getSimPath().mUseMslForThisPath;
                                _curRec = inJectedRec;

                                if (!lSimulationPath.recStarted) {
                                    lSimulationPath.recStarted = true;
                                }

                                _logger.newLocationRecordReceived(_curRec.clone(), true, true);
                            }
                        }
                    }

                    //SIMULATION CLIMB GRADE internal handling
                    if (mTmc != null && lSimulationPath != null && bTREADMILL_SIMUPHILL) {
                        // Grade is checked at most every 5000 ms.
                        if (lLastGradeCheckTs+5000L < currentTs_millis) {
                            lLastGradeCheckTs = currentTs_millis;
                            float cGr = lSimulationPath.getCurrentPosiveGrade(15);
                            int rounded = Math.round(cGr);

                            //check TM (real) climb - if different, set it
                            float climbInPercent = curData.climbInPercent;
                            // A NaN treadmill grade skips the adjustment. The grade is only set
                            // when it differs from the rounded target.
                            if (!Float.isNaN(climbInPercent)) {
                                if (climbInPercent != (float)rounded) {

                                    //Treadmill climb is different from what we like to have

                                    mTmc.setGradeInPercent((float) rounded);

                                    if (mTmc.baseSpeedInOrgTmUnit > 0) { //we have basespeed

                                        if (bTREADMILL_UPHILLSPEEDADJUST) { //-> adjustment wanted

                                            double curped = (double) cGr;
                                            // This inverts the base speed factor so that effort
                                            // stays level. For a base of 1000 at 5%: 1000 / 1.1805
                                            // ≈ 847.1, which rounds to 850.
                                            double correctSpeedInt = mTmc.baseSpeedInOrgTmUnit / (curped * 0.00205851D * curped + curped * 0.02580381D + 1.0D);
                                            // rounded to a multiple of 10
                                            int newSpeed = Math.round((float) correctSpeedInt / 10F) * 10;
                                            // No speed is planned if it equals the current speed
                                            // or is not above MIN_SPEED_ORGUNIT.
                                            if (newSpeed != curData.speedOrgValue && newSpeed > mTmc.MIN_SPEED_ORGUNIT) {

                                                String txt = "climb of "+rounded+"% ["+cGr+"%] -> set Speed to: " + (((float) newSpeed) / 100f) + " km/h [" + newSpeed + "|"+correctSpeedInt+"] curSpeed: " + (((float) curData.speedOrgValue) / 100f) + " km/h [BaseSpeed: "+(mTmc.baseSpeedInOrgTmUnit/100.0F)+"]";
                                                Log.d("DataLogger", "PLAN: " + txt);
                                                mTmc.planedSpeedAdjustment = newSpeed;
                                                mTmc.planedSpeedAdjustmentTxt = txt;
                                                // Speed increases are sent after 2500 ms and
                                                // decreases after 8500 ms.
                                                int delay = (newSpeed > curData.speedOrgValue) ? 2500 : 8500;
                                                // The plan is read when the task runs, so every
                                                // pending task sends the most recently planned
                                                // speed.
                                                mHandler.postDelayed(() -> {
                                                    Log.d("DataLogger", "EXECUTE: " + mTmc.planedSpeedAdjustmentTxt);
                                                    mTmc.setSpeed(mTmc.planedSpeedAdjustment, true);
                                                }, delay);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // END ----- //SIMULATION CLIMB GRADE internal handling
                    if (curData.beltPower > -1 && lPowerMeterIndex > -1) {
                        _logger.newPowerInfoReceived(curData.tStamp, lPowerMeterIndex, curData.beltPower, -1);
                    }
                    if (curData.hr > -1) {
                        _logger.newHRInfoReceived(curData.tStamp, curData.hr);
                    }

                    lLastData = curData;
                } else {

                    // Unchanged packets advance lLastData only before recording starts. After that
                    // the older timestamp is kept, so the next changed packet's time gap spans the
                    // whole unchanged stretch.
                    if (lSimulationPath == null || !lSimulationPath.recStarted) {
                        lLastData = curData;
                    }
                }
            }
        }

        @Override
        protected void handleBatteryInfoRead(BluetoothGattCharacteristic characteristic) {
        }
    }

}
