/*
 * ListPreference whose doMyShow opens its list dialog from code, by calling the protected
 * showDialog with a null state bundle, so no user click on the preference is needed.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class FListPreference extends ListPreference {

	public FListPreference(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public FListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FListPreference(Context context) {
		super(context);
	}
	
	public void doMyShow() {
		super.showDialog(null);
	}

}
