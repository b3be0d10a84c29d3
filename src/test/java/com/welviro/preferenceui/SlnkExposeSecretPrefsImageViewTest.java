package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cisco.customsettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.restrictions.PreferencesHostActivity;

@RunWith(RobolectricTestRunner.class)
public class SlnkExposeSecretPrefsImageViewTest {

    @Test
    public void holdingTheImageCountsDownAndThenOffersToExposeTheSecretSettings() throws Exception {
        PreferencesHostActivity activity = PreferencesHostActivity.start();
        SlnkPreferenceContext prefs = SlnkPreferenceContext.getInstance(activity);
        // secretMenuId names the menu item the image belongs to.
        SlnkExposeSecretPrefsImageView image = new SlnkExposeSecretPrefsImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.secretMenuId, "@id/pref_settings").build());

        long now = SystemClock.uptimeMillis();
        // Only the press is sent here. The finger stays down until the snackbar appears, and the
        // release comes after.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TextView snackbar = null;
        // This waits up to 15 s of real time, idling the main looper every 50 ms so the
        // countdown's posted steps run.
        for (long end = System.currentTimeMillis() + 15000; snackbar == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            snackbar = activity.findViewById(R.id.snackbar_text);
        }
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        // The last countdown toast shows 1 second remaining.
        assertEquals(activity.getString(R.string.secret_settings_remaining_seconds, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.secret_settings_discovered), snackbar.getText().toString());
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.secret_settings_enable_action), action.getText().toString());

        // The action sets the first-boot flag, which exposes the secret settings. Idling 1 s lets
        // the confirming snackbar replace the first one.
        action.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(prefs.isFirstBoot());
        snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.secret_settings_enabled), snackbar.getText().toString());
    }
}
