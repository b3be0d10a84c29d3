package com.welviro.slnkcontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileAccessRequestReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private Intent request(String fileName) {
        Intent intent = new Intent().setComponent(new ComponentName(context, FileAccessRequestReceiver.class));
        // The receiver reads the file name and the package of the caller from these extras.
        intent.putExtra("fileName", fileName);
        intent.putExtra("caller", "com.example.reader");
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The response is found by its action among all sent broadcasts. Null means no response
        // was sent.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if ("cisco.action.FILE_ACCESS_RESPONSE".equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    @Test
    public void answersWithAReadableFileProviderUri() throws Exception {
        File configs = new File(context.getFilesDir(), "configs");
        configs.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(configs, "dump.txt"))) {
            out.write("key: value".getBytes(StandardCharsets.UTF_8));
        }

        Intent response = request("dump.txt");

        assertNotNull(response);
        // The response is addressed only to the caller's package.
        assertEquals("com.example.reader", response.getPackage());
        assertEquals("dump.txt", response.getStringExtra("fileName"));
        Uri uri = response.getData();
        assertEquals("content", uri.getScheme());
        // The file is shared through the FileProvider authority, which is the package name +
        // ".fileprovider".
        assertEquals(context.getPackageName() + ".fileprovider", uri.getAuthority());
        // Reading through the resolver shows that the URI can be opened for reading.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("key: value", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void ignoresAFileOutsideConfigs() {
        // A name that climbs out of configs gets no response at all.
        assertNull(request("../secret.txt"));
    }
}
