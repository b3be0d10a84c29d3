package app.galrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cisco.customsettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RestrictedKeysManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ProviderPreferences settings = new ProviderPreferences(context);

    @Test
    public void appStartPinsLocationTimeZoneOffOnATelephonyDevice() {
        String locationTimezone = context.getString(R.string.key_location_timezone);
        // The pinning below applies to a device with the telephony feature.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        settings.setBoolean(locationTimezone, true);

        // App start resets the value that was already stored to false.
        context.onCreate();
        assertFalse(settings.getBoolean(locationTimezone));

        settings.setBoolean(locationTimezone, true);
        // A later write is also undone once the main looper has run the change listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean(locationTimezone));
    }

    /** The definition DeviceSettingsStore.getSettingDefaults builds on a two-button device. */
    @Test
    public void resetsOnlyTheRestrictedValues() {
        String navigation = context.getString(R.string.key_system_navigation);
        String twoButton = context.getString(R.string.key_two_button_navigation);
        String threeButton = context.getString(R.string.key_three_button_navigation);
        HashMap<String, RestrictedKeysManager.RestrictedKeyDefinition> definitions = new HashMap<>();
        // Only the listed value, twoButton, is restricted. It is replaced by the value that
        // follows it.
        definitions.put(navigation, new RestrictedKeysManager.RestrictedKeyDefinition("string", true,
                new Object[]{twoButton}, context.getString(R.string.key_user_controlled)));
        new RestrictedKeysManager().restrictValueChanges(context, definitions);

        settings.setString(navigation, threeButton);
        shadowOf(Looper.getMainLooper()).idle();
        // A value outside the restricted list is kept.
        assertEquals(threeButton, settings.getString(navigation));

        settings.setString(navigation, twoButton);
        shadowOf(Looper.getMainLooper()).idle();
        // The restricted value is replaced with the user-controlled value.
        assertEquals("User controlled", settings.getString(navigation));
    }
}
