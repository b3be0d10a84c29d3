package com.welviro.slnkcontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import app.galrevan.AppPreferences;
import app.galrevan.ProviderPreferences;

/**
 * The settings provider of the app (authority = package name). Each setting has the URI
 * content://authority/type/preferences/key, type string, integer, long or boolean; the values
 * are kept in AppPreferences. Every write and delete notifies the URI of its key.
 */
public class MultiProvider extends ContentProvider {

    private static final String[] TYPES = {null, "string", "integer", "long", "boolean"};

    private AppPreferences preferences;

    /**
     * Returns the URI of a key, type 1 string, 2 integer, 3 long, 4 boolean.
     */
    public static Uri buildUri(String authority, String key, int type) {
        return Uri.parse("content://" + authority + "/" + TYPES[type] + "/preferences/" + key);
    }

    @Override
    public boolean onCreate() {
        preferences = new AppPreferences(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        String key = ProviderPreferences.getKeySegment(uri);
        Bundle extras = queryArgs != null ? queryArgs : Bundle.EMPTY;
        Object value;
        switch (ProviderPreferences.getFirstSegment(uri)) {
            case "boolean":
                value = preferences.getBoolean(key, extras.getBoolean("defaultValue")) ? 1 : 0;
                break;
            case "integer":
                value = preferences.getInt(key, extras.getInt("defaultValue"));
                break;
            case "long":
                value = preferences.getLong(key, extras.getLong("defaultValue"));
                break;
            default:
                value = preferences.getString(key, extras.getString("defaultValue"));
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, (Bundle) null, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String key = ProviderPreferences.getKeySegment(uri);
        switch (ProviderPreferences.getFirstSegment(uri)) {
            case "boolean":
                preferences.setBoolean(key, values.getAsBoolean("value"));
                break;
            case "integer":
                preferences.setInt(key, values.getAsInteger("value"));
                break;
            case "long":
                preferences.setLong(key, values.getAsLong("value"));
                break;
            default:
                preferences.setString(key, values.getAsString("value"));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        preferences.remove(ProviderPreferences.getKeySegment(uri));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
