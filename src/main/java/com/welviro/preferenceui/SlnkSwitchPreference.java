/*
 * Provides a SwitchPreference whose value is stored through ConfigPreferenceDataStore. Its summary
 * follows the checked state, and its row gets accessibility descriptions when bound. The XML
 * constructor reads custom attributes through readAttributes, which also applies the key-suffix,
 * stored-state and exported-flag rules, before initPreference. The programmatic constructors set
 * the same fields directly and skip those rules. onBindViewHolder resets text wrapping and sets
 * content descriptions each time the row is bound.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import kotlin.jvm.internal.DefaultConstructorMarker;
import preferences.Attrs;
import preferences.AttributeReader;
import preferences.ConfigPreferenceDataStore;
import preferences.Strings;

public class SlnkSwitchPreference extends SwitchPreference {
    private boolean defaultChecked;
    private boolean showStateIcon;
    private boolean useDefaultSummaries;
    private int fallbackDescriptionRes;
    private int primaryDescriptionRes;

    public SlnkSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs);
        this.initPreference();
    }

    public SlnkSwitchPreference(Context context,
            String key,
            String title,
            boolean defaultChecked,
            boolean showStateIcon,
            int fallbackDescriptionRes,
            int primaryDescriptionRes) {
        // useDefaultSummaries is not set by this constructor and stays false, so
        // applyDefaultSummaries fills any empty summaries.
        super(context);
        this.setKey(key);
        this.setTitle(title);
        this.defaultChecked = defaultChecked;
        this.setDefaultValue(this.defaultChecked);
        this.showStateIcon = showStateIcon;
        this.fallbackDescriptionRes = fallbackDescriptionRes;
        this.primaryDescriptionRes = primaryDescriptionRes;
        this.initPreference();
    }

    // Each set bit in the mask makes the matching trailing argument take its default.
    public SlnkSwitchPreference(Context context, String key, String title, boolean defaultChecked, boolean showStateIcon,
            int fallbackDescriptionRes, int primaryDescriptionRes, int mask, DefaultConstructorMarker marker) {
        // Example: a mask of 96 sets bits 32 and 64, so both description resources become 0 while
        // the other arguments are passed through. The marker is not read.
        this(context, key, title,
                (mask & 8) != 0 ? false : defaultChecked,
                (mask & 16) != 0 ? false : showStateIcon,
                (mask & 32) != 0 ? 0 : fallbackDescriptionRes,
                (mask & 64) != 0 ? 0 : primaryDescriptionRes);
    }

    private void initPreference() {
        this.setIconSpaceReserved(false);
        Context context = this.getContext();
        ConfigPreferenceDataStore dataStore = new ConfigPreferenceDataStore(context, this.showStateIcon);
        this.setPreferenceDataStore(dataStore);
        // The summary is recomputed from isChecked on each request, so toggling the switch changes
        // it without further calls.
        this.setSummaryProvider(preference -> this.isChecked() ? this.getSummaryOn() : this.getSummaryOff());
        this.applyDefaultSummaries();
    }

    private void readAttributes(AttributeSet attrs) {
        // The key is suffixed first, so the stored-state rules below act on the final key;
        // getStoredInteger strips the suffix again when it reads the stored state.
        SlnkPreferenceUtils.appendKeySuffix(this);
        AttributeReader reader = new AttributeReader(this.getContext(), attrs);
        this.defaultChecked = reader.getBoolean(Attrs.defaultCheckedAttrs, Attrs.defaultCheckedIndex, false);
        this.setDefaultValue(this.defaultChecked);
        this.showStateIcon = reader.getBoolean(Attrs.stateIconAttrs, Attrs.stateIconIndex, false);
        this.useDefaultSummaries = reader.getBoolean(Attrs.defaultSummariesAttrs, Attrs.defaultSummariesIndex, false);
        this.fallbackDescriptionRes = reader.getResourceId(Attrs.descriptionAttrs, Attrs.fallbackDescriptionIndex, 0);
        this.primaryDescriptionRes = reader.getResourceId(Attrs.descriptionAttrs, Attrs.primaryDescriptionIndex, 0);
        // Runs after the attributes are read, so either the debug rule or the stored enabled,
        // disabled or hidden state applies before the data store is attached in initPreference.
        SlnkPreferenceUtils.applyCustomDefault(this,
                reader.getBoolean(Attrs.flagsAttrs, Attrs.customDefaultIndex, false));
        SlnkPreferenceUtils.disableIfFlagUnset(this,
                reader.getBoolean(Attrs.flagsAttrs, Attrs.exportedFlagIndex, false));
    }

    private void applyDefaultSummaries() {
        // Fallback summaries are filled only when the attribute is false; when it is true, empty
        // on and off summaries stay empty.
        if (!this.useDefaultSummaries) {
            if (TextUtils.isEmpty(this.getSummaryOff())) {
                this.setSummaryOff(Strings.defaultSummaryOff);
            }

            if (TextUtils.isEmpty(this.getSummaryOn())) {
                this.setSummaryOn(Strings.defaultSummaryOn);
            }
        }

    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after super binds the row, so the wrapping and descriptions apply to the views as
        // they are finally bound.
        SlnkPreferenceUtils.resetTextViews(holder.itemView);
        SlnkPreferenceUtils.setContentDescriptions(this.primaryDescriptionRes, this.fallbackDescriptionRes, holder.itemView);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns the field rather than reading the array; each constructor also passes
        // defaultChecked to setDefaultValue directly.
        return this.defaultChecked;
    }
}
