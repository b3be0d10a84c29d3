/*
 * A multi-select list preference whose summary joins the labels of the selected values with ", ".
 * When no values are set, it uses the labels of defaultValues instead. Both constructors set the
 * description ids, the summary flag and defaultValues, and then call setupSummaryProvider, which
 * builds the data store from that flag. defaultValues overrides the framework default in two
 * places: onGetDefaultValue returns it regardless of the TypedArray, and onSetInitialValue passes
 * it in place of its argument. onBindViewHolder applies the description ids and allows dividers on
 * both sides.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import preferences.AttributeReader;
import preferences.Attrs;
import preferences.ConfigPreferenceDataStore;

public class SlnkMultiSelectListPreference extends MultiSelectListPreference {
    private int fallbackDescriptionRes;
    private int primaryDescriptionRes;
    /**
     * Passed to the ConfigPreferenceDataStore constructor; the second constructor takes it from
     * its summaryProvider argument.
     */
    private boolean valueAsSummary;
    /**
     * Stays empty until readAttributes or the second constructor assigns the configured defaults.
     */
    private Set<String> defaultValues = SetsKt.emptySet();

    public SlnkMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Runs before setupSummaryProvider so that valueAsSummary is known when the data store is
        // created.
        readAttributes(attrs);
        setupSummaryProvider();
    }

    public SlnkMultiSelectListPreference(Context context, String key, Set<String> defaultValue,
                                         String title, String[] entries, String[] entryValues,
                                         int fallbackDescriptionRes, int primaryDescriptionRes, boolean summaryProvider) {
        super(context);
        setKey(key);
        setTitle(title);
        setEntries(entries);
        setEntryValues(entryValues);
        this.fallbackDescriptionRes = fallbackDescriptionRes;
        this.primaryDescriptionRes = primaryDescriptionRes;
        valueAsSummary = summaryProvider;
        defaultValues = defaultValue;
        setDefaultValue(defaultValue);
        setupSummaryProvider();
    }

    private void setupSummaryProvider() {
        setIconSpaceReserved(false);
        setPreferenceDataStore(new ConfigPreferenceDataStore(getContext(), valueAsSummary));
        setSummaryProvider(preference -> {
            List<String> summaryValues = new ArrayList<>();
            // Falls back to the defaults only when getValues returns null; an empty selected set
            // still counts as a selection and produces no labels.
            Set<String> values = getValues() == null ? defaultValues : getValues();
            if (values != null) {
                // Labels follow the set's iteration order. For example, values {"x","z"} with
                // entryValues {"x","y","z"} and entries {"X","Y","Z"} yield "X, Z", and values
                // missing from entryValues are skipped.
                for (String value : values) {
                    int stringIndex = findIndexOfValue(value);
                    if (stringIndex >= 0) {
                        summaryValues.add(getEntries()[stringIndex].toString());
                    }
                }
            }
            if (summaryValues.size() > 0) {
                // A limit of -1 means no limit in Kotlin's joinToString, so every label is joined
                // and the "..." truncation marker is never added.
                return CollectionsKt.joinToString(summaryValues, ", ",
                        "", "", -1,
                        "...", null);
            }
            // Null is returned when no selected or default value maps to an entry.
            return null;
        });
    }

    private void readAttributes(AttributeSet attrs) {
        SlnkPreferenceUtils.appendKeySuffix(this);

        AttributeReader slnkAttributes = new AttributeReader(
                getContext(), attrs
        );

        // A missing attribute yields an empty set rather than null.
        defaultValues = slnkAttributes.getStringSet(
                Attrs.valueStyleable, Attrs.valueIndex,
                SetsKt.emptySet()
        );

        // The fallback id comes from the minWidthIndex slot and the primary id from the
        // maxWidthIndex slot.
        fallbackDescriptionRes = slnkAttributes.getResourceId(Attrs.widthStyleable, Attrs.minWidthIndex, 0);
        primaryDescriptionRes = slnkAttributes.getResourceId(Attrs.widthStyleable, Attrs.maxWidthIndex, 0);
        boolean useCustomDefaultValue = slnkAttributes.getBoolean(
                Attrs.commonStyleable, Attrs.customDefaultIndex, false
        );
        SlnkPreferenceUtils.applyCustomDefault(this, useCustomDefaultValue);

        boolean disableFlag = slnkAttributes.getBoolean(
                Attrs.commonStyleable, Attrs.disableFlagIndex, false
        );
        SlnkPreferenceUtils.disableIfFlagUnset(this, disableFlag);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SlnkPreferenceUtils.resetTextViews(holder.itemView);
        SlnkPreferenceUtils.setContentDescriptions(primaryDescriptionRes, fallbackDescriptionRes, holder.itemView);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The TypedArray is ignored, so any android:defaultValue in XML has no effect on the
        // default here.
        return defaultValues;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The framework's argument is discarded and defaultValues is used in its place.
        super.onSetInitialValue(defaultValues);
    }
}
