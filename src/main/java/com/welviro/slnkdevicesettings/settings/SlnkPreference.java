/*
 * A plain preference tied to the device settings store, plus a shared helper that each preference
 * type here calls to give its row's title, summary and switch views content descriptions. The
 * helper builds string resource names from the key with the suffixes "_title", "_summary" and
 * "_switch", and skips any view or string that is missing. The constructors bind the store adapter
 * and, when a key is known, set the title from the string named as the key. The preference is
 * enabled only while both the base state and the store allow it.
 */
package com.welviro.slnkdevicesettings.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.devicesettings.DeviceSettingsStore;

import com.welviro.slnkdevicesettings.App;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SlnkPreference extends Preference {

   /**
    * Single shared instance; the other preference classes reach the helper through it.
    */
   public static final Companion companion = new Companion(null);

   public static final class Companion {
      private Companion() {
      }

      public final void setAccessibilityDescriptions(CharSequence key, PreferenceViewHolder holder) {
         Intrinsics.checkNotNullParameter(key, "key");
         // A null holder, or one without an item view, does nothing.
         if ((holder != null ? holder.itemView : null) != null) {
            View itemView = holder.itemView;
            // If a title view is present it must be an AppCompatTextView; another type throws
            // ClassCastException.
            TextView title = (AppCompatTextView)itemView.findViewById(android.R.id.title);
            if (title != null) {
               Intrinsics.checkNotNullExpressionValue(title, "findViewById<AppCompatTe…View>(android.R.id.title)");
               App.AppCompanion app = App.companion;
               // Example: key "volume" looks up "volume_title" here and "volume_summary" and
               // "volume_switch" below; a result of 0 means there is no such string and the view
               // is left as it is.
               int idTitle = app.getAppContext().getResources().getIdentifier(key + "_title", "string", app.getAppContext().getPackageName());
               if (idTitle != 0) {
                  title.setContentDescription(app.getAppContext().getString(idTitle));
               }
            }

            TextView summary = (AppCompatTextView)itemView.findViewById(android.R.id.summary);
            if (summary != null) {
               Intrinsics.checkNotNullExpressionValue(summary, "findViewById<AppCompatTe…ew>(android.R.id.summary)");
               App.AppCompanion app = App.companion;
               int idSummary = app.getAppContext().getResources().getIdentifier(key + "_summary", "string", app.getAppContext().getPackageName());
               if (idSummary != 0) {
                  summary.setContentDescription(app.getAppContext().getString(idSummary));
               }
            }

            // Rows without a switch, such as list or edit-text rows, get null here and skip this
            // step.
            Switch switchWidget = (Switch)itemView.findViewById(android.R.id.switch_widget);
            if (switchWidget != null) {
               Intrinsics.checkNotNullExpressionValue(switchWidget, "findViewById<Switch>(android.R.id.switch_widget)");
               App.AppCompanion app = App.companion;
               int idSwitch = app.getAppContext().getResources().getIdentifier(key + "_switch", "string", app.getAppContext().getPackageName());
               if (idSwitch != 0) {
                  switchWidget.setContentDescription(app.getAppContext().getString(idSwitch));
               }
            }
         }

      }

      /**
       * Delegates to the private constructor so the static field above can create the instance.
       */
      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }

   public SlnkPreference(Context context) {
      super(context);
      Intrinsics.checkNotNullParameter(context, "context");
      setPreferenceDataStore(DeviceSettingsStore.INSTANCE.getPrefAdapter());
      // Without a key, as when the preference is built in code before setKey, the title is left
      // unset.
      if (getKey() != null) {
         App.AppCompanion app = App.companion;
         setTitle(app.getAppContext().getResources().getIdentifier(this.getKey(), "string", app.getAppContext().getPackageName()));
      }

   }

   public SlnkPreference(Context context, String key) {
      // this(context) runs while the key is still null, so its title lookup is skipped; the title
      // is then set below from the new key.
      this(context);
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(key, "key");
      setKey(key);
      App.AppCompanion app = App.companion;
      setTitle(app.getAppContext().getResources().getIdentifier(key, "string", app.getAppContext().getPackageName()));
   }

   public SlnkPreference(Context context, AttributeSet attributeSet) {
      // Same as the context-only constructor, but the key can come from the XML attributes.
      super(context, attributeSet);
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(attributeSet, "attributeSet");

      setPreferenceDataStore(DeviceSettingsStore.INSTANCE.getPrefAdapter());
      if (getKey() != null) {
         App.AppCompanion app = App.companion;
         setTitle(app.getAppContext().getResources().getIdentifier(this.getKey(), "string", app.getAppContext().getPackageName()));
      }
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      Intrinsics.checkNotNullParameter(holder, "holder");
      super.onBindViewHolder(holder);
      Companion descriptions = companion;
      String key = this.getKey();
      Intrinsics.checkNotNullExpressionValue(key, "key");
      descriptions.setAccessibilityDescriptions(key, holder);
   }

   /**
    * Greyed out and inactive while settings are not editable.
    */
   @Override
   public boolean isEnabled() {
      return super.isEnabled() && DeviceSettingsStore.INSTANCE.isEnabled();
   }

}
