/*
 * Holds only the document name, taken from metadata or the gpx root.
 */
package com.ixvolor.gpslogger.parser.gpx;

public class Metadata {
    private final String mName;

    public Metadata(String name) { mName = name; }

    public String getName() { return mName; }
}
