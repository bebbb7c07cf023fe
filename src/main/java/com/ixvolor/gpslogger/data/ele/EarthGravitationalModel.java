package com.ixvolor.gpslogger.data.ele;

import com.ixvolor.BaseApp;
import com.ixvolor.gpslogger.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The geoid heights of the EGM96 model, from the NGA's 15-minute grid in the raw resource egm180:
 * 721 rows from 90° N to 90° S by 1440 columns from 0° E eastwards, big-endian 16-bit centimetres.
 * The grid is read once; between its points the height is interpolated bilinearly.
 */
public class EarthGravitationalModel {
    private static final int ROWS = 721, COLS = 1440;
    private static EarthGravitationalModel instance;
    private final short[] grid = new short[ROWS * COLS];

    private EarthGravitationalModel() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(BaseApp.getAppContext().getResources().openRawResource(R.raw.egm180)))) {
            for (int i = 0; i < grid.length; i++)
                grid[i] = in.readShort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void initInstance() {
        if (instance == null)
            instance = new EarthGravitationalModel();
    }

    public static synchronized EarthGravitationalModel getInstance() {
        initInstance();
        return instance;
    }

    /** the geoid height above the WGS84 ellipsoid at the position, in metres */
    public float heightOffsetAsFloat(double longitude, double latitude, float height) {
        double row = (90 - latitude) * 4, col = (longitude % 360 + 360) % 360 * 4;
        int r = Math.min((int) row, ROWS - 2), c = (int) col;
        double dr = row - r, dc = col - c;
        c %= COLS;
        int c1 = (c + 1) % COLS;
        double top = at(r, c) + (at(r, c1) - at(r, c)) * dc;
        double bottom = at(r + 1, c) + (at(r + 1, c1) - at(r + 1, c)) * dc;
        return (float) (top + (bottom - top) * dr) / 100f;
    }

    private int at(int row, int col) {
        return grid[row * COLS + col];
    }
}
