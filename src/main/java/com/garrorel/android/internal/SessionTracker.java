/*
 * Tracks which Contexts are between a start call and a stop call and turns that into an SDK
 * session. beginSession registers the API key with GarroRelCore, creates the single tracker for
 * the first active context (logging Startup), and keeps or renews a session id. endSession removes
 * a context; once none remain, shutdown logs Shutdown, flushes and clears the tracker, either at
 * once or after 500 ms. Session id and start time are static, so they outlive a tracker and a
 * quick restart can continue the same session. Shared state changes under the SessionTracker class
 * lock.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.WeakHashMap;

final class SessionTracker {

    @SuppressWarnings("deprecation")
    private static class ActivityFlags {
        final boolean noCommands;

        ActivityFlags(Context context) {
            this.noCommands = checkNoCommands(context);
        }

        private static boolean checkNoCommands(Context context) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(),
                            PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    if (info != null && info.metaData != null) {
                        if (info.metaData.getBoolean("com.garrorel.NoCommands")) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    /* ignored */
                }
            }

            return false;
        }
    }

    /**
     * Declared volatile so isActive and getInstance see changes made under the class lock without
     * locking themselves.
     */
    private static volatile SessionTracker instance;
    private final Context appContext;
    /**
     * Weak keys let a context that is garbage-collected without a stop call drop out of the map.
     */
    private final WeakHashMap<Context, ActivityFlags> activeContexts = new WeakHashMap<Context, ActivityFlags>();
    /**
     * The first non-null key is kept for the process, and later calls must pass the same key or
     * null.
     */
    private static String apiKey;
    private static String sessionId;
    private static long sessionStartTime;

    static SessionTracker getInstance() {
        return instance;
    }

    static boolean isActive() {
        return instance != null;
    }

    boolean hasNoCommands(Context context) {
        synchronized (SessionTracker.class) {
            ActivityFlags flags = activeContexts.get(context);
            return flags != null && flags.noCommands;
        }
    }

    static String getSessionId(Context context) {
        return sessionId;
    }

    /**
     * A null key skips the consistency check, while an empty key is rejected.
     */
    static boolean beginSession(Context context, String key) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }

        if (key != null && key.length() == 0) {
            throw new IllegalArgumentException("Invalid API Key");
        }

        synchronized (SessionTracker.class) {
            if (key != null) {
                if (apiKey != null && !apiKey.equals(key)) {
                    throw new IllegalArgumentException("Each call to onStart must use the same API key");
                }
                apiKey = key;
            }
        }

        // Runs outside the class lock and creates GarroRelCore on first use, which the tracker
        // constructor below needs to reach the event cache.
        GarroRelCore.registerApiKey(context, key);

        boolean sessionStarted = false;

        synchronized (SessionTracker.class) {
            if (instance == null) {
                instance = new SessionTracker(context);
                sessionStarted = true;
            }

            // The same context may not be started twice without a stop in between.
            if (instance.activeContexts.containsKey(context)) {
                throw new IllegalArgumentException("Cannot call onStart multiple times with the same context, it is recommended to use the Activity or Service context");
            }

            ActivityFlags flags = new ActivityFlags(context);
            instance.activeContexts.put(context, flags);

            // When a new tracker starts, the old session id is dropped if its timestamp plus the
            // cache's expiration is already past. For example, a shutdown at 1000 ms with a 30000
            // ms expiration expires at 31000 ms.
            if (sessionStarted && sessionId != null) {
                EventCache eventCache = GarroRelCore.getAnalyticsStore(context);
                long maxExpiration = sessionStartTime + eventCache.getSessionExpiration();
                if (maxExpiration < System.currentTimeMillis()) {
                    sessionId = null;
                    sessionStartTime = 0;
                }
            }

            if (sessionId == null) {
                sessionId = UUID.randomUUID().toString();
            }

            // Every start refreshes the timestamp, and shutdownIfIdle refreshes it again, so
            // expiry is counted from the last start or shutdown.
            sessionStartTime = System.currentTimeMillis();
        }

        return sessionStarted;
    }

    /**
     * Checks for emptiness again because a start may arrive during the 500 ms delay. Only then
     * does it log Shutdown, flush and clear the instance.
     */
    private void shutdownIfIdle() {
        synchronized (SessionTracker.class) {
            if (!activeContexts.isEmpty()) {
                return;
            }

            GarroRelCore.getAnalyticsStore(appContext).log(new Event(Event.EventType.Shutdown, null, null));
            GarroRelCore.getAnalyticsStore(appContext).flush();
            instance = null;
            sessionStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Calls isChangingConfigurations by reflection; any failure counts as not changing.
     */
    private static boolean isChangingConfigurations(Activity activity) {
        try {
            Method isChangingConfigurationsFn = activity.getClass().getMethod("isChangingConfigurations");
            return (Boolean) isChangingConfigurationsFn.invoke(activity);

        } catch (Throwable t) {
            // ignored
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    boolean endSession(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }

        synchronized (SessionTracker.class) {
            boolean contextPresent = activeContexts.remove(context) != null;
            if (!contextPresent) {
                Log.e(GarroRelCore.TAG, "Matching onStart was not found for provided context");
                return false;
            }

            // When the last context goes, shutdown waits 500 ms if it is not an Activity, or is an
            // Activity being recreated for a configuration change; a finishing Activity shuts down
            // at once. Below API 11 the delay applies unless the Activity is finishing.
            if (activeContexts.isEmpty()) {
                boolean delayShutdown = true;
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (Build.VERSION.SDK_INT >= 11 && !isChangingConfigurations(activity)) {
                        delayShutdown = false;
                    }
                    if (activity.isFinishing()) {
                        delayShutdown = false;
                    }
                }

                if (delayShutdown) {
                    // new Handler() binds to the calling thread's Looper, so this path needs a
                    // thread that has one.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shutdownIfIdle();
                        }
                    }, 500);
                } else {
                    shutdownIfIdle();
                }
            }
        }

        return true;
    }

    private SessionTracker(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        // Startup is logged whenever a tracker is created, which marks the start of each new run
        // of active contexts.
        GarroRelCore.getAnalyticsStore(appContext).log(new Event(Event.EventType.Startup, null, null));
    }
}
