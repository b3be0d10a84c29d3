/*
 * A list preference persisted through the device settings store's general adapter. It is titled
 * from the string named as its key, described on each bind, and enabled only while the store
 * allows editing.
 */
package com.welviro.slnkdevicesettings.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import app.devicesettings.DeviceSettingsStore;

import com.welviro.slnkdevicesettings.App;

import kotlin.jvm.internal.Intrinsics;

public final class SlnkListPreference extends ListPreference {
   public SlnkListPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(attrs, "attrs");

      // Same adapter as the plain and switch preferences; SlnkIntervalListPreference uses a
      // different one.
      setPreferenceDataStore(DeviceSettingsStore.INSTANCE.getPrefAdapter());
      App.AppCompanion app = App.companion;
      setTitle(app.getAppContext().getResources().getIdentifier(this.getKey(), "string", app.getAppContext().getPackageName()));
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      super.onBindViewHolder(holder);
      String key = this.getKey();
      Intrinsics.checkNotNullExpressionValue(key, "key");
      // Runs after the base bind has set up this row's title and summary views.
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
