package com.ixvolor.gpslogger.view.vtm;

import android.content.Context;

import org.oscim.android.MapPreferences;

/**
 * The saved map position of one map view, kept under its own name.
 */
public class ExtMapPreferences extends MapPreferences {

    public ExtMapPreferences(String name, Context ctx) {
        super(name, ctx);
    }
}
