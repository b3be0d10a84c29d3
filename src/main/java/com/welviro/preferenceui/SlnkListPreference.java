/*
 * A list preference that stores its value through a ConfigPreferenceDataStore and shows the
 * selected entry's label as its summary. When nothing is selected, the summary falls back to the
 * label of a configured default value. Both constructors fill the same fields, from XML attributes
 * through readAttributes or from arguments, and then call setupSummaryProvider. That call has to
 * come last because it passes valueAsSummary to the data store. onBindViewHolder applies the two
 * description resource ids to the row, and onGetDefaultValue prefers the stored default string
 * over the framework's value.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import preferences.AttributeReader;
import preferences.Attrs;
import preferences.ConfigPreferenceDataStore;

public class SlnkListPreference extends ListPreference {
    /**
     * Passed to the ConfigPreferenceDataStore constructor and read nowhere else in this class.
     */
    private boolean valueAsSummary;
    /**
     * Resource id handed to setContentDescriptions together with primaryDescriptionRes on every
     * bind.
     */
    private int fallbackDescriptionRes;
    private int primaryDescriptionRes;
    /**
     * Used both as the framework default and as the summary fallback; null when neither the
     * attribute nor the argument supplies one.
     */
    private String defaultValue;

    public SlnkListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before setupSummaryProvider, because the data store is built from the
        // valueAsSummary flag that this call reads.
        readAttributes(attrs);
        setupSummaryProvider();
    }
    public SlnkListPreference(Context context, String key, String title,
                              String[] entries, String[] entryValues,
                              String defaultValue, boolean valueAsSummary,
                              int fallbackDescriptionRes, int primaryDescriptionRes) {
        super(context);
        setKey(key);
        setTitle(title);
        setEntries(entries);
        setEntryValues(entryValues);
        // Kept in a field as well as passed to setDefaultValue, because the summary provider and
        // onGetDefaultValue read it directly.
        this.defaultValue = defaultValue;
        setDefaultValue(defaultValue);
        this.valueAsSummary = valueAsSummary;
        this.fallbackDescriptionRes = fallbackDescriptionRes;
        this.primaryDescriptionRes = primaryDescriptionRes;
        setupSummaryProvider();
    }

    private void setupSummaryProvider() {
        setIconSpaceReserved(false);
        setPreferenceDataStore(new ConfigPreferenceDataStore(getContext(), valueAsSummary));
        setSummaryProvider(preference -> {
            // Maps the stored value to its entry position, for example entryValues {"a","b"} with
            // value "b" gives index 1 and the summary entries[1]; an unknown or null value gives a
            // negative index.
            int selIndex = findIndexOfValue(getValue());
            if (selIndex >= 0) {
                return getEntries()[selIndex];
            }
            CharSequence summary = null;
            if (defaultValue != null) {
                // Show the entry of the default value, or the raw default value if it has no entry
                int defaultIndex = findIndexOfValue(defaultValue);
                summary = defaultIndex >= 0 ? getEntries()[defaultIndex] : defaultValue;
            }
            // An empty string is returned when neither the value nor the default resolves to
            // anything.
            return summary == null ? "" : summary;
        });
    }

    /**
     * Description attributes default to 0 and the summary flag to false when absent.
     */
    private void readAttributes(AttributeSet attrs) {
        SlnkPreferenceUtils.appendKeySuffix(this);
        AttributeReader attributeReader = new AttributeReader(getContext(), attrs);
        // The fallback id comes from the minWidthIndex slot and the primary id from the
        // maxWidthIndex slot of widthStyleable.
        fallbackDescriptionRes = attributeReader.getResourceId(Attrs.widthStyleable, Attrs.minWidthIndex, 0);
        primaryDescriptionRes = attributeReader.getResourceId(Attrs.widthStyleable, Attrs.maxWidthIndex, 0);
        defaultValue = attributeReader.getString(Attrs.valueStyleable, Attrs.valueIndex);
        // The same string feeds the framework default, so a missing attribute passes null here.
        setDefaultValue(defaultValue);
        valueAsSummary = attributeReader.getBoolean(Attrs.flagStyleable, Attrs.flagIndex, false);
        SlnkPreferenceUtils.applyCustomDefault(this, attributeReader.getBoolean(Attrs.commonStyleable, Attrs.customDefaultIndex, false));
        SlnkPreferenceUtils.disableIfFlagUnset(this, attributeReader.getBoolean(Attrs.commonStyleable, Attrs.disableFlagIndex, false));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SlnkPreferenceUtils.resetTextViews(holder.itemView);
        // The primary id is passed before the fallback id, the reverse of the field order.
        SlnkPreferenceUtils.setContentDescriptions(primaryDescriptionRes, fallbackDescriptionRes, holder.itemView);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The stored default wins, and the framework's value from the TypedArray is used only when
        // it is null; a bare Object replaces a final null, so this method never returns null.
        Object value = defaultValue != null ? defaultValue : super.onGetDefaultValue(a, index);
        if (value == null) {
            value = new Object();
        }
        return value;
    }

}
