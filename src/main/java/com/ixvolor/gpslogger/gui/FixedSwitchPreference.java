/*
 * SwitchPreference subclass that adds no behavior: its three constructors only pass their
 * arguments to the matching superclass constructors.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class FixedSwitchPreference extends SwitchPreference {

	public FixedSwitchPreference(Context context) {
		super(context);
	}

	public FixedSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedSwitchPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

}
