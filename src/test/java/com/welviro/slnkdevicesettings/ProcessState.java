package com.welviro.slnkdevicesettings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import app.devicesettings.DeviceInfoOverlay;
import app.devicesettings.DeviceSettingsStore;
import app.galrevan.ProviderPreferences;

/**
 * The app keeps some state for the life of its process, while Robolectric makes a new app (with a
 * new settings provider) for each test in one process: this gives each test the state of a new
 * process, the store bound to this test's app, the service not yet started and no overlay shown.
 */
public final class ProcessState {
    private ProcessState() {
    }

    public static void resetFor(Context app) throws ReflectiveOperationException {
        // The store is a static field; its instance fields are overwritten in place with those of
        // a fresh ProviderPreferences bound to this test's app, so every reference to that object
        // sees the new state.
        Field storeField = DeviceSettingsStore.class.getDeclaredField("prefStore");
        storeField.setAccessible(true);
        Object store = storeField.get(null);
        ProviderPreferences fresh = new ProviderPreferences(app);
        for (Field field : ProviderPreferences.class.getDeclaredFields()) {
            // Static fields belong to no one instance and are left as they are.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(store, field.get(fresh));
            }
        }
        Field active = DeviceSettingsService.class.getDeclaredField("active");
        active.setAccessible(true);
        // Clears the service's flag, as a new process has it, so the next startService runs its
        // start again.
        active.setBoolean(null, false);
        Field overlays = DeviceInfoOverlay.class.getDeclaredField("views");
        overlays.setAccessible(true);
        ((Map<?, ?>) overlays.get(null)).clear();
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        // Dropping the Material SnackbarManager singleton makes the next use create a new one
        // rather than reuse the previous test's.
        snackbars.set(null, null);
    }

    /** Starts the settings service as App's start asks Android to, and runs what it posts. */
    public static void startService() {
        // Flags 0 and start id 1, as for the first start of the service.
        Robolectric.buildService(DeviceSettingsService.class).create().startCommand(0, 1);
        // Runs what create and startCommand posted on the main looper.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
