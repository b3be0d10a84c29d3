package app.restrictions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cisco.customsettings.R;
import com.welviro.preferenceui.SlnkDialogPreference;
import com.welviro.preferenceui.SlnkPreferenceContext;
import com.welviro.preferenceui.SlnkSwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {
    private PreferencesHostActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = PreferencesHostActivity.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubScreenShowsUnderTheToolbarWithItsTitleAndGoesBackUp() {
        Fragment home = activity.getFragment();
        // Passing true adds the sub screen to the back stack, which lets the toolbar's up button
        // return to the home screen.
        activity.replaceFragment(ApnPrefs.factory.create("0", "cellular_apns", "cellular_apn_name", "APN",
                Collections.singletonList(new RestrictionEntry("cellular_apn_name", ""))), true);
        idle();

        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.pref_settings);
        // The sub screen's view is placed directly in the pref_settings container, under the
        // toolbar.
        assertSame(activity.findViewById(R.id.pref_settings), screen.requireView().getParent());
        assertEquals("APN", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up button is the toolbar's ImageButton child, so every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();

        assertSame(home, activity.getSupportFragmentManager().findFragmentById(R.id.pref_settings));
        // Going back pops the sub screen. It does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    /** Records what the dialog fragment hands to the preference. */
    public static class RecordingDialogPreference extends SlnkDialogPreference {
        final List<String> calls = new ArrayList<>();

        RecordingDialogPreference(Context context) {
            // The preference needs a key to be opened as a dialog, so one is set through the
            // attributes.
            super(context, Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "pin").build());
            // A platform layout gives the dialog a view to inflate, which triggers the view
            // callback.
            setDialogLayoutResource(android.R.layout.simple_list_item_1);
        }

        @Override public void onDialogViewCreated(View view) { calls.add("view"); }
        @Override public void onDialogCreated(Dialog dialog) { calls.add("created"); }
        @Override public void onDialogResult(boolean result) { calls.add("result"); }
        @Override public void onPositiveClick(DialogInterface dialog, int which) { calls.add("positive " + which); }
        @Override public void onNegativeClick(DialogInterface dialog, int which) { calls.add("negative " + which); }
        @Override public void onDialogDismissed(DialogInterface dialog) { calls.add("shown"); }

        @Override
        public AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
            return builder.setTitle("PIN");
        }
    }

    /**
     * Fails the test when the click opened no DialogPreferenceFragment.
     */
    private AlertDialog open(RecordingDialogPreference preference) {
        preference.performClick();
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogPreferenceFragment) {
                return (AlertDialog) ((DialogPreferenceFragment) fragment).getDialog();
            }
        }
        throw new AssertionError("no preference dialog");
    }

    @Test
    public void aDialogPreferenceGetsItsDialogAndTheButtonsAsItExpects() {
        RecordingDialogPreference preference = activity.show(new RecordingDialogPreference(activity));

        AlertDialog dialog = open(preference);
        assertTrue(dialog.isShowing());
        // A touch outside the dialog does not dismiss it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals("PIN", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The dialog view is reported first, then the dialog itself, then the dismiss callback.
        assertEquals(List.of("view", "created", "shown"), preference.calls);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("negative -1", "result"), preference.calls.subList(3, 5));

        open(preference).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(preference.calls.contains("positive -2"));
    }

    @Test
    public void leavingWithChangedValuesSavesThemBehindAWaitDialogAndTellsTheApp() throws Exception {
        List<Runnable> saves = new ArrayList<>();
        // The save tasks are held rather than run, so the wait dialog can be checked while the
        // save is still pending.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        SlnkSwitchPreference wifi = activity.show(new SlnkSwitchPreference(activity,
                "allow_wifi_toggle", "Wi-Fi toggle", false, true, 0, 0));
        // The switch starts false, so one click leaves a changed value pending in the screen.
        wifi.performClick();

        activity.onBackPressed();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertNotNull(wait.findViewById(R.id.waitMessage));
        // The activity stays open until the held save has run.
        assertFalse(activity.isFinishing());

        // Running the held tasks completes the save. Idling then delivers its result on the main
        // thread.
        saves.forEach(Runnable::run);
        idle();

        assertTrue(SlnkPreferenceContext.getInstance(activity).getBoolean("allow_wifi_toggle"));
        Intent saved = null;
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if ("com.welviro.intent.action.SAVE_TASK_UPDATED_DATA".equals(intent.getAction())) {
                saved = intent;
            }
        }
        // Only the changed keys are listed in the broadcast.
        assertArrayEquals(new String[] {"allow_wifi_toggle"}, saved.getStringArrayExtra("keys"));
        // The broadcast is limited to this app's own package.
        assertEquals(activity.getPackageName(), saved.getPackage());
        assertFalse(wait.isShowing());
        // After the save, no pending values are left and the screen finishes.
        assertTrue(activity.getValues().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aShownValueChangedOutsideTheScreenIsTakenUpOnTheMainThread() throws Exception {
        activity.show(new SlnkSwitchPreference(activity, "allow_wifi_toggle", "Wi-Fi toggle", false, true, 0, 0));
        assertEquals(false, activity.getValue("allow_wifi_toggle"));

        // The join only ensures the write is done. The screen takes it up through the main looper.
        Thread outside = new Thread(() -> SlnkPreferenceContext.getInstance(activity).putBoolean("allow_wifi_toggle", true));
        outside.start();
        outside.join();
        // Until the main looper runs, the shown value is unchanged.
        assertEquals(false, activity.getValue("allow_wifi_toggle"));
        idle();

        assertEquals(true, activity.getValue("allow_wifi_toggle"));
    }
}
