/*
 * A broadcast receiver that, for any intent it receives, gathers key names from string-array
 * resources found by name at run time. It hands those names, together with a ProviderPreferences
 * instance, to RestrictionUtils.writeConfigsToFile. The work runs on one background thread after
 * goAsync. The pending result is finished in a finally block, so the broadcast ends even if
 * collection throws.
 */
package com.welviro.slnkcontentprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.galrevan.ProviderPreferences;
import app.galrevan.RestrictionUtils;

public class CollectConfigsBroadcastReceiver extends BroadcastReceiver {

    /**
     * A single thread runs this instance's collections one at a time, in the order they were
     * received.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Get the hidden Keys
     */
    private Set<String> getHiddenKeys(Context context) {
        Set<String> hiddenKeys = new HashSet<>();
        // getIdentifier returns 0 when no array of that name exists; getStringArray(0) then
        // throws, the catch below handles it, and the method returns an empty set.
        int hiddenKeyArrayId = context.getResources().getIdentifier("hiddenKeys","array",
                context.getPackageName());
        try {
            String[] hiddenKeyArray = context.getResources().getStringArray(hiddenKeyArrayId);
            Log.d("SlnkContentProvider","getHiddenKeys: hidden key found length : "
                    + hiddenKeyArray.length);
            if(hiddenKeyArray.length > 0) {
                // Putting the names in a set drops any duplicates within the array.
                Collections.addAll(hiddenKeys, hiddenKeyArray);
            }
        } catch (Exception e) {
            Log.d("SlnkContentProvider","getHiddenKeys: No hidden key found ");
        }

        return hiddenKeys;
    }

    /**
     * Get the user keys
     */
    private Set<String> getUserKeys(Context context, String type) {
        Set<String> userKeys = new HashSet<>();
        // The type string is the resource name itself, so "userKeysLong" must match an array name
        // in the package's resources.
        int userKeyArrayId = context.getResources().getIdentifier(type,"array", context.getPackageName());
        try {
            String[] userKeyArray = context.getResources().getStringArray(userKeyArrayId);
            Log.d("SlnkContentProvider","getUserKeys: user key found of type : " + type + " length : "
                    + userKeyArray.length);
            if(userKeyArray.length > 0) {
                Collections.addAll(userKeys, userKeyArray);
            }
        } catch (Exception e) {
            Log.d("SlnkContentProvider","getUserKeys: No user key found for : " + type);
        }

        return userKeys;
    }

    private void collectConfigs(Context context, final PendingResult pendingResult) {
        ProviderPreferences providerPreferences = null;
        try {

            // Position in this list identifies each set: index 0 holds hidden keys, then string,
            // boolean, integer and long keys at indexes 1 to 4, so reordering these adds changes
            // what the writer receives.
            ArrayList<Set<String>> keys = new ArrayList<>();

            keys.add(getHiddenKeys(context));
            keys.add(getUserKeys(context,"userKeysString"));
            keys.add(getUserKeys(context,"userKeysBoolean"));
            keys.add(getUserKeys(context,"userKeysInteger"));
            keys.add(getUserKeys(context,"userKeysLong"));

            providerPreferences = new ProviderPreferences(context);

            RestrictionUtils.writeConfigsToFile(
                    context,
                    providerPreferences,
                    keys);
        } finally {
            // Still null if an exception was thrown before or during construction, so release is
            // skipped in that case.
            if (providerPreferences != null) {
                providerPreferences.release();
            }

            // finish ends the asynchronous broadcast and must be reached once per goAsync call.
            pendingResult.finish();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.d("SlnkContentProvider","CollectConfigsBroadcastReceiver : onReceive: " + context.getPackageName());
        // goAsync lets onReceive return while the broadcast stays open until pendingResult.finish
        // is called on the executor thread.
        final PendingResult pendingResult = goAsync();
        executor.execute(() -> collectConfigs(context, pendingResult));
    }
}
