/*
 * Main settings screen that hosts the settings fragment, records ringtones chosen in the system
 * picker and keeps the store's editable flag in line with the managed state. The observer bound in
 * the constructor is started in onCreate, and each change it reports calls onResume, which runs
 * checkEditableSettings again. That method sets DeviceSettingsStore's enabled flag from
 * SlnkPreferenceContext.isManaged and shows a read-only Snackbar when editing is off.
 * onActivityResult turns a picker result into a store write, and the options menu opens the About
 * screen.
 */
package com.welviro.slnkdevicesettings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cisco.customsettings.R;
import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.SlnkPreferenceContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.restrictions.BasePreferencesActivity;

import app.devicesettings.DeviceSettingsFragment;
import app.devicesettings.DeviceSettingsStore;
import devicesettings.SettingsObserver;

public class DeviceSettingsPreferenceActivity extends BasePreferencesActivity {
   public static final DeviceSettingsPreferenceActivity.PreferenceActivityCompanion companion = new DeviceSettingsPreferenceActivity.PreferenceActivityCompanion();
   private final SettingsObserver.Binding settingsObserver;

   public DeviceSettingsPreferenceActivity() {
      // Re-evaluate the editable state whenever the observed settings change
      this.settingsObserver = SettingsObserver.companion.bind(this, new Function1<DeviceSettingsPreferenceActivity, Unit>() {
         @Override
         public Unit invoke(DeviceSettingsPreferenceActivity it) {
            // Calling onResume directly, outside the lifecycle, re-runs checkEditableSettings, so
            // a settings change made while the screen is showing updates the read-only state and
            // can show the Snackbar again.
            DeviceSettingsPreferenceActivity.this.onResume();
            return Unit.INSTANCE;
         }
      });
   }

   @SuppressLint({"WrongConstant"})
   private final void checkEditableSettings() {
      // The enabled flag is store-wide and is rewritten on every resume, so the current managed
      // state replaces any earlier value.
      DeviceSettingsStore.INSTANCE.setEnabled(SlnkPreferenceContext.getInstance(this).isManaged());
      App.companion.logDebug("DeviceSettingsPreferenceActivity", "UI_EDITABLE : " + DeviceSettingsStore.INSTANCE.isEnabled());
      if (!DeviceSettingsStore.INSTANCE.isEnabled()) {
         Snackbar snackbar = Snackbar.make(this.findViewById(R.id.device_settings_activity), this.getResources().getString(R.string.read_only_settings), Snackbar.LENGTH_LONG);
         snackbar.show();
      }

   }

   @Override
   public int getContentLayoutId() {
      return R.id.pref_settings;
   }

   @Override
   public boolean usesNavigationUp() {
      return false;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Uri ringtoneUri;
      if (data != null) {
         // A missing intent or extra leaves ringtoneUri null, and then nothing is stored, as
         // happens when the picker returns no data.
         ringtoneUri = (Uri)data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
      } else {
         ringtoneUri = null;
      }

      if (ringtoneUri != null) {
         DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;
         // The request code is the ringtone type that was picked
         String key;
         // Any other code falls back to the default ringtone key.
         if (requestCode != RingtoneManager.TYPE_NOTIFICATION) {
            if (requestCode != RingtoneManager.TYPE_ALARM) {
               key = this.getString(R.string.key_default_ringtone);
            } else {
               key = this.getString(R.string.key_default_alarm_sound);
            }
         } else {
            key = this.getString(R.string.key_default_notification_sound);
         }

         String uriString = ringtoneUri.toString();
         String ringtoneTitle;
         // Media store URIs are stored as the ringtone's display title, and any other URI, such as
         // a file URI, is stored as its full string.
         if (uriString.startsWith("content://media/")) {
            App.AppCompanion app = App.companion;
            ringtoneTitle = RingtoneManager.getRingtone(app.getAppContext(), ringtoneUri).getTitle(app.getAppContext());
         } else {
            ringtoneTitle = ringtoneUri.toString();
         }

         store.putStringSetting(key, ringtoneTitle);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_main);
      // Adds the fragment only on a fresh start; after recreation the restored fragment is kept,
      // so it is never added twice.
      if (savedInstanceState == null) {
         this.replaceFragment(new DeviceSettingsFragment(), Boolean.FALSE);
      }

      // The runtime permission is requested only below API 33, and only if it has not been granted
      // yet.
      if (Build.VERSION.SDK_INT < 33 && this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 20130);
      }

      this.settingsObserver.start();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.menu_main, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.menu_about) {
         Intent intent = new Intent(this, About.class);
         this.startActivity(intent);
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.checkEditableSettings();
   }

   public static final class PreferenceActivityCompanion {
      private PreferenceActivityCompanion() {
      }
   }
}
