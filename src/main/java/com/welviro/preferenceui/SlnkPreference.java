/*
 * A plain preference that is also the base of the ringtone and seek bar preferences in this
 * package. When created from XML, it reads two description resource ids and the shared
 * custom-default and disable flags. On bind, it applies the ids and allows dividers above and
 * below. The key-and-title constructor skips all attribute handling.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import preferences.AttributeReader;
import preferences.Attrs;

public class SlnkPreference extends Preference {
    /**
     * Resource id handed to setContentDescriptions on bind; 0 unless readAttributes sets it.
     */
    private int fallbackDescriptionRes;
    private int primaryDescriptionRes;

    public SlnkPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconSpaceReserved(false);
        readAttributes(attrs);
    }
    /**
     * This constructor reads no attributes, so both description ids stay 0.
     */
    public SlnkPreference(Context context, String key, String title) {
        super(context);
        setIconSpaceReserved(false);
        setKey(key);
        setTitle(title);
    }

    /**
     * Description ids default to 0 when the attribute is absent.
     */
    private void readAttributes(AttributeSet attrs) {
        // Only the XML constructor applies the key suffix; the key-and-title constructor leaves
        // the key as given.
        SlnkPreferenceUtils.appendKeySuffix(this);
        AttributeReader attributeReader = new AttributeReader(getContext(), attrs);
        // The fallback id comes from the minWidthIndex slot and the primary id from the
        // maxWidthIndex slot of widthStyleable.
        fallbackDescriptionRes = attributeReader.getResourceId(Attrs.widthStyleable, Attrs.minWidthIndex, 0);
        primaryDescriptionRes = attributeReader.getResourceId(Attrs.widthStyleable, Attrs.maxWidthIndex, 0);
        SlnkPreferenceUtils.applyCustomDefault(this, attributeReader.getBoolean(Attrs.commonStyleable, Attrs.customDefaultIndex, false));
        SlnkPreferenceUtils.disableIfFlagUnset(this, attributeReader.getBoolean(Attrs.commonStyleable, Attrs.disableFlagIndex, false));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SlnkPreferenceUtils.resetTextViews(holder.itemView);
        // Runs after the superclass bind so the row's views already exist when the descriptions
        // are set.
        SlnkPreferenceUtils.setContentDescriptions(primaryDescriptionRes, fallbackDescriptionRes, holder.itemView);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
    }

}
