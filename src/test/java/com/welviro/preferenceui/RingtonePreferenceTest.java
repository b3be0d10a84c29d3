package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.restrictions.PreferencesHostActivity;

@RunWith(RobolectricTestRunner.class)
public class RingtonePreferenceTest {
    /**
     * This is the provider row's uri column joined with its _id: ".../audio/media" + "/" + 12.
     */
    private static final String CHIME = "content://media/internal/audio/media/12";

    /** The media store of the device: one internal sound. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
            // Only paths on the internal volume get the row. Any other query gets an empty cursor,
            // so exactly one sound exists.
            if (uri.getPathSegments().contains("internal")) {
                cursor.addRow(new Object[]{12, "Chime", "content://media/internal/audio/media", "chime"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private PreferencesHostActivity activity;
    private SlnkPreferenceContext prefs;

    @Before
    public void setUp() throws Exception {
        // The fake is registered under the "media" authority before anything resolves a media URI.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The ringtone manager is process-wide, so it is reset to drop a list loaded in an earlier
        // test.
        SlnkRingtoneManager.getInstance(RuntimeEnvironment.getApplication()).resetInstance();
        activity = PreferencesHostActivity.start();
        prefs = SlnkPreferenceContext.getInstance(activity);
        SlnkRingtoneManager manager = activity.getRingtoneHelper();
        // This waits for the manager to load the sound, polling up to 100 × 20 ms = 2 s. After
        // that the test goes on regardless.
        for (int i = 0; i < 100 && manager.getRingtoneCount() == 0; i++) {
            Thread.sleep(20);
        }
    }

    private SlnkRingtonePreference notificationSound() {
        return activity.show(new SlnkRingtonePreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "notification_sound")
                .addAttribute(android.R.attr.title, "Notification sound")
                .addAttribute(R.attr.ringtoneType, "notification").build()));
    }

    @Test
    public void thePickerOfItsTypeReturnsASoundWhoseUriIsStoredAndTitleShown() {
        SlnkRingtonePreference preference = notificationSound();
        // The click starts the system ringtone picker for a result, asking for the preference's
        // ringtoneType.
        preference.performClick();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                request.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        // This answers as the picker would. The idle then runs the main-thread work that stores
        // the URI and sets the summary.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(CHIME)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CHIME, prefs.readString("notification_sound"));
        assertEquals("Chime", preference.getSummary());
    }

    @Test
    public void aStoredTitleIsReplacedByItsUri() {
        // A value stored as a title is matched to its sound and rewritten as that sound's URI once
        // the preference is shown.
        prefs.putString("notification_sound", "Chime");
        SlnkRingtonePreference preference = notificationSound();

        assertEquals("Chime", preference.getSummary());
        assertEquals(CHIME, prefs.readString("notification_sound"));
    }
}
