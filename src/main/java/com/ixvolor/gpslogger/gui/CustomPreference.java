/*
 * Preference that keeps the view passed to its latest onBindView, so callers can reach its widgets
 * through getBoundView, which returns null before the first bind.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class CustomPreference extends Preference {
	
	private View mRootView;

	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mRootView=view;
	}
	
	public View getBoundView() {
		return mRootView;
	}

}
