package app.galrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cisco.customsettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until App joins the build
public class RestrictedKeysManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ProviderPreferences settings = new ProviderPreferences(context);

    private void set(String key, String value) {
        settings.setString(key, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The definitions DeviceSettingsStore.getSettingDefaults builds. */
    @Test
    public void putsRestrictedKeysBackToTheirDefaults() {
        String navigation = context.getString(R.string.key_system_navigation);
        String locationTimezone = context.getString(R.string.key_location_timezone);
        HashMap<String, RestrictedKeysManager.RestrictedKeyDefinition> definitions = new HashMap<>();
        definitions.put(navigation, new RestrictedKeysManager.RestrictedKeyDefinition("string", true,
                new Object[]{context.getString(R.string.key_two_button_navigation)},
                context.getString(R.string.key_user_controlled)));
        definitions.put(locationTimezone, new RestrictedKeysManager.RestrictedKeyDefinition("boolean", false, null, false));
        settings.setBoolean(locationTimezone, true);

        new RestrictedKeysManager().restrictValueChanges(context, definitions);
        assertFalse(settings.getBoolean(locationTimezone));

        set(navigation, context.getString(R.string.key_three_button_navigation));
        assertEquals(context.getString(R.string.key_three_button_navigation), settings.getString(navigation));
        set(navigation, context.getString(R.string.key_two_button_navigation));
        assertEquals("User controlled", settings.getString(navigation));

        settings.setBoolean(locationTimezone, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean(locationTimezone));
    }
}
