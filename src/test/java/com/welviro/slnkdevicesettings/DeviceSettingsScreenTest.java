package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.customsettings.R;
import com.welviro.preferenceui.SlnkPreferenceContextTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.devicesettings.DeviceSettingsFragment;
import app.devicesettings.DeviceSettingsStore;
import app.restrictions.ApnPrefs;
import app.restrictions.RestrictionsFragment;

/** The launcher's main screen, started from the manifest with the settings service running. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;
    /**
     * DEVICE_PROPERTIES must be set. new File(null) throws, so without it every test in this class
     * fails while it is being built.
     */
    private final File deviceProperties = new File(System.getenv("DEVICE_PROPERTIES"));
    private DeviceSettingsPreferenceActivity activity;

    @Before
    public void setUp() throws Exception {
        ProcessState.resetFor(app);
        SlnkPreferenceContextTest.freshInstance();
        // The service runs before the screen opens, so values written from the screen reach the
        // system settings.
        startService();
    }

    @After
    public void tearDown() {
        // This deletes ro.device_owner so one test's read-only device does not carry into the next
        // test.
        deviceProperties.delete();
    }

    private void start() {
        activity = Robolectric.buildActivity(DeviceSettingsPreferenceActivity.class).setup().get();
        idle();
    }

    private DeviceSettingsFragment fragment() {
        return (DeviceSettingsFragment) current();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.pref_settings);
    }

    private <T extends Preference> T preference(String key) {
        return fragment().findPreference(key);
    }

    private AlertDialog open(String key) {
        preference(key).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static View row(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // Every call builds a new row view, so read a row again after a click instead of keeping
        // an old one.
        return list.getAdapter().getView(position, null, list);
    }

    private TextView rowTitle(String title) {
        RecyclerView list = fragment().getListView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This binds every position, not only the attached children, so a row is found
            // wherever it sits in the list.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            TextView view = holder.itemView.findViewById(android.R.id.title);
            if (title.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private boolean readOnlyNoticeShows() {
        return find(activity.findViewById(R.id.device_settings_activity), activity.getString(R.string.read_only_settings));
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Matching text counts only while the view is shown. A hidden notice returns false.
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theLauncherListsEverySettingWithItsStoredValueAndWritesChangesThatTheServiceApplies() {
        // These are stored before the screen opens, so the summaries must come from the store.
        store.putStringSetting("timeformat", "24 Hours");
        store.putStringSetting("device_name", "Lobby phone");
        start();

        assertTrue(store.isEnabled());
        assertEquals("Device Settings", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        RestrictionEntry[] settings = ((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .getManifestRestrictions(app.getPackageName()).get(0).getRestrictions();
        for (RestrictionEntry setting : settings) {
            // Every manifest setting except bundles and the *_qs_tile keys has a row with the same
            // key. The tile switches live in the tiles dialog.
            if (setting.getType() != RestrictionEntry.TYPE_BUNDLE && !setting.getKey().endsWith("_qs_tile")) {
                assertNotNull(setting.getKey(), preference(setting.getKey()));
            }
        }
        SwitchPreference wifi = preference("allow_wifi_toggle");
        ListPreference timeFormat = preference("timeformat");
        EditTextPreference name = preference("device_name");
        assertTrue(wifi.isChecked());
        assertEquals("24 Hours", timeFormat.getSummary().toString());
        assertEquals("Lobby phone", name.getSummary().toString());
        // Nothing is stored for default_ringtone here, so this summary is its default.
        assertEquals("Flutey Phone", preference("default_ringtone").getSummary().toString());

        wifi.performClick();
        timeFormat.setValue("12 Hours");
        idle();

        assertFalse(store.getBooleanSetting("allow_wifi_toggle"));
        // The stored allow flag is written to the system inverted: allow false becomes
        // disallow_wifi_toggle 1.
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "disallow_wifi_toggle", 0));
        // "12 Hours" is written to the system as "12".
        assertEquals("12", Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24));
    }

    @Test
    public void onADeviceOwnedPhoneTheRowsAreGreyedAndTheReadOnlyNoticeShowsWhenUiEditableChanges() throws Exception {
        // With this property the store is disabled, so rows are greyed and clicks do not change
        // it.
        Files.writeString(deviceProperties.toPath(), "ro.device_owner=true\n");
        start();

        assertFalse(store.isEnabled());
        assertFalse(rowTitle("Wi-Fi toggle").isEnabled());
        SwitchPreference wifi = preference("allow_wifi_toggle");
        wifi.performClick();
        // Clicking a greyed row leaves the stored value as it was.
        assertTrue(store.getBooleanSetting("allow_wifi_toggle"));

        // The notices of the start are gone: Material keeps a queued one only while it is referenced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(readOnlyNoticeShows());
        // The store is enabled first so the read-only state comes from uiEditable. Setting it
        // false disables the store again and shows the notice.
        store.setEnabled(true);
        store.putBooleanSetting("uiEditable", false);
        idle();

        assertFalse(store.isEnabled());
        assertTrue(readOnlyNoticeShows());
    }

    @Test
    public void eachTapInTheTilesDialogStoresTheFlippedTileAtOnce() {
        store.putBooleanSetting("allow_cast_qs_tile", false);
        start();

        AlertDialog dialog = open("quick_settings_tiles");
        assertEquals(17, dialog.getListView().getAdapter().getCount());
        // Row 0 is Wi-Fi and row 8 is Cast out of 17 rows.
        CheckedTextView wifi = row(dialog, 0).findViewById(R.id.checkedTextView);
        CheckedTextView cast = row(dialog, 8).findViewById(R.id.checkedTextView);
        assertEquals("Wi-Fi", wifi.getText().toString());
        assertTrue(wifi.isChecked());
        assertEquals("Cast", cast.getText().toString());
        assertFalse(cast.isChecked());

        // Every tap is stored right away, with no OK button. The sounds dialog waits for OK
        // instead.
        cast.performClick();
        assertTrue(store.getBooleanSetting("allow_cast_qs_tile"));
        wifi.performClick();
        assertFalse(store.getBooleanSetting("allow_wifi_qs_tile"));
    }

    private Uri sound(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("is_ringtone", 1);
        Uri uri = app.getContentResolver().insert(Uri.parse("content://media/internal/audio/media"), values);
        // ShadowMediaPlayer plays only data sources that have media info added.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo());
        return uri;
    }

    @Test
    public void theSoundsDialogPreviewsOneSoundAtATimeAndOkStoresTheEnabledList() {
        Robolectric.setupContentProvider(SoundSettingsTest.MediaProvider.class, "media");
        sound("Flutey Phone");
        Uri andromeda = sound("Andromeda");
        store.putStringSetting("enabled_ringtones", "Flutey Phone,Andromeda");
        start();

        AlertDialog dialog = open("enabled_ringtones");
        assertTrue(((CheckedTextView) row(dialog, 1).findViewById(R.id.checkedTextView)).isChecked());
        assertFalse(((CheckedTextView) row(dialog, 2).findViewById(R.id.checkedTextView)).isChecked());
        row(dialog, 0).findViewById(R.id.playPause).performClick();
        assertEquals("Flutey Phone pause", row(dialog, 0).findViewById(R.id.playPause).getContentDescription());
        // Starting a second preview stops the first. The content descriptions read "<title> play"
        // or "<title> pause".
        row(dialog, 1).findViewById(R.id.playPause).performClick();
        assertEquals("Flutey Phone play", row(dialog, 0).findViewById(R.id.playPause).getContentDescription());
        assertEquals("Andromeda pause", row(dialog, 1).findViewById(R.id.playPause).getContentDescription());
        // This checks row 2 and unchecks row 0. The stored list follows row order, giving
        // "Andromeda,Aquila" after OK.
        row(dialog, 2).findViewById(R.id.checkedTextView).performClick();
        row(dialog, 0).findViewById(R.id.checkedTextView).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Andromeda,Aquila", store.getStringSetting("enabled_ringtones"));

        preference("default_notification_sound").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, andromeda));
        // The picked URI is stored as its sound title, not as the URI.
        assertEquals("Andromeda", store.getStringSetting("default_notification_sound"));
    }

    @Test
    public void theApnListOpensItsRestrictionScreenAndAboutOpensFromTheMenu() {
        start();

        preference("cellular_apns").performClick();
        idle();
        // The APN row opens the restrictions screen, and the title changes with it.
        assertTrue(current() instanceof RestrictionsFragment);
        assertEquals("Cellular APNs", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        ((androidx.preference.PreferenceFragmentCompat) current()).findPreference("cellular_apns").performClick();
        idle();
        assertTrue(current() instanceof ApnPrefs);

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
