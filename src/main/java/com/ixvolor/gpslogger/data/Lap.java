/*
 * A lap is a path named by its formatted creation time. Cloning builds a new lap, re-adds a clone
 * of each record in order, then runs the path's completion post-processing so derived values are
 * rebuilt.
 */
package com.ixvolor.gpslogger.data;

import com.ixvolor.gpslogger.Formatter;

import java.util.ArrayList;
import java.util.Date;

public class Lap extends Path {

	public Lap() {
		super(Formatter.getInstance().sdf.format(new Date(System.currentTimeMillis())));
	}

	private Lap(String name) {
		super(name);
	}

	@Override
	public Record getLastRecord() {
		int i = records.size();
		if (i > 0) {
			return records.get(i-1);
		} else {
			return null;
		}
	}
	
	@Override
	public Lap clone() {
		Lap clone = new Lap(getName());
		for (Record rIn : records) {
			clone.addNewRecordGPS(rIn.clone(), false);
		}
		clone.postProcessAfterPathCompleted();
		return clone;
	}

}
