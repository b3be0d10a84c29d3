/*
 * A list preference whose value is stored through the device settings store's string-int adapter.
 * It is titled from the string named as its key, gets row descriptions on each bind, and is
 * enabled only while the store allows editing.
 */
package com.welviro.slnkdevicesettings.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import app.devicesettings.DeviceSettingsStore;

import com.welviro.slnkdevicesettings.App;

import kotlin.jvm.internal.Intrinsics;

public final class SlnkIntervalListPreference extends ListPreference {
    public SlnkIntervalListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");

        // Unlike the list, switch and plain preferences here, which use getPrefAdapter, this one
        // goes through getStringIntAdapter.
        setPreferenceDataStore(DeviceSettingsStore.INSTANCE.getStringIntAdapter());

        App.AppCompanion app = App.companion;
        setTitle(app.getAppContext().getResources().getIdentifier(this.getKey(), "string", app.getAppContext().getPackageName()));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onBindViewHolder(holder);
        String key = this.getKey();
        Intrinsics.checkNotNullExpressionValue(key, "key");
        // Adds the key's "_title" and "_summary" descriptions, plus "_switch" only if the row has
        // a switch widget.
        SlnkPreference.companion.setAccessibilityDescriptions(key, holder);
    }

    /**
     * Greyed out and inactive while settings are not editable.
     */
    @Override
    public boolean isEnabled() {
        return super.isEnabled() && DeviceSettingsStore.INSTANCE.isEnabled();
    }

}
