/*
 * Preference whose layout shows a title, a description, a path and a browse button. Text set
 * before binding is stored and applied in onBindView; text set afterwards is stored and also
 * written straight into the bound field. The browse button's id can be changed with setId so a
 * caller can tell it apart, and a tag lets later binds find it again once its layout id is gone.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvolor.gpslogger.R;

public class FileChooserPreference extends Preference {
	
	private String titleText;
	private String descText;
	private String pathText;
	
	/**
	 * Kept so that each new bind applies the requested id to the new button again.
	 */
	private int idToSet = -1;
	
	private static final String BROWSE_TAG = "fc_browse";
	
	private TextView titleField;
	private TextView descField;
	private TextView pathField;
	private Button btn;

	public FileChooserPreference(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public FileChooserPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FileChooserPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FileChooserPreference(Context context) {
		super(context);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		titleField=(TextView)view.findViewById(R.id.fc_titlefield);
		if ((titleField!=null) && (titleText!=null))
			titleField.setText(titleText);
		
		descField=(TextView)view.findViewById(R.id.fc_descfield);
		if ((descField!=null) && (descText!=null))
			descField.setText(descText);
		
		pathField=(TextView)view.findViewById(R.id.fc_pathfield);
		if ((pathField!=null) && (pathText!=null))
			pathField.setText(pathText);
		
		// -1 means no id was requested, and the button gets its layout id.
		// A rebound view may carry an earlier custom id, so the button is also found by its tag.
		btn=(Button)view.findViewById(R.id.fc_browse);
		if (btn==null)
			btn=(Button)view.findViewWithTag(BROWSE_TAG);
		if (btn!=null) {
			// The tag is set on every bind, so the next bind can still find the button after its
			// id has changed.
			btn.setTag(BROWSE_TAG);
			btn.setId((idToSet!=-1) ? idToSet : R.id.fc_browse);
		}
		
	}
	
	public void setTitleText(String text) {
		titleText=text;
		if (titleField!=null)
			titleField.setText(text);
	}
	
	public void setDescText(String text) {
		descText=text;
		if (descField!=null)
			descField.setText(text);
	}
	
	public void setPathText(String text) {
		pathText=text;
		if (pathField!=null)
			pathField.setText(text);
	}
	
	/**
	 * Stores the id for later binds and also renames the button that is bound now.
	 */
	public void setId(int id) {
		idToSet=id;
		if (btn!=null)
			btn.setId(id);
	}

}
