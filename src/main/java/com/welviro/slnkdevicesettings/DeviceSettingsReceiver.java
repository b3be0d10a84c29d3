/*
 * Reacts to boot, package-replaced and time zone broadcasts. Boot and package-replaced actions
 * leave the switch and reach a shared step that starts DeviceSettingsService unless it reports
 * itself active. A full BOOT_COMPLETED also reapplies every configured sound. A time zone change
 * copies the new zone into the store under key_timezone, but only when it differs from the stored
 * one. Any other action returns at once.
 */
package com.welviro.slnkdevicesettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cisco.customsettings.R;

import java.util.Objects;

import app.devicesettings.DeviceSettingsStore;

public final class DeviceSettingsReceiver extends BroadcastReceiver {
   public static final DeviceSettingsReceiver.ReceiverCompanion companion = new DeviceSettingsReceiver.ReceiverCompanion();
   private static final String TAG;

   static {
      TAG = "DeviceSettingsReceiver";
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = null;
      App.companion.logDebug(TAG, "onReceive: " + (intent != null ? intent.getAction() : null));
      if (intent != null) {
         action = intent.getAction();
      }

      // A null intent or action skips all handling, though the debug line above is still written.
      if (action != null) {
         switch (action) {
         case "android.intent.action.BOOT_COMPLETED":
            break;
         case "android.intent.action.MY_PACKAGE_REPLACED":
            break;
         case "android.intent.action.LOCKED_BOOT_COMPLETED":
            break;
         case "android.intent.action.TIMEZONE_CHANGED": {
            App.AppCompanion app = App.companion;
            String tag = TAG;
            app.logDebug(tag, "Timezone has changed");
            String newTimeZone = intent.getStringExtra("time-zone");
            app.logInfo(tag, "Timezone changed to: " + newTimeZone);
            String keyTimezone = app.getAppContext().getResources().getString(R.string.key_timezone);
            DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;
            // Example: stored "Europe/Berlin" with extra "UTC" stores "UTC", while equal values
            // only log. A null extra that differs from the stored value writes nothing.
            if (!Objects.equals(store.getStringSetting(keyTimezone), newTimeZone)) {
               app.logDebug(tag, "Updating timezone for SlnkContentProvider");
               if (newTimeZone == null) {
                  return;
               }

               store.putStringSetting(keyTimezone, newTimeZone);
               return;
            }

            app.logDebug(tag, "SlnkContentProvider already contained new timezone");
            return;
         }
         default:
            return;
         }

         // Reached only from the three boot and package cases, which break instead of returning.
         App.AppCompanion app = App.companion;
         String tag = TAG;
         app.logDebug(tag, "(Re)starting service...");
         DeviceSettingsService.Companion serviceCompanion = DeviceSettingsService.Companion;
         // The service is started only when isActive reports false and a context exists.
         if (!serviceCompanion.isActive() && context != null) {
            context.startService(new Intent(context, DeviceSettingsService.class));
         }

         // After a full boot the configured sounds are applied again
         if (Objects.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            // initializeSounds runs before the six handlers, and LOCKED_BOOT_COMPLETED and
            // MY_PACKAGE_REPLACED skip all of them.
            serviceCompanion.initializeSounds();
            serviceCompanion.handleChangedRingtone();
            serviceCompanion.handleChangedCustomRingtone();
            serviceCompanion.handleChangedAlarmSound();
            serviceCompanion.handleChangedCustomAlarmSound();
            serviceCompanion.handleChangedNotificationSound();
            serviceCompanion.handleChangedCustomNotificationSound();
         }
      }

   }

   public static final class ReceiverCompanion {
      private ReceiverCompanion() {
      }
   }
}
