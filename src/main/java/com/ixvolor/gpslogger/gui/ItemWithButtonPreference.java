/*
 * Shows a preference row with a title, a description, a delete button, an edit button and a check
 * box. Each setter stores its value in a field and also pushes it to the currently bound view, if
 * there is one. onBindView reapplies all stored values whenever the framework binds a new row
 * view, so values set before or after binding both reach the screen. The same id and tag go to all
 * three controls.
 */
package com.ixvolor.gpslogger.gui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvolor.gpslogger.R;

public class ItemWithButtonPreference extends Preference {


    /**
     * Id shared by all three controls; -1 means the layout's own ids are kept.
     */
    private int idToSet = -1;
    private Object tagToSet = -1;
    /**
     * These view references are replaced on every bind and stay null until the first one, which is
     * why each setter checks them before use.
     */
    private TextView titleField;
    private TextView descField;
    private Button btn;
    private Button btn2;
    private CheckBox btn3;

    private String titleText;
    private String descText;
    /**
     * Cleared by disableBtn; nothing here sets it back to true, so hiding the delete button is
     * one-way.
     */
    private boolean showBtn = true;
    private boolean check = false;

    public ItemWithButtonPreference(Context context) {
        super(context);


    }

    public ItemWithButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemWithButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public ItemWithButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        titleField = (TextView) view.findViewById(R.id.fc_titlefield);
        if (titleField != null && titleText != null)
            titleField.setText(titleText);

        descField = (TextView) view.findViewById(R.id.fc_descfield);
        if (descField != null && descText != null)
            descField.setText(descText);

        // Only the delete button can be hidden; the edit button and the check box stay visible.
        btn = (Button) view.findViewById(R.id.fc_delete);
        if (btn != null) {
            if (idToSet != -1)
                btn.setId(idToSet);
            if (tagToSet != null)
                btn.setTag(tagToSet);
            if (!showBtn)
                btn.setVisibility(View.GONE);
        }

        btn2 = (Button) view.findViewById(R.id.fc_edit);
        if (btn2 != null) {
            if (idToSet != -1)
                btn2.setId(idToSet);
            if (tagToSet != null)
                btn2.setTag(tagToSet);
        }

        btn3 = (CheckBox) view.findViewById(R.id.fc_check);
        if (btn3 != null) {
            if (idToSet != -1)
                btn3.setId(idToSet);
            if (tagToSet != null)
                btn3.setTag(tagToSet);
            // The stored state is applied on every bind, so a rebound row shows the last value
            // passed to setChecked.
            btn3.setChecked(check);
        }

    }

    public void setTitleText(String t) {
        titleText = t;
        if (titleField != null)
            titleField.setText(t);

    }

    public void setDescText(String t) {
        descText = t;

        if (descField != null)
            descField.setText(t);

    }

    public void setId(int i) {
        idToSet = i;
        if (btn != null)
            btn.setId(i);
        if (btn2 != null)
            btn2.setId(i);
        if (btn3 != null)
            btn3.setId(i);
    }

    public void setTag(Object o) {
        tagToSet = o;
        if (btn != null)
            btn.setTag(o);
        if (btn2 != null)
            btn2.setTag(o);
        if (btn3 != null)
            btn3.setTag(o);
    }

    public void disableBtn() {
        showBtn = false;
        if (btn != null)
            btn.setVisibility(View.GONE);

    }

    public void setChecked(boolean b) {
        check = b;
        if (btn3 != null)
            btn3.setChecked(b);
    }


}
