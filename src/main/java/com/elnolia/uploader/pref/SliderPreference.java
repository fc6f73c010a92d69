/*
 * Dialog preference that edits an int with a seek bar from 0 to maxValue and persists it as an
 * int. Opening the dialog copies value into dialogValue, user drags update only that copy and its
 * label, and a positive close commits it through setValue if the change listener agrees. When
 * entries are present, the summary shows the entry matching the value's share of maxValue instead
 * of plain text.
 */
package com.elnolia.uploader.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnolia.freeuploader.R;

public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    protected CharSequence[] entries;
    protected int dialogValue;
    /**
     * Upper end of the seek bar and the divisor for the summary bucket; setMaxValue can change it.
     */
    protected int maxValue = 300;
    private View dialogView;
    protected int value;

    public SliderPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initFromAttributes(context, attributeSet);
    }

    public SliderPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initFromAttributes(context, attributeSet);
    }

    /**
     * Entries come from android:entries. Any failure reading them is swallowed, and
     * entries stay null.
     */
    private void initFromAttributes(Context context, AttributeSet attributeSet) {
        // The dialog layout must contain the currentValue text and the slider_preference_seekbar
        // ids looked up later.
        setDialogLayoutResource(R.layout.slider_preference_dialog);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SliderPreference);
        try {
            setEntries(attributes.getTextArray(R.styleable.SliderPreference_android_entries));
        } catch (Exception e) {
        }
        attributes.recycle();
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        // Persisting happens even when the value is unchanged, but listeners are notified only on
        // a real change.
        if (shouldPersist()) {
            persistInt(value);
        }
        if (value != this.value) {
            this.value = value;
            notifyChanged();
        }
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence getSummary() {
        if (this.entries == null || this.entries.length <= 0) {
            return super.getSummary();
        }
        // Splits 0..maxValue into equal buckets, one per entry: with 3 entries and maxValue 100,
        // value 50 gives 150/100 = 1, so entries[1], and value 100 gives 3, clamped to entries[2].
        return this.entries[Math.min(this.value * this.entries.length / this.maxValue, this.entries.length - 1)];
    }

    @Override
    protected View onCreateDialogView() {
        // The dialog edits a copy, so cancelling leaves value untouched.
        this.dialogValue = this.value;
        this.dialogView = super.onCreateDialogView();
        TextView textView = (TextView) this.dialogView.findViewById(R.id.currentValue);
        textView.setText(String.valueOf(this.dialogValue));
        SeekBar seekBar = (SeekBar) this.dialogView.findViewById(R.id.slider_preference_seekbar);
        seekBar.setMax(this.maxValue);
        seekBar.setProgress(this.dialogValue);
        seekBar.setOnSeekBarChangeListener(this);
        return this.dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(Integer.valueOf(this.dialogValue))) {
            setValue(this.dialogValue);
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return Integer.valueOf(typedArray.getInt(index, 0));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags count; the setProgress call made while building the dialog arrives
            // with fromUser false.
            this.dialogValue = progress;
            ((TextView) this.dialogView.findViewById(R.id.currentValue)).setText(String.valueOf(this.dialogValue));
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current value is the fallback for a missing stored int; otherwise
        // the XML default, read as an int defaulting to 0, is applied and persisted through
        // setValue.
        setValue(restorePersistedValue ? getPersistedInt(this.value) : ((Integer) defaultValue).intValue());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void setSummary(int summaryResId) {
        // A resource id naming a string array becomes the entries; any other resource fails the
        // lookup and is used as plain summary text.
        try {
            setEntries(getContext().getResources().getStringArray(summaryResId));
        } catch (Exception e) {
            super.setSummary(summaryResId);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // Clearing entries makes getSummary return this plain text instead of an entry.
        this.entries = null;
    }
}
