/*
 * Schedules and cancels an exact wake-up alarm whose broadcast comes back to this receiver, which
 * then asks DeviceSettingsService to start its restart-phone step. scheduleAlarm and cancelAlarm
 * both use request code 0 and an intent for this class, so the system treats them as the same
 * PendingIntent. The last scheduled PendingIntent is cached in a static field that both sets of
 * accessors share.
 */
package com.welviro.slnkdevicesettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.Unit;

public final class RebootAlarm extends BroadcastReceiver {
   public static final AlarmScheduler companion = new AlarmScheduler();
   private static PendingIntent pendingIntent;

   public static final PendingIntent getPendingIntent() {
      return pendingIntent;
   }

   public static final void setPendingIntent(PendingIntent intent) {
      pendingIntent = intent;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      DeviceSettingsService.Companion.startRestartPhoneService();
   }

   public static final class AlarmScheduler {
      private AlarmScheduler() {
      }

      public final PendingIntent getPendingIntent() {
         return RebootAlarm.getPendingIntent();
      }

      public final void setPendingIntent(PendingIntent intent) {
         RebootAlarm.setPendingIntent(intent);
      }

      /**
       * triggerAtMillis is wall-clock time in epoch milliseconds, as RTC_WAKEUP uses. Returns Unit
       * on success and null when no AlarmManager is available. Scheduling again reuses the same
       * PendingIntent, so AlarmManager replaces the earlier alarm instead of adding a second one.
       */
      public final Unit scheduleAlarm(long triggerAtMillis) {
         Unit result = null;
         AlarmManager alarmManager = (AlarmManager) App.companion.getAppContext().getSystemService(Context.ALARM_SERVICE);
         if (alarmManager != null) {
            App.AppCompanion app = App.companion;
            Intent intent = new Intent(app.getAppContext(), RebootAlarm.class);
            AlarmScheduler scheduler = RebootAlarm.companion;
            // Android 12 (31) and later require PendingIntent.FLAG_IMMUTABLE
            PendingIntent broadcast = Build.VERSION.SDK_INT >= 31 ? PendingIntent.getBroadcast(app.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getBroadcast(app.getAppContext(), 0, intent, 0);
            scheduler.setPendingIntent(broadcast);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, scheduler.getPendingIntent());
            result = Unit.INSTANCE;
         }

         return result;
      }

      public final Unit cancelAlarm() {
         // Returns null without calling AlarmManager if no alarm is scheduled. The field is not
         // persisted, so after a restart of the process the scheduled intent is looked up.
         PendingIntent intent = this.getPendingIntent();
         if (intent == null) {
            Context context = App.companion.getAppContext();
            // FLAG_NO_CREATE returns null rather than creating an intent, so a non-null result
            // means a matching PendingIntent still exists. For it to match, the intent and request
            // code must be the same as in scheduleAlarm.
            intent = PendingIntent.getBroadcast(context, 0, new Intent(context, RebootAlarm.class),
                    PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0));
         }
         Unit result = null;
         if (intent != null) {
            AlarmManager alarmManager = (AlarmManager) App.companion.getAppContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
               alarmManager.cancel(intent);
               result = Unit.INSTANCE;
            }
         }

         return result;
      }
   }
}
