/*
 * Preference row that draws LayoutIds.dividerLayout instead of the standard preference layout and
 * reserves no icon space, so preference XML can place a separator between items.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import preferences.LayoutIds;

public class SlnkDividerPreference extends Preference {
    public SlnkDividerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconSpaceReserved(false);
        setLayoutResource(LayoutIds.dividerLayout);
    }
}
