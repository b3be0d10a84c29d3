/*
 * A list preference whose selected value is a string in the list but is persisted as an int. It
 * keeps its own value field and overrides getValue and setValue, so the inherited list and summary
 * logic reads the int-backed value. After the parent constructor finishes, the constructor reads
 * the default and the flag again and replaces the parent's data store and summary provider.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;

import preferences.AttributeReader;
import preferences.Attrs;
import preferences.ConfigPreferenceDataStore;

public class SlnkNumericListPreference extends SlnkListPreference {
    private Object defaultValue;
    private boolean valueAsSummary;
    private String value;
    /**
     * Marks that setValue has run once, so the first call persists even an unchanged value.
     */
    private boolean valueSet;

    public SlnkNumericListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        // Replaces the data store that the parent constructor installed, building it from the flag
        // this class read itself.
        setPreferenceDataStore(new ConfigPreferenceDataStore(getContext(), valueAsSummary));
        setSummaryProvider(this::resolveSummary);
    }

    private void readAttributes(AttributeSet attrs) {
        AttributeReader attributeReader = new AttributeReader(getContext(), attrs);
        defaultValue = attributeReader.getString(Attrs.valueStyleable, Attrs.valueIndex);
        valueAsSummary = attributeReader.getBoolean(Attrs.flagStyleable, Attrs.flagIndex, false);
    }

    private CharSequence resolveSummary(Preference preference) {
        int selIndex = findIndexOfValue(getValue());
        if (selIndex >= 0) {
            return getEntries()[selIndex];
        } else {
            // Unlike the parent, the default is shown as its raw string without looking up its
            // entry label.
            return defaultValue != null ? defaultValue.toString() : "";
        }
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A persisted int takes priority over the default. For example, a stored 5 with default
        // "3" calls setValue("5"); the default must parse as an integer, and a null default uses
        // 0.
        setValue(String.valueOf(getPersistedInt(defaultValue != null
                ? Integer.parseInt((String) defaultValue) : 0)));
    }

    @Override
    public void setValue(String value) {
        boolean changed = !TextUtils.equals(this.value, value);
        // On the first call the value is persisted even if it equals the current one; later equal
        // values do nothing.
        if (changed || !this.valueSet) {
            this.value = value;
            this.valueSet = true;
            // The string must be a decimal integer, or parseInt throws NumberFormatException.
            persistInt(Integer.parseInt(value));
            if (changed) {
                notifyChanged();
            }
        }
    }
}
