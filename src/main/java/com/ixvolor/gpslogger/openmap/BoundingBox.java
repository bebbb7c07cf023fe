/*
 * Converts slippy-map tile coordinates (x, y, zoom) into a latitude/longitude box using Web
 * Mercator formulas. Every computed box is memoized in a static map shared by both factory
 * methods.
 */
package com.ixvolor.gpslogger.openmap;

import java.util.HashMap;
import java.util.Map;

public class BoundingBox {

	public double north, south, east, west, xWidthTile, yHeightTile;

	public static BoundingBox tile2boundingBox(final int[] tile4) {

		// The key joins x, y and zoom, e.g. "3_5_4".
		String key = tile4[0]+"_"+tile4[1]+"_"+tile4[2];

		if(cache.containsKey(key)) return cache.get(key);


		BoundingBox box = new BoundingBox();
		box.west = tile2lon(tile4[0], tile4[2]);
		box.east = tile2lon(tile4[0] + 1, tile4[2]);
		box.north = tile2lat(tile4[1], tile4[2]);
		box.south = tile2lat(tile4[1] + 1, tile4[2]);

		box.xWidthTile = box.east - box.west;
		box.yHeightTile = box.north - box.south;

		cache.put(key, box);

		return box;
	}
	
	private static Map<String, BoundingBox> cache = new HashMap<>(5000);

	public static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
		return tile2boundingBox(new int[]{x,y,zoom});
	}

	static double tile2lon(final int x, final int z) {
		// For example, x=1 and z=1 give 1/2*360-180 = 0 degrees.
		return x / Math.pow(2.0, z) * 360.0 - 180.0;
	}

	static double tile2lat(final int y, final int z) {
		// y=0 gives n=π and about 85.05 degrees north; larger y moves south.
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);

		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

}//..
