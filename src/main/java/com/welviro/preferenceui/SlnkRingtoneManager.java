/*
 * Extends RingtoneManager as a process-wide singleton that caches the ringtone, notification and
 * alarm entries for title-to-URI lookups in both directions. Construction sets the combined type
 * and starts a background thread that copies every cursor row into a list of entries (id, title,
 * URI). Lookups made before that thread finishes see a partial or empty list and return null when
 * they find no match. resetInstance drops the singleton, so the next getInstance builds a new one
 * and loads again.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import preferences.Strings;

public class SlnkRingtoneManager extends RingtoneManager {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static volatile SlnkRingtoneManager instance = null;
    public String defaultRingtoneTitle;
    // Filled by the loader thread while lookups on the main thread read it.
    private final List<RingtoneEntry> ringtones = new CopyOnWriteArrayList<>();

    private SlnkRingtoneManager(Context context) {
        super(context);
        this.initialize(context);
    }

    /**
     * The context from the first call builds the manager; contexts from later calls are ignored.
     */
    public static SlnkRingtoneManager getInstance(Context context) {
        if (SlnkRingtoneManager.instance == null) {
            synchronized (SlnkRingtoneManager.class) {
                if (SlnkRingtoneManager.instance == null) {
                    SlnkRingtoneManager.instance = new SlnkRingtoneManager(context);
                }
            }
        }

        return SlnkRingtoneManager.instance;
    }

    private void loadSystemRingtones() {
        Log.e("SlnkPreferencesUI", TAG + ", getSystemAvailableRingtones");
        // A new HandlerThread is started for each load; it runs this one task and then quits.
        HandlerThread thread = new HandlerThread("getSystemAvailableRingtones");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Cursor cursor = SlnkRingtoneManager.this.getCursor();
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                // Columns 0, 1 and 2 of the RingtoneManager cursor hold the id,
                                // the title and the base URI. Base "<base>" with id 12 gives
                                // "<base>/12", the form getTitleForUri compares against.
                                int ringtoneId = cursor.getInt(0);
                                String title = cursor.getString(1);
                                String uri = cursor.getString(2) + "/" + ringtoneId;
                                RingtoneEntry entry = new RingtoneEntry(ringtoneId, title, uri);
                                SlnkRingtoneManager.this.ringtones.add(entry);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    Log.e("SlnkPreferencesUI",
                            TAG + ", getSystemAvailableRingtones Exception occured while fetching system available ringtones.");
                    // A failure part-way through clears the list, so entries added before the
                    // error are discarded rather than kept.
                    SlnkRingtoneManager.this.ringtones.clear();
                }

                handler.removeCallbacks(this);
                thread.quit();
            }
        });
    }

    private void initialize(Context context) {
        this.defaultRingtoneTitle = context.getResources().getString(Strings.defaultRingtoneTitle);
        // TYPE_ALL combines the ringtone, notification and alarm types in one cursor.
        this.setType(TYPE_ALL);
        this.loadSystemRingtones();
    }

    /**
     * True as soon as getInstance has run, even while entries are still loading.
     */
    public static boolean isInitialized() {
        return SlnkRingtoneManager.instance != null;
    }

    // Drops a trailing "?title=..." parameter from the ringtone uri.
    private String stripTitleParam(String uri) {
        if (uri.contains("?title")) {
            String[] result = uri.split("title=");
            if (result != null && result.length > 0) {
                // Example: "<base>/12?title=Ring" splits into "<base>/12?" and "Ring", and
                // removing "?" leaves "<base>/12". Every "?" in the first part is removed, not
                // just the last one.
                uri = result[0].replace("?", "");
            }
        }

        return uri;
    }

    public void resetInstance() {
        SlnkRingtoneManager.instance = null;
    }

    /**
     * Maps a single ringtone type to the platform's settings URI for that default.
     */
    public static Uri getDefaultUri(int type) {
        Uri defaultUri;
        switch (type) {
            case TYPE_RINGTONE:
                defaultUri = Settings.System.DEFAULT_RINGTONE_URI;
                break;
            case TYPE_NOTIFICATION:
                defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                break;
            case TYPE_ALARM:
                defaultUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                break;
            default:
                // Unknown types, including the combined TYPE_ALL, fall back to the default ringtone
                // URI.
                defaultUri = Settings.System.DEFAULT_RINGTONE_URI;
        }

        return defaultUri;
    }

    protected String getTitleForUri(Context context, String uri, String defaultUri) {
        String title = null;
        // Checks run in order: a value equal to the default-title text is returned as its own
        // title. A value equal to defaultUri asks the platform for that ringtone's current title.
        // Anything else is stripped of its title parameter and matched case-insensitively against
        // the cache, returning the first match, or null if nothing matches.
        if (this.defaultRingtoneTitle.equalsIgnoreCase(uri)) {
            title = uri;
        } else if (defaultUri.equalsIgnoreCase(uri)) {
            title = RingtoneManager.getRingtone(context, Uri.parse(uri)).getTitle(context);
        } else {
            String strippedUri = this.stripTitleParam(uri);
            if (this.ringtones.size() > 0) {
                Iterator<RingtoneEntry> iterator = this.ringtones.iterator();

                while (iterator.hasNext()) {
                    RingtoneEntry entry = iterator.next();
                    if (entry.uri.equalsIgnoreCase(strippedUri)) {
                        title = entry.title;
                        break;
                    }
                }
            }
        }

        return title;
    }

    /**
     * Titles are matched exactly and case-sensitively, and the first entry wins. With the combined
     * type, the same title can appear more than once. A null entry is skipped, and any exception
     * is logged and returns null.
     */
    protected String getUriForTitle(String title) {
        String uri = null;

        try {
            Iterator<RingtoneEntry> iterator = this.ringtones.iterator();

            while (iterator.hasNext()) {
                RingtoneEntry entry = iterator.next();
                if (entry != null && entry.title.equals(title)) {
                    uri = entry.uri;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("SlnkPreferencesUI", TAG
                    + ", getRingtoneUriUsingName Exception occurred while getting ringtone uri using name : " + title + ".");
        }

        return uri;
    }

    /**
     * Can grow between calls while the loader thread is still running.
     */
    public int getRingtoneCount() {
        return this.ringtones.size();
    }

    private class RingtoneEntry {
        int ringtoneId;
        String title;
        String uri;

        protected RingtoneEntry(int ringtoneId, String title, String uri) {
            this.ringtoneId = ringtoneId;
            this.title = title;
            this.uri = uri;
        }
    }
}
