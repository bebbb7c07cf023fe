package com.ixvolor.gpslogger.view;

import android.graphics.drawable.Drawable;

import com.ixvolor.gpslogger.GPSLoggerActivity;
import com.ixvolor.gpslogger.ResCache;

/**
 * Static colour palette shared by all views, switched between a day set and a night set.
 */
public class ColorFactory {
    /** each color is given as {alpha, r, g, b} **/
    protected static int[][] DAY_COLOR_SET = new int[][] {
        {255,255,255,255}, //BACKGROUND
        {255,0, 0, 0}, //forground
        {255,0, 0, 0}, //paxis
        {255,1*41,1*41,1*41}, //PLINE_COLOR
        {255,2*85,2*85,2*85}, //ipaused link
        {255,1*255,1*14,1*14}, //iCURRENT_REC_COLOR
        {255, 187, 0,0}, //iWAYPOINT_COLOR
        {255,5*16,5*16,255}, //iLINK_NAV_COLOR
        {128, 144, 144, 255} //
    };
    /**
     * Must keep the same index order as DAY_COLOR_SET, since setNightMode reads both sets by the
     * same indices.
     */
    private static int[][] N00_COLOR_SET = new int[][] {
        {255,0, 0, 0}, //BACKGROUND
        {255,1*15,16*15,16*15}, //forground
        {255,1*30,15*15,15*15}, //paxis
        {255,6*15,11*15,11*15}, //PLINE_COLOR
        {255,7*17,7*17,7*17}, //ipaused link
        {255,12*16, 12*16,0*16}, //iCURRENT_REC_COLOR
        {255,14*16,0,14*16}, //iWAYPOINT_COLOR
        {255,255,12*16,0*16}, //iLINK_NAV_COLOR
        {128, 137, 137, 0}
    };

    /**
     * Not part of either set, so it does not change with the mode.
     */
    public static int[] ideviderColor = {255,64,64,64};
    /**
     * These fields refer to the set's arrays themselves, so writing into one changes the set.
     */
    public static int[] iBACKGROUND_COLOR = DAY_COLOR_SET[0];
    public static int[] iFORGROUND_COLOR = DAY_COLOR_SET[1];
    public static int[] iAXIS_COLOR = DAY_COLOR_SET[2];
    public static int[] iLINK_COLOR = DAY_COLOR_SET[3];
    public static int[] iLINK_NAV_COLOR = DAY_COLOR_SET[7];
    public static int[] iPAUSED_LINK_COLOR = DAY_COLOR_SET[4];
    public static int[] iCURRENT_REC_COLOR = DAY_COLOR_SET[5];
    public static int[] iWAYPOINT_COLOR = DAY_COLOR_SET[6];

    /** day/night mode **/
    private static boolean dayMode = true;

    public static ResCache<Drawable> rCache = ResCache.getInstance();

    /**
     * @return <code>true</code> if the selected mode is night mode;
     *          <code>false</code> otherwise
     */
    public static boolean isNightMode() {
        return !dayMode;
    }

    /**
     * Sets the display mode of all Views
     * @param newMode <code>true</code> if night mode should be activated;
     *        <code>false</code> otherwise
     * @param gpsLoggerActivity the calling activity
     */
    public static void setNightMode(boolean newMode, GPSLoggerActivity gpsLoggerActivity) {
        int[][] fontsSet;
        if (newMode) {
            dayMode = false;
            fontsSet = N00_COLOR_SET;
        }
        else {
            dayMode = true;
            fontsSet = DAY_COLOR_SET;
        }
        // Index 7 is the navigation link colour and index 4 the paused link colour. Index 8 is not
        // assigned to any field.
        iBACKGROUND_COLOR = fontsSet[0];
        iFORGROUND_COLOR = fontsSet[1];
        iAXIS_COLOR = fontsSet[2];
        iLINK_COLOR = fontsSet[3];
        iLINK_NAV_COLOR = fontsSet[7];
        iPAUSED_LINK_COLOR = fontsSet[4];
        iCURRENT_REC_COLOR = fontsSet[5];
        iWAYPOINT_COLOR = fontsSet[6];

        // Must run after the fields are swapped so the views pick up the new colours.
        GPSLoggerView.initColorsAndBaseViewFontsForAllInstances();
    }

}
