package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import app.devicesettings.DeviceSettingsStore;

/**
 * Sounds: the enabled lists and the default and custom sounds of the store set the system's
 * default sounds, and a default changed in the system comes back into the store.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {
    private static final String INTERNAL = "content://media/internal/audio/media/";

    /** The device's media store: its sounds, with their kinds, in the columns RingtoneManager reads. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String volume : new String[]{"internal", "external"}) {
                db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT,"
                        + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            }
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // title_key is the lowercased title, for example "Flutey Phone" becomes "flutey
            // phone". An insert without a title throws here.
            values.put("title_key", values.getAsString("title").toLowerCase());
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = uri.getLastPathSegment();
            // Only a numeric last segment selects a single row; the collection URI ends in "media"
            // and queries the whole table.
            if (id.matches("\\d+")) {
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[]{id});
            }
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the same type.
            return "audio/ogg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows are never removed; the call reports 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Rows are never changed; the call reports 0 rows.
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;
    private Uri flutey;
    private Uri andromeda;
    private Uri aquila;

    /** A device whose user storage is unlocked, with three ringtones, Andromeda the one in use. */
    @Before
    public void device() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        flutey = sound("internal", "Flutey Phone");
        andromeda = sound("internal", "Andromeda");
        aquila = sound("internal", "Aquila");
        // Marks user 0's credential storage as available. The last test starts with it "false" to
        // show the wait.
        ShadowSystemProperties.override("sys.user.0.ce_available", "true");
        // Andromeda is the sound in use before the service starts.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, andromeda);
    }

    /** A ringtone in the media store, which the media player can open. */
    private Uri sound(String volume, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("is_ringtone", 1);
        Uri uri = app.getContentResolver().insert(Uri.parse("content://media/" + volume + "/audio/media"), values);
        // Without this entry the shadow media player cannot open the URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo());
        return uri;
    }

    private void put(int key, String value) {
        store.putStringSetting(app.getString(key), value);
        idle();
    }

    private String stored(int key) {
        return store.getStringSetting(app.getString(key));
    }

    private Uri systemRingtone() {
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void theStoredDefaultSoundBecomesTheSystemSound() {
        startService();

        // The enabled list is copied as given into the Secure enabled_ringtones.
        put(R.string.key_enabled_ringtones, "Flutey Phone,Aquila");
        // The stored default is a title, and the system gets the matching media URI.
        put(R.string.key_default_ringtone, "Aquila");

        assertEquals("Flutey Phone,Aquila", Settings.Secure.getString(app.getContentResolver(), "enabled_ringtones"));
        assertEquals(aquila, systemRingtone());
    }

    @Test
    public void aDefaultNoLongerEnabledFallsBackToTheSystemDefault() {
        startService();
        put(R.string.key_default_ringtone, "Aquila");

        // Aquila is no longer in the list, so the stored default falls back to "Flutey Phone" and
        // the system ringtone follows it.
        put(R.string.key_enabled_ringtones, "Flutey Phone,Andromeda");

        assertEquals("Flutey Phone", stored(R.string.key_default_ringtone));
        assertEquals(flutey, systemRingtone());
    }

    @Test
    public void theCustomSoundIsUsedWhileCustomIsTheDefault() {
        Uri mine = sound("external", "My Tune");
        startService();

        // Storing a custom URI changes nothing until the default is the custom entry.
        put(R.string.key_custom_ringtone, mine.toString());
        assertEquals(andromeda, systemRingtone());
        put(R.string.key_default_ringtone, app.getString(R.string.custom));

        assertEquals(mine, systemRingtone());
    }

    /** Robolectric's settings do not notify observers; the test sends the notice the system sends. */
    @Test
    public void aDefaultChangedInTheSystemComesBackIntoTheStore() {
        Uri mine = sound("external", "My Tune");
        startService();

        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, aquila);
        app.getContentResolver().notifyChange(Settings.System.DEFAULT_RINGTONE_URI, null);
        idle();
        assertEquals("Aquila", stored(R.string.key_default_ringtone));

        // A sound outside the device's own sounds is kept by its address.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, mine);
        app.getContentResolver().notifyChange(Settings.System.DEFAULT_RINGTONE_URI, null);
        idle();
        assertEquals(mine.toString(), stored(R.string.key_default_ringtone));
        assertEquals(mine, systemRingtone());
    }

    @Test
    public void deviceDefaultsResetEachSoundSetting() {
        int[] keys = {R.string.key_enabled_ringtones, R.string.key_default_ringtone,
                R.string.key_enabled_notification_sounds, R.string.key_default_notification_sound,
                R.string.key_enabled_alarm_sounds, R.string.key_default_alarm_sound};
        for (int key : keys) {
            store.putStringSetting(app.getString(key), "Aquila");
        }

        // Each list is reset to its resource array joined with commas, and each default is reset
        // to its fixed title.
        store.applyDeviceDefaults();

        assertEquals(String.join(",", app.getResources().getStringArray(R.array.ringtones)),
                stored(R.string.key_enabled_ringtones));
        assertEquals("Flutey Phone", stored(R.string.key_default_ringtone));
        assertEquals(String.join(",", app.getResources().getStringArray(R.array.notification_sounds)),
                stored(R.string.key_enabled_notification_sounds));
        assertEquals("Pixie Dust", stored(R.string.key_default_notification_sound));
        assertEquals(String.join(",", app.getResources().getStringArray(R.array.alarm_sounds)),
                stored(R.string.key_enabled_alarm_sounds));
        assertEquals("Cesium", stored(R.string.key_default_alarm_sound));
    }

    @Test
    public void soundsWaitForUserStorageThenKeepTheSoundInUse() {
        // While user storage is locked at start, the stored default is "Flutey Phone", not the
        // Andromeda in use.
        ShadowSystemProperties.override("sys.user.0.ce_available", "false");
        startService();
        assertEquals("Flutey Phone", stored(R.string.key_default_ringtone));

        ShadowSystemProperties.override("sys.user.0.ce_available", "true");
        // Once storage is available, boot completion makes the store take the sound in use, and
        // the system keeps it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals("Andromeda", stored(R.string.key_default_ringtone));
        assertEquals(andromeda, systemRingtone());
    }
}
