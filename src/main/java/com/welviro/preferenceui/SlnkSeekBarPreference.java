/*
 * A preference with a custom layout holding a SeekBar. It persists the progress as an int, or as a
 * string when the key ends in "_string". progress holds the configured default, currentValue the
 * live value, and seekBar the bar bound in the most recent onBindViewHolder. On bind, the
 * persisted value is read, falling back to a range-checked default, and pushed to the bar. When a
 * touch ends, the value is raised to at least minProgress and persisted. Saved instance state
 * carries the progress only when the preference is not persistent, because persistent values come
 * back from storage.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.lang.invoke.MethodHandles;

import preferences.AttributeReader;
import preferences.Attrs;
import preferences.ConfigPreferenceDataStore;
import preferences.LayoutIds;
import preferences.ViewIds;

public class SlnkSeekBarPreference extends SlnkPreference {
    private static final String simpleClassName =
            MethodHandles.lookup().lookupClass().getSimpleName();
    private static final int defaultProgress = 0;
    /**
     * Passed to the data store constructor only; the persisted type is chosen by isNumeric, not by
     * this flag.
     */
    private boolean valueIsString;
    private int minProgress;
    private SeekBar seekBar;
    /**
     * Configured default progress, used through getValidProgress when nothing is persisted.
     */
    private int progress = 1;
    /**
     * Live progress; the initial 1 is treated by bindSeekBar as "not yet set".
     */
    private int currentValue = 1;

    public SlnkSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        setLayoutResource(LayoutIds.seek_bar_layout);
        setIconSpaceReserved(false);
        setPreferenceDataStore(new ConfigPreferenceDataStore(getContext(), valueIsString));
    }

    private void readAttributes(AttributeSet attrs) {
        AttributeReader attributeReader = new AttributeReader(getContext(), attrs);
        // An absent attribute yields -1.
        minProgress = attributeReader.getInt(Attrs.valueStyleable, Attrs.minProgressIndex, -1);
        progress = attributeReader.getInt(Attrs.valueStyleable, Attrs.valueIndex, -1);
        valueIsString = attributeReader.getBoolean(Attrs.flagStyleable, Attrs.flagIndex, false);
        SlnkPreferenceUtils.applyCustomDefault(this, attributeReader.getBoolean(Attrs.commonStyleable, Attrs.customDefaultIndex, false));
        SlnkPreferenceUtils.disableIfFlagUnset(this, attributeReader.getBoolean(Attrs.commonStyleable, Attrs.disableFlagIndex, false));
    }

    private int getValidProgress() {
        // For example, with minProgress 10, a progress of 5 or 150 gives 0, and 40 gives 40.
        return progress < minProgress || progress > 100 ? defaultProgress : progress;
    }

    // Keys ending in "_string" persist the progress as a string instead of an int
    private boolean isNumeric() {
        return !getKey().endsWith("_string");
    }

    private void bindSeekBar(View rootView) {
        if (rootView == null) return;
        TextView seekBarTitle = rootView.findViewById(android.R.id.title);
        seekBarTitle.setText(getTitle());
        seekBar = rootView.findViewById(ViewIds.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags are recorded here; programmatic changes already go through
                    // setProgress, which updates currentValue.
                    currentValue = progress;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the lower bound is enforced here; values persist only when a touch ends,
                // not during the drag.
                if (currentValue < minProgress) currentValue = minProgress;
                SlnkSeekBarPreference.this.seekBar.setProgress(currentValue);
                if (isNumeric()) persistInt(currentValue);
                else persistString(String.valueOf(currentValue));
            }
        });
        // A value of 1 is not pushed here, but onBindViewHolder calls setProgress again right
        // after binding, so the bar still receives it.
        if (currentValue != 1) seekBar.setProgress(currentValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        int progressVal = 0;
        if (isNumeric()) {
            progressVal = getPersistedInt(getValidProgress());
        } else {
            String resolvedVal = getPersistedString(String.valueOf(getValidProgress()));
            // A stored string that is not a decimal integer makes parseInt throw.
            progressVal = Integer.parseInt(resolvedVal);
        }

        // Sets currentValue before bindSeekBar checks it, and the second call after binding pushes
        // the value to the newly found SeekBar.
        setProgress(progressVal);
        bindSeekBar(holder.itemView);
        setProgress(progressVal);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
        // The superclass bind runs last, after the seek bar is set up, and applies the description
        // ids to the same row.
        super.onBindViewHolder(holder);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an integer, 0 when absent, and becomes the live value.
        int progressVal = a.getInteger(index, defaultProgress);
        setProgress(progressVal);

        setValidProgress(progressVal);
        return progressVal;
    }

    private void setValidProgress(int progressVal) {
        // Inclusive range check; for example, with minProgress 10, a value of 10 is kept, while 5
        // or 101 leaves progress and the default unchanged.
        if ((progressVal >= minProgress) && (progressVal <= 100)) {
            progress = progressVal;
            setDefaultValue(progress);
        }
    }

    public int getProgress() {
        if (seekBar != null) {
            // Syncs currentValue from the bar while it is bound, so saved state captures the
            // latest position.
            currentValue = seekBar.getProgress();
        }
        return currentValue;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this exact class is unpacked; any other state goes to the superclass unchanged.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            setProgress(savedState.progress);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // A persistent preference restores its value from storage, so no extra state is added.
        if (isPersistent()) {
            return superState;
        }

        SavedState myState = new SavedState(superState);
        myState.progress = getProgress();
        return myState;
    }

    public void setProgress(int progress) {
        currentValue = progress;
        if (this.seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    /**
     * Carries the progress int after the superclass state; CREATOR rebuilds it from a Parcel.
     */
    private static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        private int progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            // Reads the int in the same position writeToParcel writes it, after the superclass
            // fields.
            progress = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
        }
    }
}
