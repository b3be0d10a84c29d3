package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.devicesettings.DeviceSettingsStore;

/**
 * Device name: the stored name names the device in Settings.Global, Bluetooth, Wi-Fi Direct and
 * the hotspot; a name changed in the system comes back, and an empty stored name is filled from
 * the system.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceNameSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        // Gives the hotspot a configuration whose SSID the service can set to the device name.
        app.getSystemService(WifiManager.class).setWifiApConfiguration(new WifiConfiguration());
    }

    private String systemName() {
        return Settings.Global.getString(app.getContentResolver(), Settings.Global.DEVICE_NAME);
    }

    private void putName(String name) {
        store.putStringSetting(app.getString(R.string.key_device_name), name);
        idle();
    }

    private String storedName() {
        return store.getStringSetting(app.getString(R.string.key_device_name));
    }

    private void systemNameChanged(String name) {
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, name);
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.DEVICE_NAME), null);
        idle();
    }

    /**
     * Wi-Fi Direct: the name goes to the hidden WifiP2pManager.setDeviceName, which Robolectric's
     * channel does not answer (the call fails inside the platform and the service logs it), so
     * this test follows the name to Settings.Global, Bluetooth and the hotspot.
     */
    @Test
    public void theStoredNameNamesTheDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        startService();

        putName("Lobby Phone");

        assertEquals("Lobby Phone", systemName());
        assertEquals("Lobby Phone", app.getSystemService(WifiManager.class).getWifiApConfiguration().SSID);
        // Bluetooth is switched on to take the name and off again once it has it.
        assertTrue(adapter.isEnabled());
        // Bluetooth is switched off again on the main looper within this 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Lobby Phone", adapter.getName());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void aNameLongerThan22CharactersIsCut() {
        startService();

        putName("Reception Desk Phone Number 2");

        // A 29-character name keeps only its first 22 characters: "Reception Desk Phone N".
        assertEquals("Reception Desk Phone N", systemName());
    }

    /** Robolectric's settings do not notify observers; the test sends the notice the system sends. */
    @Test
    public void aNameChangedInTheSystemComesBackIntoTheStore() {
        startService();
        putName("Lobby Phone");

        systemNameChanged("Front Desk");

        assertEquals("Front Desk", storedName());
    }

    @Test
    public void anEmptyStoredNameIsFilledFromTheSystem() {
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Front Desk");
        startService();
        // The stored name starts empty, so the service fills it from Settings.Global when it
        // starts.
        assertEquals("Front Desk", storedName());

        putName("");

        // An empty name is never written to the system. The store takes the system name back
        // instead.
        assertEquals("Front Desk", storedName());
        assertEquals("Front Desk", systemName());
    }

    @Test
    public void aDeviceStillNamedAfterItsModelGetsTheDefaultName() {
        // A system name equal to Build.MODEL counts as never set. Both the store and the system
        // get the store's default name instead.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, Build.MODEL);
        startService();

        assertEquals(store.getDeviceName(), storedName());
        assertEquals(store.getDeviceName(), systemName());
    }
}
