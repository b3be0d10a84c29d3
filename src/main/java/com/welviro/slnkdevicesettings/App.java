/*
 * Application entry point that publishes itself in static fields, starts the device settings
 * service and, in the main process only, sets up restricted key handling. The constructor stores
 * the instance before onCreate runs, so the static context accessors and the companion's
 * getAppContext work from then on. onCreate logs the build, starts DeviceSettingsService, and then
 * calls initialize only in the main process. onTerminate calls release, which unregisters the
 * manager's observer. The static log helpers all forward to the companion.
 */
package com.welviro.slnkdevicesettings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.TimeZone;

import devicesettings.AppComponent;
import devicesettings.BuildInfo;
import app.devicesettings.DeviceSettingsStore;
import app.galrevan.RestrictedKeysManager;

public final class App extends Application {
   /**
    * Single holder of the static accessors; its getters and setters read and write App's own
    * statics, so both paths see the same values.
    */
   public static final App.AppCompanion companion = new App.AppCompanion();
   private static final String TAG;
   public static Application application;
   public static AppComponent component;
   /**
    * The application for Kotlin callers, which read these statics as App.context and App.appContext.
    */
   public static Context context;
   public static Context appContext;
   private RestrictedKeysManager restrictedKeysManager;

   static {
      TAG = "App";
   }

   /**
    * Runs before onCreate; from here on App.context, App.appContext and companion.getApplication
    * all return this instance.
    */
   public App() {
      companion.setApplication(this);
      context = appContext = this;
   }

   public static Context getAppContext() {
      return companion.getAppContext();
   }

   public static void logDebug(String tag, String msg) {
      companion.logDebug(tag, msg);
   }

   public static void logInfo(String tag, String msg) {
      companion.logInfo(tag, msg);
   }

   public static void logWarning(String tag, String msg) {
      companion.logWarning(tag, msg);
   }

   public static void logError(String tag, String msg) {
      companion.logError(tag, msg);
   }

   /**
    * This overload, logErrorWithThrowable and logException all do the same thing: they write one
    * ERROR-level entry that includes the throwable.
    */
   public static void logError(String tag, String msg, Throwable t) {
      companion.logErrorWithThrowable(tag, msg, t);
   }

   public static void logErrorWithThrowable(String tag, String msg, Throwable t) {
      companion.logErrorWithThrowable(tag, msg, t);
   }

   public static void logException(String tag, String msg, Throwable t) {
      companion.logErrorWithThrowable(tag, msg, t);
   }

   /**
    * Passes the manager this application and the store's setting defaults, and keeps it in a field
    * so release can unregister its observer later.
    */
   private final void initialize() {
      this.restrictedKeysManager = new RestrictedKeysManager();
      RestrictedKeysManager manager = this.restrictedKeysManager;
      if (manager != null) {
         manager.restrictValueChanges(this, DeviceSettingsStore.INSTANCE.getSettingDefaults());
      }

   }

   private final void release() {
      RestrictedKeysManager manager = this.restrictedKeysManager;
      if (manager != null) {
         manager.unregisterObserver();
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Formats the build time in GMT, so the logged value does not depend on the device's time
      // zone setting.
      SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      Log.i(TAG, "Build version: " + "25.0.88585-oem" + ", built on: " + format.format(BuildInfo.BUILD_TIME) + " GMT");
      // The service is started before the process check, so secondary processes start it too.
      this.startService(new Intent(this.getApplicationContext(), DeviceSettingsService.class));
      String processName = DeviceSettingsStore.INSTANCE.getCurrentProcessName();
      // Only the main application process sets up the restricted key handling
      if (!Objects.equals(processName, "com.cisco.customsettings")) {
         Log.d(TAG, "onCreate: Not initializing data for process: " + processName);
      } else {
         this.initialize();
      }
   }

   @Override
   public void onTerminate() {
      super.onTerminate();
      this.release();
   }

   public static final class AppCompanion {
      private AppCompanion() {
      }

      public final Application getApplication() {
         return App.application;
      }

      public final void setApplication(Application application) {
         App.application = application;
      }

      /**
       * Goes through the stored Application, so it throws a NullPointerException if called before
       * the App constructor has run.
       */
      public final Context getAppContext() {
         return this.getApplication().getApplicationContext();
      }

      public final AppComponent getComponent() {
         return App.component;
      }

      public final void setComponent(AppComponent component) {
         App.component = component;
      }

      public final String getTag() {
         return App.TAG;
      }

      /**
       * Each log helper writes only if the tag is loggable at its level.
       */
      public final void logDebug(String tag, String msg) {
         if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
         }

      }

      public final void logInfo(String tag, String msg) {
         if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, msg);
         }

      }

      public final void logWarning(String tag, String msg) {
         if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, msg);
         }

      }

      public final void logError(String tag, String msg) {
         if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg);
         }

      }

      public final void logErrorWithThrowable(String tag, String msg, Throwable t) {
         if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, msg, t);
         }

      }
   }
}
