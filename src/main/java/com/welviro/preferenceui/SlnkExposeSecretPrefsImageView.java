/*
 * Image view that reveals a hidden settings menu when it is held down. This happens only in the
 * listed packages and only when the app is not device owner. ACTION_DOWN starts a one-second timer
 * whose ticks run onTick on the main handler, and UP or CANCEL stops it and resets the count. In
 * the last five seconds a countdown toast is shown. At the threshold a snackbar is anchored on the
 * view given by secretMenuResId, and its action sets the context's first-boot flag. Once that flag
 * is set, the countdown is skipped and the snackbar reports the menu as already exposed.
 */
package com.welviro.preferenceui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.views.SlnkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import preferences.Attrs;
import preferences.AttributeReader;
import preferences.Strings;

public class SlnkExposeSecretPrefsImageView extends SlnkImageView {

    private Activity activity;
    private final int exposeThreshold = 10;
    private final int warningCount = 5;
    /**
     * Id of the view the snackbar anchors on. It stays 0 when the attribute is missing or the view
     * is not exposing, and then no snackbar is shown.
     */
    int secretMenuResId;
    private Handler handler = new Handler();
    /**
     * A single runnable instance lets stopTimer remove any posted ticks that have not run yet.
     */
    private Runnable tickRunnable = () -> onTick();
    private Timer timer;
    private int tapCount = 0;
    private Toast toast;


    public SlnkExposeSecretPrefsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private boolean isTrustedPackage() {
        // The app's package name must exactly match one of the enum entries.
        return TrustedPackage.getTrustedPackages().contains(getContext().getPackageName());
    }

    private void readAttributes(AttributeSet attrs) {
        // The cast requires the view to be inflated with an Activity context.
        activity = (Activity) getContext();
        AttributeReader reader = new AttributeReader(getContext(), attrs);
        // Without the touch listener, holding the view never starts the timer.
        if (shouldExpose()) {
            secretMenuResId = reader.getResourceId(Attrs.exposeImageAttrs, Attrs.secretMenuIdIndex, 0);
            setOnTouchListener(new ExposeTouchListener());
        }
    }

    private boolean shouldExpose() {
        return !SlnkPreferenceContext.getInstance(getContext()).isDeviceOwner() && isTrustedPackage();
    }

    private void onTick() {
        tapCount++;
        // The timer fires at once and then every second, so ticks give remaining 9, 8 and so on.
        // Remaining values 5 to 1 show the countdown, 0 shows the snackbar after about nine
        // seconds, and -1 stops the timer.
        int remainingCount = exposeThreshold - tapCount;

        if (remainingCount < 0) {
            stopTimer();
        } else if (remainingCount > 0 && remainingCount <= warningCount) {
            notifyRemainingSeconds(remainingCount);
        } else if (remainingCount == 0) {
            notifyExposeSettings();
        }
    }

    private void enableExposeSettings(SlnkPreferenceContext preferenceContext, Context context, View v) {
        // Setting this flag makes later runs report the menu as already exposed and suppresses the
        // countdown toast.
        preferenceContext.setFirstBoot(true);
        Snackbar.make(activity.findViewById(secretMenuResId),
                context.getString(Strings.secretSettingsEnabled),
                Snackbar.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        // One Toast is reused so each countdown update replaces the previous text instead of
        // stacking.
        if (toast == null) {
            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    private void notifyExposeSettings() {
        Log.d("SlnkPreferencesUI", "SlnkSecretPreferenceExposeImageView.notifyExposeSettings: secret menu discovered!!");
        Context context = getContext();
        SlnkPreferenceContext preferenceContext = SlnkPreferenceContext.getInstance(context);
        boolean isFirstBoot = preferenceContext.isFirstBoot();
        String msg = context.getString(isFirstBoot ? Strings.secretSettingsAlreadyExposed : Strings.secretSettingsDiscovered);

        if (secretMenuResId != 0) {
            Snackbar snackbar = Snackbar.make(activity.findViewById(secretMenuResId), msg, Snackbar.LENGTH_LONG);
            if (!isFirstBoot) {
                snackbar.setAction(context.getString(Strings.secretSettingsEnableAction),
                        v -> enableExposeSettings(preferenceContext, context, v));
            }
            snackbar.show();
            // The countdown toast is cancelled so it does not overlap the snackbar.
            if (toast != null) {
                toast.cancel();
            }
        }
    }

    private void notifyRemainingSeconds(int remainingCount) {
        Log.d("SlnkPreferencesUI", "SlnkSecretPreferenceExposeImageView.notifyRemainingSeconds: remainingCount: " + remainingCount);
        final Context context = getContext();
        final String message = context.getString(Strings.secretSettingsRemainingSeconds, remainingCount);
        boolean isFirstBoot = SlnkPreferenceContext.getInstance(context).isFirstBoot();
        if (isFirstBoot) {
            return;
        }
        activity.runOnUiThread(() -> showToast(message));
    }

    private void startTimer() {
        // Any running timer is stopped first so a repeated ACTION_DOWN never leaves two timers
        // ticking.
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so onTick is posted to the handler
                // bound to the thread that built the view.
                handler.post(tickRunnable);
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        handler.removeCallbacks(tickRunnable);
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // tapCount is reset so the next press counts from zero.
        tapCount = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This stops ticks from reaching a view that is no longer attached.
        stopTimer();
    }

    protected class ExposeTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    SlnkExposeSecretPrefsImageView.this.startTimer();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    SlnkExposeSecretPrefsImageView.this.stopTimer();
                    break;
            }
            // Returning true consumes ACTION_DOWN, which is needed for the later UP and CANCEL
            // events to reach this listener.
            return true;
        }
    }

    private enum TrustedPackage {
        BIZPHONE("com.welviro.phone"),
        PTT("com.welviro.slnkptt"),
        AMIE("com.welviro.amieagent"),
        SLNK_DEVICE_SETTINGS("com.welviro.slnkdevicesettings"),
        CISCO_DEVICE_SETTINGS("com.cisco.customsettings"),
        VQO("com.welviro.slnkvqo");

        private final String packageName;

        TrustedPackage(String packageName) {
            this.packageName = packageName;
        }

        static List<String> getTrustedPackages() {
            // A new list of the package names is built on each call, in enum declaration order.
            List<String> trustedPackages = new ArrayList<>();
            for (TrustedPackage pkg : TrustedPackage.values()) {
                trustedPackages.add(pkg.getPackageName());
            }
            return trustedPackages;
        }

        String getPackageName() {
            return packageName;
        }
    }
}
