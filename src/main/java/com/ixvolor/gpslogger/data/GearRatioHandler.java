/*
 * Gear ratios from front and rear tooth packs: preset packs, pairs of packs, and static helpers
 * over one shared current pairing. The pairing in aGearRatio is set through setGearRatio. While it
 * is still null, the first of ratioAsGearString, calc, getMin or getMax to run loads it from
 * Preferences.getGearboxRatio; getGearRatio only reads it. Gear indices passed in are 1-based,
 * with the front index first and the rear second.
 */
package com.ixvolor.gpslogger.data;

import com.ixvolor.gpslogger.Formatter;
import com.ixvolor.gpslogger.Preferences;

public class GearRatioHandler {
    /**
     * A label plus tooth counts; the presets list front packs smallest first and rear packs
     * largest first, which is what makes getMin and getMax pick the extreme gears.
     */
    public static class GearsPack {
        public String display;
        public int[] gears;

        public GearsPack(final String d, final int[] g) {
            display = d;
            gears = g;
        }

        /**
         * Renders the tooth counts as a JSON array: {42, 55} gives [42,55], and an empty array
         * gives [].
         */
        public String asJson() {
            final StringBuffer s = new StringBuffer("[");
            for (int i = 0; i < gears.length; ++i) {
                s.append(gears[i]);
                if ((i + 1) < gears.length)
                    s.append(',');
            }
            return s.append(']').toString();
        }

    }

    public static class GearRatio {
        public GearsPack frontGear;
        public GearsPack rearGear;

        public GearRatio(final GearsPack f, final GearsPack r) {
            frontGear = f;
            rearGear = r;
        }

        /**
         * Joins both labels with a slash, e.g. 53,39/11-28.
         */
        public String getDisplay() {
            return frontGear.display + "/" + rearGear.display;
        }

        /**
         * Yields two key/value pairs without enclosing braces, such as
         * "front":[39,53],"rear":[...], so a caller embedding it in JSON supplies the braces.
         */
        public String asJson() {
            return "\"front\":" + frontGear.asJson() + ",\"rear\":" + rearGear.asJson();
        }

    }

    public static final GearsPack F4255 = new GearsPack("55,42", new int[]{42, 55});
    public static final GearsPack F4254 = new GearsPack("54,42", new int[]{42, 54});
    public static final GearsPack F3953 = new GearsPack("53,39", new int[]{39, 53});
    public static final GearsPack F3652 = new GearsPack("52,36", new int[]{36, 52});
    public static final GearsPack F3650 = new GearsPack("50,36", new int[]{36, 50});
    public static final GearsPack F3450 = new GearsPack("50,34", new int[]{34, 50});
    public static final GearsPack F3148 = new GearsPack("48,31", new int[]{31, 48});
    public static final GearsPack F3646 = new GearsPack("46,36", new int[]{36, 46});
    public static final GearsPack R1134 = new GearsPack("11-34", new int[]{34, 30, 27, 25, 23, 21, 19, 17, 15, 13, 11});
    public static final GearsPack R1132 = new GearsPack("11-32", new int[]{32, 28, 25, 22, 20, 18, 16, 14, 13, 12, 11});
    public static final GearsPack R1130 = new GearsPack("11-30", new int[]{30, 27, 24, 21, 19, 17, 15, 14, 13, 12, 11});
    public static final GearsPack R1128 = new GearsPack("11-28", new int[]{28, 25, 23, 21, 19, 17, 15, 14, 13, 12, 11});
    public static final GearsPack R1125 = new GearsPack("11-25", new int[]{25, 23, 21, 19, 17, 16, 15, 14, 13, 12, 11});
    public static final GearsPack R1225 = new GearsPack("12-25", new int[]{25, 23, 21, 19, 18, 17, 16, 15, 14, 13, 12});
    public static final GearsPack R1228 = new GearsPack("12-28", new int[]{28, 25, 23, 21, 19, 17, 16, 15, 14, 13, 12});
    public static final GearsPack R1428 = new GearsPack("14-28", new int[]{28, 25, 23, 21, 20, 19, 18, 17, 16, 15, 14});

    /**
     * Shared current pairing; null until it is set or loaded on first use.
     */
    public static GearRatio aGearRatio = null;

    static public void setGearRatio(final GearRatio newRatio) {
        aGearRatio = newRatio;
    }

    public static GearRatio getGearRatio() {
        return aGearRatio;
    }

    /**
     * Formats through the shared Formatter instance with two digits.
     */
    static public String asTwoDigitString(final float n) {
        return Formatter.getInstance().roundedValueTwoDigits(n);
    }

    /**
     * Joins the front and rear tooth counts with '-': with F3953 and R1128, indices {2, 11} give
     * 53-11. An index of 0 or past the pack length throws ArrayIndexOutOfBoundsException.
     */
    static public String ratioAsGearString(final int[] gearIndices) {
        if (aGearRatio == null) {
            aGearRatio = Preferences.getInstance().getGearboxRatio();
        }
        return aGearRatio.frontGear.gears[gearIndices[0] - 1] + "-" + aGearRatio.rearGear.gears[gearIndices[1] - 1];
    }

    /**
     * Front teeth over rear teeth for 1-based indices: with F3953 and R1128, {2, 11} gives 53 / 11
     * ≈ 4.818 and {1, 1} gives 39 / 28 ≈ 1.393.
     */
    static public float calc(final int[] gearIndices) {
        if (aGearRatio == null) {
            aGearRatio = Preferences.getInstance().getGearboxRatio();
        }
        return ((float) aGearRatio.frontGear.gears[gearIndices[0] - 1] / (float) aGearRatio.rearGear.gears[gearIndices[1] - 1]);
    }

    /**
     * Ratio of the first front and first rear entries, the lowest gear under the preset ordering.
     * withFloor adds one rear tooth to extend the range slightly lower, e.g. 39 / 29 ≈ 1.345
     * instead of 39 / 28 ≈ 1.393.
     */
    static public double getMin(final boolean withFloor) {
        if (aGearRatio == null) {
            aGearRatio = Preferences.getInstance().getGearboxRatio();
        }
        if (withFloor) {
            return (double) aGearRatio.frontGear.gears[0] / (double) (aGearRatio.rearGear.gears[0] + 1);
        }
        return (double) aGearRatio.frontGear.gears[0] / (double) (aGearRatio.rearGear.gears[0]);
    }

    /**
     * Ratio of the last front and last rear entries, the highest gear under the preset ordering.
     * withCeiling adds one front tooth, e.g. 54 / 11 ≈ 4.909 instead of 53 / 11 ≈ 4.818.
     */
    static public double getMax(final boolean withCeiling) {
        if (aGearRatio == null) {
            aGearRatio = Preferences.getInstance().getGearboxRatio();
        }
        if (withCeiling) {
            return (double) (aGearRatio.frontGear.gears[aGearRatio.frontGear.gears.length - 1] + 1) / (double) aGearRatio.rearGear.gears[aGearRatio.rearGear.gears.length - 1];
        }
        return (double) (aGearRatio.frontGear.gears[aGearRatio.frontGear.gears.length - 1]) / (double) aGearRatio.rearGear.gears[aGearRatio.rearGear.gears.length - 1];
    }
}
