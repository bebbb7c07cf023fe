/*
 * Holds shared identifiers for ANT+ and Bluetooth LE sensor handling: String labels for sensor
 * kinds and rower characteristics, and UUID constants for GATT services and characteristics such
 * as heart rate, cycling cadence and power, fitness machine, treadmill, rower and Di2. Every
 * member is static. The final UUIDs are parsed once, when the class is initialized. The two
 * ParcelUuid fields are filled in a static block that swallows any parsing error.
 */
package com.ixvolor.gpslogger.ant;

import android.os.ParcelUuid;

import java.util.UUID;

public class BtleAntpConst {
    /**
     * String constants grouped by prefix: ANTP_ entries for ANT+ sensor kinds, BTLE_ entries for
     * Bluetooth LE kinds. As compile-time constants they are inlined into the classes that use
     * them, so changing a value means recompiling those classes.
     */
    public static final String ANTP_HEARTRATE = "";
    public static final String ANTP_BIKESPEED = "";
    public static final String ANTP_BIKECADENCE = "";
    public static final String ANTP_BIKESHIFTING = "";
    public static final String BTLE_HEARTRATE = "";
    public static final String BTLE_BIKECADENCE = "";
    public static final String BTLE_BIKEPOWER = "";
    public static final String BTLE_DI2 = "";
    public static final String BTLE_TREADMILL = "";
    public static final String BTLE_ROWER = "";
    /**
     * These labels pair one to one with the UUID_CONCEPT2_CHARA_ constants below by suffix (31,
     * 32, 33, 35 to 39, 3A, 3D), so a change to one list must be made to the other.
     */
    public static final String STRING_CONCEPT2_CHARA_31 = "";
    public static final String STRING_CONCEPT2_CHARA_32 = "";
    public static final String STRING_CONCEPT2_CHARA_33 = "";
    public static final String STRING_CONCEPT2_CHARA_35 = "";
    public static final String STRING_CONCEPT2_CHARA_36 = "";
    public static final String STRING_CONCEPT2_CHARA_37 = "";
    public static final String STRING_CONCEPT2_CHARA_38 = "";
    public static final String STRING_CONCEPT2_CHARA_39 = "";
    public static final String STRING_CONCEPT2_CHARA_3A = "";
    public static final String STRING_CONCEPT2_CHARA_3D = "";
    public static final String STRING_ROWER_DATA = "";

    /**
     * Client Characteristic Configuration descriptor, the GATT descriptor a client writes to turn
     * on notifications or indications. If any string passed to UUID.fromString here is not a valid
     * UUID, class initialization fails with ExceptionInInitializerError, unlike the ParcelUuid
     * fields below, which swallow their errors.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("");
    //Heart Rate Service
    public static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("");
    //Heart Rate Measurement
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("");
    //Cadence Service
    public static final UUID UUID_CADENCE_SERVICE = UUID.fromString("");
    //CSC Measurement
    public static final UUID UUID_CADENCE_MEASUREMENT = UUID.fromString("");
    //Running Speed and Cadence
    public static final UUID RUNNING_SPEED_CADENCE_SERVICE = UUID.fromString("");
    //RSC Measurement
    public static final UUID RUNNING_SPEED_CADENCE__MEASUREMENT = UUID.fromString("");
    //Cycling Power Service
    public static final UUID UUID_POWER_SERVICE = UUID.fromString("");
    //Cycling Power Measurement
    public static final UUID UUID_POWER_MEASUREMENT = UUID.fromString("");
    //Cycling Power Vector
    public static final UUID UUID_POWER_VECTOR = UUID.fromString("");
    //Fitness Machine Service
    public static final UUID UUID_FITNESS_MACHINE_SERVICE = UUID.fromString("");
    //Fitness Machine Control Point
    public static final UUID UUID_FM_CONTROLPOINT = UUID.fromString("");
    //Fitness Machine Feature
    public static final UUID UUID_FM_FEATURE = UUID.fromString("");
    //Supported Speed Range, Supported Inclination Range, Supported Resistance Level Range,
    // Supported Power Range and Supported Heart Rate Range
    public static final UUID UUID_FM_SUPPORTED_SPEEDRANGE = UUID.fromString("");
    public static final UUID UUID_FM_SUPPORTED_INCLINATIONRANGE = UUID.fromString("");
    public static final UUID UUID_FM_SUPPORTED_RESISTANCELEVELRANGE = UUID.fromString("");
    public static final UUID UUID_FM_SUPPORTED_POWERRANGE = UUID.fromString("");
    public static final UUID UUID_FM_SUPPORTED_HRRANGE = UUID.fromString("");
    //Treadmill Data
    public static final UUID UUID_TREADMILL_DATA = UUID.fromString("");
    //Rower Data
    public static final UUID UUID_ROWER_DATA = UUID.fromString("");

    /**
     * Three service UUIDs followed by the characteristic UUIDs that share suffixes with the
     * STRING_CONCEPT2_CHARA_ labels above.
     */
    public static final UUID UUID_CONCEPT2_SERVICE10 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_SERVICE20 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_SERVICE30 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_31 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_32 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_33 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_35 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_36 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_37 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_38 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_39 = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_3A = UUID.fromString("");
    public static final UUID UUID_CONCEPT2_CHARA_3D = UUID.fromString("");
    //  Di2 Service
    public static final UUID UUID_DI2_SERVICE = UUID.fromString("");
    //  Di2 Gear Change Status
    public static final UUID UUID_GEARING = UUID.fromString("");


    /**
     * These are not final because they are assigned inside the try block below. Each one stays
     * null if its parse throws, so readers must null-check them.
     */
    public static ParcelUuid THE_EVIL_ENF_UUID;
    public static ParcelUuid THE_EVIL_SCF_UUID;

    static {
        try {
            // The strings are built from byte arrays rather than literals. Any exception is caught
            // and ignored, so class loading goes on. If the first parse succeeds and the second
            // throws, only THE_EVIL_SCF_UUID stays null.
            THE_EVIL_ENF_UUID = ParcelUuid.fromString(new String(
                    new byte[]{}));
            THE_EVIL_SCF_UUID = ParcelUuid.fromString(new String(
                    new byte[]{}));
        } catch (Exception ignored) {

        }
    }
}
