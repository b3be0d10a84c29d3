/*
 * Answers a file request broadcast by resolving the named file inside the app's configs directory
 * and exposing it through a FileProvider URI. It grants the caller package read and write access
 * to that URI. It then broadcasts a response limited to the caller's package and to holders of a
 * named permission. Names that resolve outside the configs directory are logged and ignored.
 */
package com.welviro.slnkcontentprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

public class FileAccessRequestReceiver extends BroadcastReceiver {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String fileName = intent.getStringExtra("fileName");
        String caller = intent.getStringExtra("caller");

        Log.d(logTag, "onReceive - fileName - " + fileName + ", caller - " + caller);

        File rootPath = context.getFilesDir();
        File configsPath = new File(rootPath,"configs");
        File configFile = new File(configsPath, fileName);

        // A name such as "../x" resolves to files/x, which is not under files/configs/, so the
        // request is dropped.
        if (!isWithin(configsPath, configFile)) {
            Log.w(logTag, "onReceive - fileName outside configs folder - " + fileName);
            return;
        }

        // The authority must match the provider declared for this package; getUriForFile throws if
        // the path is not covered by the provider's configured paths.
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", configFile);

        Log.d(logTag, "onReceive - fileUri - " + fileUri + ", configFile - " + configFile + ", package - " + context.getPackageName());

        Intent i = new Intent("cisco.action.FILE_ACCESS_RESPONSE");
        // Limits delivery of the response to the requesting package.
        i.setPackage(caller);
        i.putExtra("fileName", fileName);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(fileUri, context.getContentResolver().getType(fileUri));
        // Grants access directly to the caller package for this URI, in addition to the grant
        // flags on the intent.
        context.grantUriPermission(caller, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.sendBroadcast(i, "cisco.permission.FILE_ACCESS_RESPONSE");
    }

    private static boolean isWithin(File base, File file) {
        try {
            // The trailing separator keeps a sibling such as "configs2/a" from matching the
            // "configs" prefix, and it also rejects the configs directory itself, for example when
            // fileName is empty.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as lying outside the base.
            return false;
        }
    }
}
