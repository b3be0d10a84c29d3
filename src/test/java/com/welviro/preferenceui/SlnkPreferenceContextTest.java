package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SlnkPreferenceContextTest {
    private SlnkPreferenceContext prefs;

    /** Drops the process-wide instance of an earlier test, whose application is gone. */
    public static SlnkPreferenceContext freshInstance() throws Exception {
        // The singleton is reached by reflection through the field name "instance". Renaming that
        // field breaks every test that calls this method.
        Field instance = SlnkPreferenceContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return SlnkPreferenceContext.getInstance(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        prefs = freshInstance();
    }

    @Test
    public void valuesGoThroughTheProviderAndStringKeysHoldIntegers() {
        prefs.putBoolean("wifi", true);
        prefs.putInteger("count", 3);
        // A key ending in "_string" holds text. getInteger parses that text, so "42" gives 42.
        prefs.putString("volume_string", "42");

        assertTrue(prefs.getBoolean("wifi"));
        assertEquals(3, prefs.getInteger("count"));
        assertEquals(42, prefs.getInteger("volume_string"));
        assertEquals("fallback", prefs.getStringOrDefault("unset", "fallback"));
    }

    @Test
    public void getValueFromUriReadsTheTypeOfItsFirstSegment() {
        prefs.putInteger("count", 7);
        prefs.putString("name", "x");

        // The type segment matches regardless of case, so both "INTEGER" and "string" are read.
        assertEquals(7, prefs.getValueFromUri(prefs.buildUri("INTEGER", "count")));
        assertEquals("x", prefs.getValueFromUri(prefs.buildUri("string", "name")));
        // A first segment of "long" gives null.
        assertNull(prefs.getValueFromUri(Uri.parse("content://a/long/preferences/count")));
    }

    @Test
    public void firstBootFlagIsFalseUntilSet() {
        assertFalse(prefs.isFirstBoot());
        prefs.setFirstBoot(true);
        assertTrue(prefs.isFirstBoot());
    }

    @Test
    public void anAppThatIsNotDeviceOwnerIsManaged() {
        // The machine has no device-owner property, so the app counts as managed.
        assertFalse(prefs.isDeviceOwner());
        // Here isManaged is simply the opposite of isDeviceOwner.
        assertTrue(prefs.isManaged());
    }
}
