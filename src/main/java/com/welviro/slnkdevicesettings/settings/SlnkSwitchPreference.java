/*
 * A switch preference persisted through the device settings store, titled and described by key
 * like the other types here, and enabled only while the store allows editing. Its default value
 * from XML is kept in currentValue, which onSetInitialValue uses as the fallback when it reads the
 * stored boolean.
 */
package com.welviro.slnkdevicesettings.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import app.devicesettings.DeviceSettingsStore;

import com.welviro.slnkdevicesettings.App;

import kotlin.jvm.internal.Intrinsics;

public final class SlnkSwitchPreference extends SwitchPreference {
    /**
     * Default parsed from XML; false until onGetDefaultValue runs.
     */
    private boolean currentValue;

    public SlnkSwitchPreference(Context context, AttributeSet attrs) {
       super(context, attrs);
       Intrinsics.checkNotNullParameter(context, "context");
       Intrinsics.checkNotNullParameter(attrs, "attrs");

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
      SlnkPreference.companion.setAccessibilityDescriptions(key, holder);
   }

   /**
    * Greyed out and inactive while settings are not editable.
    */
   @Override
   public boolean isEnabled() {
      return super.isEnabled() && DeviceSettingsStore.INSTANCE.isEnabled();
   }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Intrinsics.checkNotNullParameter(a, "a");
        // A missing or non-boolean attribute gives false.
        boolean value = a.getBoolean(index, false);
        this.currentValue = value;
        return value;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
        // The default is null on a restore without one, or for a switch declared without a default.
        if (restoreValue) {
            // Restores the stored boolean; if none is stored, the XML default cached above is
            // used.
            this.setChecked(this.getPersistedBoolean(this.currentValue));
        }
       else {
           Boolean defaultValue = (Boolean) defaultValueObj;
           this.setChecked(defaultValue);
           // Writes the default back so the store holds it from then on.
           this.persistBoolean(this.isChecked());
       }
   }

}
