/*
 * Sets the English locale when the application starts and again whenever any activity resumes. It
 * registers one lifecycle listener for the process. When the launcher activity, matched by class
 * name, resumes, it becomes current, is passed to s.g, and a one-time long toast is scheduled on
 * the main thread for when that activity has window focus. Pausing, stopping or destroying that
 * activity clears current, so a pending toast task gives up.
 */
package org.lorvolin.stronghold03;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * These fields are static, so every Entry instance shares them, including the one install
     * creates; the weak reference lets a finished launcher be collected.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static boolean registered;
    private static boolean shown;

    @Override
    public void onCreate() {
        super.onCreate();
        useEnglish(this);
        install(this);
    }

    public static void install(Application application) {
        if (!registered) {
            // Registers a new instance, not this one; the static flag stops a later call from
            // adding a second listener.
            application.registerActivityLifecycleCallbacks(new Entry());
            registered = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle saved) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        useEnglish(activity);
        if (!activity.getClass().getName().equals("org.galmeza.port.LauncherActivity")) {
            return;
        }
        current = new WeakReference<>(activity);
        try {
            // A RuntimeException here is logged and the launcher goes on.
            s.g(activity);
        } catch (RuntimeException fault) {
            Log.w("AV-STRONGHOLD03", "Update check unavailable", fault);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // Waits for the launcher to gain focus, retrying up to 20 times, before showing the toast once.
        handler.postDelayed(new Runnable() {
            int retries;

            @Override
            public void run() {
                // The task stops if the toast was already shown or the launcher was left or
                // replaced after the task was posted.
                if (shown || current.get() != activity || activity.isFinishing()
                        || activity.isDestroyed()) {
                    return;
                }
                if (!activity.hasWindowFocus()) {
                    // After the 700 ms first delay and 20 repeats at 250 ms, the task gives up
                    // about 5.7 seconds in without focus.
                    if (retries++ < 20) {
                        handler.postDelayed(this, 250);
                    }
                    return;
                }
                Toast.makeText(activity, "LORVOLIN.ORG", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-STRONGHOLD03", "ready");
            }
        }, 700);
    }

    private static void useEnglish(Context context) {
        // setDefault changes the locale for the whole process; the resource configuration is
        // copied before it is changed.
        Locale.setDefault(Locale.ENGLISH);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        context.getResources().updateConfiguration(configuration,
                context.getResources().getDisplayMetrics());
    }

    private void forget(Activity activity) {
        // Compares by identity, so pausing another activity leaves the launcher recorded.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forget(activity);
    }
}
