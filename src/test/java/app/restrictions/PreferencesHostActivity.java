package app.restrictions;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import com.cisco.customsettings.R;
import com.welviro.preferenceui.SlnkPreferenceContextTest;

import org.robolectric.Robolectric;

/**
 * Test host: a preference screen activity showing one PreferencesFragment, as the app's screens do.
 */
public class PreferencesHostActivity extends BasePreferencesActivity {
    /** Starts the screen over a fresh preference context. */
    public static PreferencesHostActivity start() throws Exception {
        // The preference context is reset first, so one test's values do not carry over into
        // another.
        SlnkPreferenceContextTest.freshInstance();
        return Robolectric.buildActivity(PreferencesHostActivity.class).setup().get();
    }

    @Override
    public int getContentLayoutId() {
        // This returns the id of the container the fragments are placed in. It is not a layout
        // resource.
        return R.id.pref_settings;
    }

    @Override
    protected boolean usesNavigationUp() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Passing false keeps the host screen off the back stack, so going back from it leaves the
        // activity.
        replaceFragment(new HostFragment(), false);
        // Running the transaction now lets getFragment find the screen as soon as start returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    public HostFragment getFragment() {
        return (HostFragment) getSupportFragmentManager().findFragmentById(R.id.pref_settings);
    }

    /** Adds a preference to the screen, which attaches it as the screen's own preferences are. */
    public <T extends Preference> T show(T preference) {
        getFragment().getPreferenceScreen().addPreference(preference);
        getSupportFragmentManager().executePendingTransactions();
        return preference;
    }

    /** Clicks a dialog preference and returns the dialog that the screen opens for it. */
    public AlertDialog openDialog(Preference preference) {
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The androidx preference fragment adds its preference dialogs under this tag.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    public static class HostFragment extends PreferencesFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The screen starts empty. Tests add their preferences through show.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        }

        @Override
        public void onPreferenceValueChanged(String key, Object value) {
        }
    }
}
