/*
 * Dialog preference for an integer percentage from 0 to 100. The dialog shows a seek bar, min and
 * max labels and a live value. currentValue follows the bar as it moves and is persisted only when
 * OK is pressed. The summary uses android:summary as a format string filled with the persisted
 * value.
 */
package com.eldalix.android.babymonitoralarm.customview;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldalix.android.babymonitoralarm.full.R;

public final class SeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Read from the android:defaultValue attribute, with 50 when it is absent. It is the fallback
     * whenever nothing is persisted yet.
     */
    private final int defaultValue;

    private SeekBar seekBar;
    private TextView currentValueText;

    private int minValue;
    private int maxValue;
    private int currentValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.standard_button_ok);
        setNegativeButtonText(R.string.standard_button_cancel);

        minValue = 0;
        maxValue = 100;
        
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
            "defaultValue", 50);
    }

    /**
     * getSummary is overridden to display the dynamically set value instead of the hard-coded value in
     * android:summary attribute
     */
    @Override
    public CharSequence getSummary() {
        // android:summary must hold an integer format specifier. For example, "Volume %d%%" with
        // 70 stored gives "Volume 70%".
        return String.format(super.getSummary().toString(), getPersistedInt(defaultValue));
    }

    @Override
    protected View onCreateDialogView() {
        // Reloaded on every dialog open, so a change from a cancelled dialog is discarded.
        currentValue = getPersistedInt(defaultValue);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.preference_dialog_slider, null);

        ((TextView) v.findViewById(R.id.min_value)).setText(Integer.toString(minValue) + "%");
        ((TextView) v.findViewById(R.id.max_value)).setText(Integer.toString(maxValue) + "%");

        seekBar = (SeekBar) v.findViewById(R.id.seek_bar);
        // The bar works in offsets from minValue: its range is 0 to max - min, and progress is
        // value - min. With min 0, max 100 and value 70, progress is 70.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);

        currentValueText = (TextView) v.findViewById(R.id.current_value);
        currentValueText.setText(Integer.toString(currentValue) + "%");

        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult)
            return;

        // Writes only when the preference has a key and persistence is enabled. The summary still
        // refreshes either way.
        if (shouldPersist())
            persistInt(currentValue);

        notifyChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Converts the bar offset back to the stored value by adding minValue.
        currentValue = value + minValue;
        currentValueText.setText(Integer.toString(currentValue) + "%");
    }
}
