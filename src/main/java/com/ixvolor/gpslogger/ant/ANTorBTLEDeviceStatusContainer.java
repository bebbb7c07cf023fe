/*
 * Keeps a process-wide table of sensor connection state for ANT+ and Bluetooth LE devices, keyed
 * by a profile number such as the constants below. The setters create an entry on first use and
 * then update it. The getters return defaults (false, 0, or -1 for the type) for profiles that
 * were never set. Each entry records whether data is currently available, when it last came on and
 * went off, and two cancel flags.
 */
package com.ixvolor.gpslogger.ant;

import java.util.HashMap;

public class ANTorBTLEDeviceStatusContainer
{
  public static final int ANT_HR = 0;
  public static final int ANT_CAD = 1;
  public static final int ANT_SPEED = 2;
  public static final int BTLE_HR = 3;
  public static final int BTLE_CAD = 4;
  public static final int BTLE_DI2 = 5;
  public static final int BTLE_POW = 6;
  public static final int BTLE_MILL = 7;
  public static final int BTLE_ROW = 8;

  /**
   * Per-profile record. A record created on stamps lastOn with the current time and zeroes
   * lastOff, while one created off keeps lastOff at its creation time. deviceType is fixed at
   * creation: later set calls ignore their deviceType argument.
   */
  private static class DeviceState
  {
    boolean state = false;
    long lastOn = 0;
    long lastOff = System.currentTimeMillis();
    boolean offCancled = false;
    boolean onCancled = false;
    int deviceType    = -1;

    public DeviceState(boolean state, int deviceType)
    {
      this.state = state;
      this.deviceType = deviceType;
      if (state) {
        lastOn = System.currentTimeMillis();
        lastOff = 0;
      }
    }
  }
  public static HashMap<Integer, DeviceState> antStates = new HashMap<Integer, DeviceState>();
  
  public static int getDeviceType(int antProfile)
  {
    DeviceState intState = antStates.get(antProfile);
    return (intState != null) ? intState.deviceType : -1;
  }
  public static boolean antDataAvail(int antProfile)
  {
    DeviceState intState = antStates.get(antProfile);
    return (intState != null) ? intState.state : false;
  }

  /**
   * on selects which timestamp is returned; both come from System.currentTimeMillis, and an
   * unknown profile gives 0.
   */
  public static long antDataAvailTime(int antProfile, boolean on)
  {
    DeviceState intState = antStates.get(antProfile);
    if (intState != null)
      return (on) ? intState.lastOn : intState.lastOff;
    else
      return 0;
  }
  
  public static boolean getAntDataAvailOffCanceled(int antProfile)
  {
    DeviceState intState = antStates.get(antProfile);
    return (intState != null) ? intState.offCancled : false;
  }

  public static void setAntDataAvailOffCanceled(int antProfile, boolean v, int deviceType)
  {
    DeviceState intState = antStates.get(antProfile);
    // On first use, the new record also takes v as its availability state. Setting a cancel flag
    // true on an unknown profile therefore marks the profile available.
    if (intState == null) {
      intState = new DeviceState(v, deviceType);
      antStates.put(antProfile, intState);
    }
    intState.offCancled = v;
  }
  
  public static boolean getAntDataAvailOnWasCanceled(int antProfile)
  {
    DeviceState intState = antStates.get(antProfile);
    return (intState != null) ? intState.onCancled : false;
  }

  public static void setAntDataAvailOnWasCanceled(int antProfile, boolean v, int deviceType)
  {
    DeviceState intState = antStates.get(antProfile);
    if (intState == null) {
      intState = new DeviceState(v, deviceType);
      antStates.put(antProfile, intState);
    }
    intState.onCancled = v;
  }
  
  public static void setAntDataAvail(int antProfile, boolean v, int deviceType)
  {
    DeviceState intState = antStates.get(antProfile);
    if (intState == null) {
      intState = new DeviceState(v, deviceType);
      antStates.put(antProfile, intState);
    }
    // Each call restamps the matching time, even when the state does not change.
    intState.state = v;
    if (v)
      intState.lastOn = System.currentTimeMillis();
    else
      intState.lastOff = System.currentTimeMillis();
  }
}
