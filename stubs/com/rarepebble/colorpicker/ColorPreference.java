/*
 * Stand-in for the rarepebble colour picker preference (no registry serves it): a preference that
 * holds a colour int. Clicking it asks for the colour as #RRGGBB or #AARRGGBB text; an empty text
 * hands null to the change listener, which the settings screen takes as "back to the default".
 */
package com.rarepebble.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorPreference extends Preference {

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        persistInt(color);
        setSummary(String.format("#%08X", color));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue || defaultValue == null) {
            setSummary(String.format("#%08X", getPersistedInt(0)));
        } else {
            setColor(defaultValue instanceof Integer ? (Integer) defaultValue : Color.parseColor(defaultValue.toString()));
        }
    }

    @Override
    protected void onClick() {
        final EditText input = new EditText(getContext());
        input.setText(String.format("#%08X", getPersistedInt(0)));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) {
                        callChangeListener(null);
                        return;
                    }
                    try {
                        int color = Color.parseColor(text);
                        if (callChangeListener(color))
                            setColor(color);
                    } catch (IllegalArgumentException ignore) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
