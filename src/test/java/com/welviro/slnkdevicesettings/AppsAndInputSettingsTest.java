package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IDeviceIdleController;
import android.provider.Settings;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.TreeSet;

import app.devicesettings.DeviceSettingsStore;

/** Issue group 10: the battery optimisation allow list and the secure keyboard and voice typing input methods. */
@RunWith(RobolectricTestRunner.class)
public class AppsAndInputSettingsTest {
    /**
     * The string values of ENABLED_INPUT_METHODS and DEFAULT_INPUT_METHOD are compared against
     * these whole component names.
     */
    private static final String LATIN = "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME";
    /**
     * This uses the short ".SKeyboard" form, and the assertions expect it written exactly like
     * this, not expanded to the full class name.
     */
    private static final String SKEYBOARD = "com.welviro.keyboard/.SKeyboard";
    private static final String VOICE = "com.google.android.googlequicksearchbox/com.google.android.voicesearch.ime.VoiceInputMethodService";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // The store is a shared singleton, so each test begins from a fresh process state and no
        // settings carry over from another test.
        ProcessState.resetFor(app);
    }

    private String key(int id) {
        return app.getString(id);
    }

    /** Robolectric has no device idle controller; this stand-in keeps the power-save allow list. */
    public static class DeviceIdleService {
        /**
         * A TreeSet keeps toString sorted, so the string assertions do not depend on the order
         * entries were added.
         */
        public final Set<String> allowed = new TreeSet<>();

        public void addPowerSaveWhitelistApp(String name) {
            allowed.add(name);
        }

        public void removePowerSaveWhitelistApp(String name) {
            allowed.remove(name);
        }

        public boolean isPowerSaveWhitelistApp(String name) {
            return allowed.contains(name);
        }
    }

    @Test
    public void allowListFollowsTheStoreAndIsCheckedAgainOnInstall() {
        DeviceIdleService idle = new DeviceIdleService();
        // Calls the service makes on the device idle controller reach the same-named methods of
        // idle.
        ShadowServiceManager.addBinderService(Context.DEVICE_IDLE_CONTROLLER, IDeviceIdleController.class,
                ReflectionHelpers.createDelegatingProxy(IDeviceIdleController.class, idle));
        startService();

        // Names that are no package names are skipped.
        store.putStringSetting(key(R.string.key_app_battery_opt_whitelist), "com.example.mail, com.example.maps,notapackage,1com.x");
        idle();
        // Entries are split on commas and trimmed, so " com.example.maps" is kept. "notapackage"
        // has no dot and "1com.x" starts with a digit, so both are dropped.
        assertEquals("[com.example.mail, com.example.maps]", idle.allowed.toString());

        store.putStringSetting(key(R.string.key_app_battery_opt_whitelist), "com.example.maps");
        idle();
        assertEquals("[com.example.maps]", idle.allowed.toString());
        // Once a list is applied, the previous-list setting holds exactly that list.
        assertEquals("com.example.maps", store.getStringSetting(key(R.string.key_prev_app_battery_opt_whitelist)));

        // An entry dropped from the system's list comes back when a package is installed.
        idle.allowed.clear();
        // The installed package is not on the list. Any install applies the whole stored list
        // again.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        idle();
        assertEquals("[com.example.maps]", idle.allowed.toString());
    }

    private String secure(String name) {
        return Settings.Secure.getString(app.getContentResolver(), name);
    }

    /**
     * ENABLED_INPUT_METHODS is a colon-separated list of component names. DEFAULT_INPUT_METHOD
     * names the selected one.
     */
    private void inputMethods(String enabled, String selected) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, enabled);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, selected);
    }

    private void putBoolean(int key, boolean value) {
        store.putBooleanSetting(key(key), value);
        idle();
    }

    @Test
    public void secureKeyboardAndVoiceTypingSetTheInputMethods() {
        PackageInfo keyboard = new PackageInfo();
        keyboard.packageName = "com.welviro.keyboard";
        // The secure keyboard switch acts only while this package is installed. The last test
        // shows the same switches with the package missing.
        shadowOf(app.getPackageManager()).installPackage(keyboard);
        // com.example.ime is an ordinary input method that the secure keyboard must replace. VOICE
        // must survive.
        inputMethods("com.example.ime/.Ime:" + VOICE, "com.example.ime/.Ime");
        startService();

        // The secure keyboard replaces every input method but voice typing and becomes the default one.
        putBoolean(R.string.key_skeyboard, true);
        assertEquals(SKEYBOARD + ":" + VOICE, secure(Settings.Secure.ENABLED_INPUT_METHODS));
        assertEquals(SKEYBOARD, secure(Settings.Secure.DEFAULT_INPUT_METHOD));

        // Turned off, it leaves no input method but voice typing, so the Latin keyboard is added and chosen.
        putBoolean(R.string.key_skeyboard, false);
        assertEquals(LATIN + ":" + VOICE, secure(Settings.Secure.ENABLED_INPUT_METHODS));
        assertEquals(LATIN, secure(Settings.Secure.DEFAULT_INPUT_METHOD));

        // The voice typing switch adds or removes only its own entry, which goes after the others.
        // LATIN stays.
        putBoolean(R.string.key_google_voice_typing, false);
        assertEquals(LATIN, secure(Settings.Secure.ENABLED_INPUT_METHODS));
        putBoolean(R.string.key_google_voice_typing, true);
        assertEquals(LATIN + ":" + VOICE, secure(Settings.Secure.ENABLED_INPUT_METHODS));
    }

    @Test
    public void withoutTheSecureKeyboardTheInputMethodsStay() {
        inputMethods(LATIN, LATIN);
        startService();

        putBoolean(R.string.key_skeyboard, true);
        // With the keyboard package missing, neither switch changes anything. Even voice typing
        // turned on does not add VOICE.
        putBoolean(R.string.key_google_voice_typing, true);

        assertEquals(LATIN, secure(Settings.Secure.ENABLED_INPUT_METHODS));
        assertEquals(LATIN, secure(Settings.Secure.DEFAULT_INPUT_METHOD));
    }
}
