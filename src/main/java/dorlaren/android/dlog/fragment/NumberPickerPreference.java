/*
 * Shows a NumberPicker in the preference dialog, seeded from value, and stores the picked number
 * on OK. onSetInitialValue loads value from storage or the XML default before the dialog can open.
 */
package dorlaren.android.dlog.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * A dialog preference that picks the days to show, 8 to 15, and keeps it as an int under its key.
 */
public class NumberPickerPreference extends DialogPreference {

    private static final int MIN_DAYS = 8;
    private static final int MAX_DAYS = 15;

    private NumberPicker numberPicker;
    private int value = MIN_DAYS;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        numberPicker = new NumberPicker(getContext());
        numberPicker.setMinValue(MIN_DAYS);
        numberPicker.setMaxValue(MAX_DAYS);
        numberPicker.setValue(value);
        return numberPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // clearFocus commits a number typed into the picker's text field, so getValue returns
            // it and not the last scrolled value.
            numberPicker.clearFocus();
            value = numberPicker.getValue();
            persistInt(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, MIN_DAYS);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A stored value wins; otherwise the XML default, read as an int by onGetDefaultValue, is
        // used. getPersistedInt falls back to 8 only when nothing is stored under the key.
        value = restorePersistedValue ? getPersistedInt(MIN_DAYS) : (Integer) defaultValue;
    }
}
