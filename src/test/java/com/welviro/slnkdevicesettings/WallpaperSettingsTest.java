package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.devicesettings.DeviceSettingsStore;

/**
 * Issue group 11: the home and lock screen wallpapers and their error notifications. Robolectric
 * 4.18.1's own wallpaper shadow cannot load on SDK 35 (it names a class of SDK 36), so the test
 * gives WallpaperManager a shadow that records each wallpaper set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperSettingsTest.WallpaperService.class)
public class WallpaperSettingsTest {
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        static final List<Integer> set = new ArrayList<>();

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            set.add(which);
            // Returns the running count, so each call gives a distinct, nonzero result.
            return set.size();
        }
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        WallpaperService.set.clear();
        // The wallpaper task runs where it is started, so the test sees its end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Kept apart from ProcessState.startService because the tests need the controller to destroy
     * the service and start it again.
     */
    private ServiceController<DeviceSettingsService> startService() {
        ServiceController<DeviceSettingsService> service =
                Robolectric.buildService(DeviceSettingsService.class).create().startCommand(0, 1);
        idle();
        return service;
    }

    private String key(int id) {
        return app.getString(id);
    }

    private File image(String name, int size) throws Exception {
        File file = new File(folder.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // Upper-case hex zero-padded to 32 digits; the positive BigInteger drops leading zero
        // bytes, and the padding restores them.
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void aHomeWallpaperIsAppliedOncePerContent() throws Exception {
        File home = image("home.png", 4);
        ServiceController<DeviceSettingsService> service = startService();

        store.putStringSetting(key(R.string.key_wallpaper_home_screen), home.getPath());
        idle();
        assertEquals(Arrays.asList(WallpaperManager.FLAG_SYSTEM), WallpaperService.set);
        // The MD5 of the applied file is kept under "last_" plus the setting key.
        assertEquals(md5(home), store.getStringSetting("last_" + key(R.string.key_wallpaper_home_screen)));

        // The next start finds the same content and leaves the wallpaper; new content is applied.
        service.destroy();
        service = startService();
        // A restart that finds the same hash sets nothing.
        assertEquals(1, WallpaperService.set.size());

        service.destroy();
        // Same path with an 8x8 image: the bytes and hash change, so the next start applies it
        // again.
        image("home.png", 8);
        startService();
        assertEquals(Arrays.asList(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_SYSTEM), WallpaperService.set);
        // md5(home) now reads the new bytes, so the stored hash is the new content's hash.
        assertEquals(md5(home), store.getStringSetting("last_" + key(R.string.key_wallpaper_home_screen)));
    }

    private Notification lockScreenError() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(104);
    }

    @Test
    public void aWallpaperThatCannotBeSetShowsAnErrorUntilItIsFixed() throws Exception {
        startService();
        String missing = new File(folder.getRoot(), "missing.png").getPath();

        store.putStringSetting(key(R.string.key_wallpaper_lock_screen), missing);
        idle();
        Notification error = lockScreenError();
        assertEquals(key(R.string.error_setting_lock_screen_wallpaper), error.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(missing, error.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Clearing first shows that the second failure posts its own notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The file exists but is empty text, not an image, so setting it still fails.
        File text = folder.newFile("notes.txt");
        store.putStringSetting(key(R.string.key_wallpaper_lock_screen), text.getPath());
        idle();
        assertEquals(key(R.string.error_setting_lock_screen_wallpaper), lockScreenError().extras.getString(Notification.EXTRA_TITLE));

        // Neither failure set a wallpaper.
        assertEquals(Arrays.asList(), WallpaperService.set);
        store.putStringSetting(key(R.string.key_wallpaper_lock_screen), image("lock.png", 4).getPath());
        idle();
        // A wallpaper that is set clears the error notification.
        assertNull(lockScreenError());
        assertEquals(Arrays.asList(WallpaperManager.FLAG_LOCK), WallpaperService.set);
    }
}
