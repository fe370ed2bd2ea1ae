/*
 * Holds the SDK's process-wide singleton. The first call that has a Context builds it from
 * manifest meta-data, shared preferences and package info, and every static accessor reaches that
 * state through getInstance. It owns the event cache, command scheduler, ad loader and feedback
 * store, keeps user profile fields and opt-out flags under the instance lock, and forwards session
 * start and stop to SessionTracker. Server messages can turn opt-out on and pass config sections
 * to the cache and the scheduler. It also builds the user agent, decides whether this is a
 * production device, picks the best last-known location and converts between dip and pixels.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.garrorel.android.GarroRel;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class GarroRelCore {

    static final String VERSION = "2.0.4";
    static final String TAG = "GarroRel";
    /**
     * Name of the private SharedPreferences file that holds the saved API key and both opt-out
     * flags.
     */
    static final String PREFS_NAME = "com.garrorel";
    static final String SPREF_API_KEY = "api_key";
    static final String SPREF_OPT_OUT = "optOut";
    static final String SPREF_OPT_OUT_SERVER = "optOutServer";
    static final String META_API_KEY = "com.garrorel.android.api_key";
    static final String META_GCM_SENDER_ID = "com.garrorel.android.gcm.sender_id";

    /**
     * Created once by initialize and never reset, so everything fixed at construction, including
     * the API key, lasts for the life of the process.
     */
    private static GarroRelCore instance;

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * Passes a null key, so if no instance exists yet and neither the manifest nor preferences
     * hold a key, construction throws IllegalStateException.
     */
    private static synchronized GarroRelCore getInstance(Context context) {
        return initialize(context, null);
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore apiKey. The
     * application context is stored rather than the caller's context.
     */
    private static synchronized GarroRelCore initialize(final Context context, String apiKey) {
        if (instance == null) {
            instance = new GarroRelCore(context.getApplicationContext(), apiKey);
            // The banner and the device id are logged on a separate thread, so the device id
            // lookup does not run on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "GarroRel Android SDK v" + VERSION +
                            " (c9bb3b7). Copyright 2014-2015 Sample Software LLC, All Rights Reserved.");
                    Log.i(TAG, "Starting with DeviceID " + getDeviceId(context));
                }
            }).start();
        }
        return instance;
    }

    /**
     * Called from SessionTracker.beginSession; the key only has an effect when this call is the
     * one that creates the instance.
     */
    static synchronized void registerApiKey(Context context, String apiKey) {
        initialize(context, apiKey);
    }

    static synchronized SharedPreferences getPreferences(Context context) {
        return getInstance(context).prefs;
    }

    private final Context appContext;
    private final SharedPreferences prefs;
    private final String apiKey;
    private final EventCache analytics;
    private final CommandScheduler commands;
    private final AdLoader adLoader;
    private final FeedbackStore feedbackStore;
    private final String instanceId;
    private final String packageName;
    private final String installerPackage;
    private final String userAgent;
    private final int versionCode;
    private final String defaultVersion;
    private final boolean production;
    private CharSequence appName;
    private String versionName;
    private Character gender;
    private Integer age;
    private String email;
    private String username;
    private String userId;
    private boolean optedOutByServer;
    private boolean optedOut;
    private String[] senderIds;

    /**
     * The key comes from manifest meta-data first, then from the key saved in preferences, then
     * from the argument. A key taken from the argument is saved for later launches, and a manifest
     * key removes any saved one.
     */
    private GarroRelCore(Context context, String apiKey) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String apiKeyMeta = readApiKeyFromManifest(context);

        String apiKeyToUse = apiKeyMeta;
        if (apiKeyToUse == null) {
            apiKeyToUse = preferences.getString(SPREF_API_KEY, null);
        }

        if (apiKeyToUse == null) {
            apiKeyToUse = apiKey;
            if (apiKeyToUse == null) {
                // Reached only when no key exists anywhere, for example when an accessor is used
                // before the first onStart on a fresh install.
                throw new IllegalStateException("Make sure to call GarroRel.onStart in your Activity or Service onStart method");
            } else {
                preferences.edit().putString(SPREF_API_KEY, apiKeyToUse).apply();
            }
        } else if (apiKeyMeta != null) {
            preferences.edit().remove(SPREF_API_KEY).apply();
        }

        this.apiKey = apiKeyToUse;

        this.appContext = context;
        this.prefs = preferences;

        // A new random id on each construction, which happens once per process.
        this.instanceId = UUID.randomUUID().toString();
        PackageManager packageManager = context.getPackageManager();

        this.packageName = context.getPackageName();
        String installerPackage = null;
        try {
            // getInstallerPackageName is looked up by reflection. Any failure leaves
            // installerPackage null, and detectProductionDevice then goes on to its debuggable and
            // emulator checks.
            Method fn = packageManager.getClass().getMethod("getInstallerPackageName", String.class);
            if (fn != null) {
                installerPackage = (String) fn.invoke(packageManager, this.packageName);
            }
        } catch (Throwable t) {
            // ignored
        }
        this.installerPackage = installerPackage;
        this.appName = DeviceInfo.getAppLabel(context);
        this.defaultVersion = DeviceInfo.getAppVersionName(context);
        // versionName starts as the manifest version and can be replaced by setVersionName;
        // defaultVersion keeps the original value.
        this.versionName = this.defaultVersion;
        this.versionCode = DeviceInfo.getAppVersionCode(context);
        // The user agent is built once from the initial app name and version, so later setAppName
        // or setVersionName calls do not change it.
        this.userAgent = buildUserAgent(this.appName, this.defaultVersion);
        this.optedOut = preferences.getBoolean(SPREF_OPT_OUT, false);
        this.optedOutByServer = preferences.getBoolean(SPREF_OPT_OUT_SERVER, false);
        this.production = detectProductionDevice(context, installerPackage);

        // Cache files go in a com.garrorel folder under the cache directory. The no-backup
        // directory (the platform one on API 21+, otherwise a no_backup folder under dataDir) also
        // gets a com.garrorel subfolder, for data excluded from backups.
        File cacheRoot = new File(context.getCacheDir(), "com.garrorel");
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs();
        }
        File noBackupRoot;
        if (Build.VERSION.SDK_INT >= 21) {
            noBackupRoot = context.getNoBackupFilesDir();
        } else {
            ApplicationInfo appInfo = context.getApplicationInfo();
            noBackupRoot = new File(appInfo.dataDir, "no_backup");
        }

        noBackupRoot = new File(noBackupRoot, "com.garrorel");
        // The feedback store is given the event cache, so the cache must be built first.
        this.analytics = new EventCache(context, cacheRoot, noBackupRoot, preferences);
        this.feedbackStore = new FeedbackStore(context, this.analytics);
        this.commands = new CommandScheduler(context, context.getMainLooper(), preferences);

        this.adLoader = new AdLoader(context);
    }

    /**
     * Any installer package means production, before any other check. Otherwise a debuggable flag,
     * emulator-like build values or an attached debugger give false, and true is returned only if
     * none of them matches.
     */
    private static boolean detectProductionDevice(Context context, String installerPackageName) {
        if (installerPackageName != null) {
            return true;
        }
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return false;
            }
        } catch (Exception e) {
            /* ignored */
        }

        // Each test below compares a build property against a value that emulator builds commonly
        // report.
        if (Build.FINGERPRINT.startsWith("generic")) {
            return false;
        }
        if (Build.MODEL.contains("Emulator")) {
            return false;
        }
        if (Build.MODEL.contains("Android SDK built for x86")) {
            return false;
        }
        if (Build.MODEL.contains("google_sdk")) {
            return false;
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            return false;
        }

        if ("google_sdk".equals(Build.PRODUCT)) {
            return false;
        }

        try {
            if (Debug.isDebuggerConnected()) {
                return false;
            }
        } catch (Throwable t) {
            // ignored
        }

        return true;
    }

    public static boolean hasActiveSession() {
        return SessionTracker.isActive();
    }

    /**
     * Returns true only when this call created a new SessionTracker. Only then does it start push
     * registration and schedule a flush 3000 ms later; nested onStart calls return false.
     */
    public static boolean startSession(Context context, String apiKey) {
        if (SessionTracker.beginSession(context, apiKey)) {
            PushIntentService.startRegistration(context, getSenderIds(context));
            getAnalyticsStore(context).flushDelayed(3000);
            return true;
        }
        return false;
    }

    /**
     * Throws when no tracker exists or when this context had no matching start.
     */
    public static void stopSession(Context context) {
        SessionTracker tracker = SessionTracker.getInstance();
        boolean stopByTracker = tracker != null && tracker.endSession(context);
        if (!stopByTracker) {
            throw new IllegalStateException("GarroRel.onStop called without a matching GarroRel.onStart. Did you call GarroRel.onStop too many times?");
        }
    }

    /**
     * A null array is ignored, and an array equal element by element to the current one does
     * nothing. Otherwise the new ids are stored and registration restarts outside the lock.
     */
    public static void setSenderIds(Context context, String... senderIds) {
        if (senderIds == null) {
            return;
        }

        GarroRelCore core = getInstance(context);
        synchronized (core) {
            if (Arrays.equals(senderIds, core.senderIds)) {
                return;
            }
            core.senderIds = senderIds;
        }
        PushIntentService.startRegistration(context, senderIds);
    }

    /**
     * Reads the sender-id meta-data lazily, once. A leading "id:" is stripped and the rest is
     * split on commas, for example "id:123,456" gives {"123","456"}. Missing meta-data or a read
     * error caches an empty array, which is returned as null, and the manifest is not read again.
     */
    public static String[] getSenderIds(Context context) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            if (core.senderIds == null) {
                try {
                    Context app = context.getApplicationContext();
                    PackageManager pm = app.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                    String senderId = appInfo.metaData.getString(META_GCM_SENDER_ID);
                    if (senderId != null) {
                        if (senderId.startsWith("id:")) {
                            senderId = senderId.substring(3);
                        }

                        core.senderIds = senderId.split(",");
                    } else {
                        core.senderIds = new String[0];
                    }

                } catch (Exception ex) {
                    Log.w(TAG, "Error reading " + META_GCM_SENDER_ID);
                    core.senderIds = new String[0];
                }
            }

            return core.senderIds.length == 0 ? null : core.senderIds;
        }
    }

    /**
     * Delegates to the active tracker, which reports whether this context's manifest entry
     * disables commands.
     */
    public static boolean isCommandsDisabled(Context context) {
        return SessionTracker.getInstance().hasNoCommands(context);
    }

    public static EventCache getAnalyticsStore(Context context) {
        return GarroRelCore.getInstance(context).analytics;
    }

    public static void submitEvent(Context context, Event event) {
        getAnalyticsStore(context).log(event);
    }

    private static void submitUserData(Context context, Map<String, Object> data) {
        // Profile changes are logged as UserData events with a null tag and a one-entry attribute
        // map.
        getAnalyticsStore(context).log(new Event(Event.EventType.UserData, null, data));
    }

    public static CommandScheduler getCommandScheduler(Context context) {
        return getInstance(context).commands;
    }

    public static AdLoader getAdLoader(Context context) {
        return GarroRelCore.getInstance(context).adLoader;
    }

    public static FeedbackStore getFeedbackStore(Context context) {
        return getInstance(context).feedbackStore;
    }

    public static long getUnreadFeedbackCount(Context context) {
        return getFeedbackStore(context).getUnreadCount();
    }

    public static void addUnreadFeedbackListener(Context context, GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        getFeedbackStore(context).addUnreadListener(listener);
    }

    public static void removeUnreadFeedbackListener(Context context, GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        getFeedbackStore(context).removeUnreadListener(listener);
    }

    static String getApiKey(Context context) {
        return getInstance(context).apiKey;
    }

    static String getAdvertisingId(Context context) {
        return DeviceInfo.getAdvertisingId(context.getApplicationContext());
    }

    /**
     * An unknown (null) limit-ad-tracking value counts as not limited.
     */
    static boolean isAdTrackingLimited(Context context) {
        Boolean adTrackingLimited = DeviceInfo.getLimitAdTracking(context.getApplicationContext());
        return adTrackingLimited != null && adTrackingLimited;
    }

    /**
     * The device id is looked up with the stored application context and preferences, not the
     * caller's context.
     */
    static String getDeviceId(Context context) {
        GarroRelCore core = GarroRelCore.getInstance(context);
        return DeviceInfo.getDeviceId(core.appContext, core.prefs);
    }

    static String getUserAgent(Context context) {
        return getInstance(context).userAgent;
    }

    static String getInstanceId(Context context) {
        return getInstance(context).instanceId;
    }

    static String getSessionId(Context context) {
        return SessionTracker.getSessionId(context);
    }

    static String getPackageName(Context context) {
        return getInstance(context).packageName;
    }

    static String getInstallerPackageName(Context context) {
        return getInstance(context).installerPackage;
    }

    /**
     * App name and version name can change after construction, so both reads and writes lock the
     * instance.
     */
    public static void setAppName(Context context, CharSequence label) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            core.appName = label;
        }
    }

    public static CharSequence getAppName(Context context) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            return core.appName;
        }
    }

    public static void setVersionName(Context context, String versionName) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            core.versionName = versionName;
        }
    }

    static String getDefaultVersionName(Context context) {
        return getInstance(context).defaultVersion;
    }

    public static String getVersionName(Context context) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            return core.versionName;
        }
    }

    static int getVersionCode(Context context) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            return core.versionCode;
        }
    }

    /**
     * Builds a tag from the language and the lower-cased country, for example en and US give
     * "en-us". An empty language gives null, and an empty country gives just the language.
     */
    private static String formatLocale(Locale locale) {
        if (locale == null) {
            return null;
        }
        String language = locale.getLanguage();
        if (language == null || language.length() == 0) {
            return null;
        }
        String country = locale.getCountry();
        if (country != null && country.length() > 0) {
            language = language + "-" + country.toLowerCase(Locale.ENGLISH);
        }

        return language;
    }

    static String getLocale(Context context) {
        GarroRelCore core = getInstance(context);
        // Uses the application's configuration locale, not Locale.getDefault.
        return formatLocale(core.appContext.getResources().getConfiguration().locale);
    }

    static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static void setOptedOut(Context context, boolean optOut) {
        updateOptOut(context, optOut, false);
    }

    /**
     * Once the server has opted the user out, every user call is ignored. processServerMessage
     * only ever passes true, so the server opt-out stays in place and is reloaded from preferences
     * at the next construction.
     */
    private static void updateOptOut(Context context, boolean optOut, boolean byServer) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            if (!byServer && core.optedOutByServer)
                return;

            // Nothing happens when both the value and its source already match; a repeated user
            // opt-out, for example, skips the logging and the preference write.
            if (core.optedOut == optOut && core.optedOutByServer == byServer) {
                return;
            }

            if (optOut) {
                if (byServer) {
                    Log.i(TAG, "Received opt-out from server");
                } else {
                    Log.i(TAG, "User has opted out");
                }
            } else {
                Log.i(TAG, "User has opted in");
            }

            core.optedOut = optOut;
            core.optedOutByServer = byServer;

            // commit writes synchronously while the lock is held, so both flags are stored
            // together before the call returns.
            core.prefs.edit()
                    .putBoolean(SPREF_OPT_OUT, optOut)
                    .putBoolean(SPREF_OPT_OUT_SERVER, core.optedOutByServer)
                    .commit();
        }
    }

    public static boolean isOptedOut(Context context) {
        GarroRelCore core = getInstance(context);

        synchronized (core) {
            return core.optedOut;
        }
    }

    /**
     * Lowercase m and f are upper-cased, and anything else is logged and dropped. Unlike the
     * string setters, an unchanged value is still sent again as a UserData event.
     */
    public static void setGender(Context context, char gender) {
        if (gender =='m') {
            gender = 'M';
        }

        if (gender == 'f') {
            gender = 'F';
        }

        if (gender != 'M' && gender != 'F') {
            Log.d(TAG, "User gender must be \"M\" or \"F\"");
            return;
        }

        GarroRelCore core = getInstance(context);
        synchronized (core) {
            core.gender = gender;
        }
        submitUserData(context, Collections.<String, Object>singletonMap("gender", String.valueOf(gender)));
    }

    static Character getGender(Context context) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            return core.gender;
        }
    }

    public static void setAge(Context context, int age) {
        // Accepts 0 through 150 inclusive; for example, 151 or -1 is logged and ignored.
        if (age < 0 || age > 150) {
            Log.d(TAG, "Invalid age");
            return;
        }

        GarroRelCore core = getInstance(context);
        synchronized (core) {
            core.age = age;
        }

        submitUserData(context, Collections.<String, Object>singletonMap("age", age));
    }

    static Integer getAge(Context context) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            return core.age;
        }
    }

    public static void setEmail(Context context, String email) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            // Null or unchanged addresses are skipped. The format check only requires an @ and a
            // dot somewhere in the string.
            if (email == null || email.equals(core.email)) {
                return;
            }

            if (!email.contains("@") || !email.contains(".")) {
                Log.d(TAG, "Email address does not appear valid");
                return;
            }

            core.email = email;
        }

        // The event is submitted after the lock is released, so logging never happens while
        // holding the instance lock.
        submitUserData(context, Collections.<String, Object>singletonMap("email", email));
    }

    public static void setUsername(Context context, String username) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            if (username == null || username.equals(core.username)) {
                return;
            }

            core.username = username;
        }

        submitUserData(context, Collections.<String, Object>singletonMap("username", username));
    }

    public static void setUserId(Context context, String userId) {
        GarroRelCore core = getInstance(context);
        synchronized (core) {
            if (userId == null || userId.equals(core.userId)) {
                return;
            }

            core.userId = userId;
        }

        submitUserData(context, Collections.<String, Object>singletonMap("userid", userId));
    }

    static boolean isProductionDevice(Context context) {
        return getInstance(context).production;
    }

    /**
     * A missing key gives null. A null metaData Bundle throws inside the try, which is logged and
     * also gives null.
     */
    private static String readApiKeyFromManifest(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo;
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData.getString(META_API_KEY);
        } catch (Exception e) {
            Log.w(TAG, "Error reading " + META_API_KEY);
        }
        return null;
    }

    /**
     * opt_out can only switch opt-out on, never off. The analytics and command sections are passed
     * on only when present as JSON objects.
     */
    static void processServerMessage(Context context, JSONObject config) throws JSONException {
        GarroRelCore core = getInstance(context);
        if (config.optBoolean("opt_out")) {
            updateOptOut(context, true, true);
        }

        JSONObject analyticsConfig = config.optJSONObject("analytics");
        if (analyticsConfig != null) {
            core.analytics.applyConfig(analyticsConfig);
        }

        JSONObject commandConfig = config.optJSONObject("command");
        if (commandConfig != null) {
            core.commands.updateConfig(commandConfig);
        }
    }

    /**
     * On API 19+ ART is detected by looking for core-libart.jar in the boot class path. On lower
     * levels or on any error the result is false, and the user agent then says Dalvik.
     */
    private static boolean isArtRuntime() {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                String bootClassPath = System.getProperty("java.boot.class.path", "");
                return bootClassPath.contains("core-libart.jar");
            } catch (Exception e) {
                // ignored
            }
        }
        return false;
    }

    static boolean isLargeScreen(Context context) {
        // Masks out the size bits, so LARGE and anything above it, such as XLARGE, count as large.
        int screenSize = getInstance(context).appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Result has the form "App/ver (Linux; U; ART vmver; Android rel; Model Build/ID) AndroidSDK/n
     * GarroRel/2.0.4". A missing app name falls back to "GarroRel", and an empty release
     * falls back to "1.0".
     */
    private static String buildUserAgent(CharSequence appName, String version) {
        StringBuilder builder = new StringBuilder(64);

        if (appName != null) {
            // Uri.encode percent-escapes spaces and reserved characters, for example "My App"
            // becomes "My%20App".
            builder.append(Uri.encode(appName.toString()));
        } else {
            builder.append("GarroRel");
        }

        builder.append("/").append(Uri.encode(version)).append(" (Linux; U; ");

        if (isArtRuntime()) {
            builder.append("ART ");
        } else {
            builder.append("Dalvik ");
        }

        builder.append(System.getProperty("java.vm.version"));
        builder.append("; Android ");
        String deviceVersion = Build.VERSION.RELEASE;
        builder.append(deviceVersion != null && deviceVersion.length() > 0 ? deviceVersion : "1.0");

        String deviceModel = Build.MODEL;
        // An empty model or build id is treated as missing. If both are missing, the whole ";
        // model Build/id" part is left out.
        if (deviceModel != null && deviceModel.length() == 0) {
            deviceModel = null;
        }

        String deviceBuild = Build.ID;
        if (deviceBuild != null && deviceBuild.length() == 0) {
            deviceBuild = null;
        }

        if (deviceModel != null || deviceBuild != null) {
            builder.append("; ");
            if (deviceModel != null) {
                builder.append(deviceModel);
            }

            if (deviceBuild != null) {
                builder.append(" Build/").append(deviceBuild);
            }
        }

        builder.append(")");
        builder.append(" AndroidSDK/").append(Build.VERSION.SDK_INT);
        builder.append(" GarroRel/").append(GarroRelCore.VERSION);
        return builder.toString();
    }

    @TargetApi(18)
    private static boolean isMockLocation(Location location) {
        if (location == null) {
            return false;
        }

        // isFromMockProvider is called by reflection on API 18+. Below that, or on failure, the
        // fix is treated as real.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                Method isMockProviderFn = location.getClass().getMethod("isFromMockProvider");
                return (Boolean) isMockProviderFn.invoke(location);
            } catch (Throwable t) {
                // ignored
            }
        }

        return false;
    }

    /**
     * Only the first argument is checked for a mock provider. A mock first fix is always discarded
     * in favour of the second, even when the second is null.
     */
    private static Location pickBetterLocation(Location one, Location two) {

        if (isMockLocation(one)) {
            return two;
        }

        if (two == null) {
            return one;
        }

        if (one == null) {
            return two;
        }

        // Fixes more than two minutes apart are decided by age alone
        long timeDiff = one.getTime() - two.getTime();
        // Example: one at 200000 ms and two at 50000 ms differ by 150000, which is more than
        // 120000, so one wins whatever its accuracy.
        boolean muchNewer = timeDiff > 120000L;
        boolean muchOlder = timeDiff < -120000L;
        boolean newer = timeDiff > 0;

        if (muchNewer) {
            return one;
        } else if (muchOlder) {
            return two;
        }

        // Accuracy is a radius in metres, so a positive difference means one is less accurate. The
        // float difference is truncated to int, so 50.0 - 20.0 gives 30: accLess is true and
        // accMuchLess is false.
        int accDiff = (int) (one.getAccuracy() - two.getAccuracy());
        boolean accLess = accDiff > 0;
        boolean accMore = accDiff < 0;
        boolean accMuchLess = accDiff > 200;
        String otherProvider = two.getProvider();
        String provider = one.getProvider();

        // True when both fixes come from the same provider, or when both providers are null.
        boolean sameProvider = otherProvider == null ? provider == null : otherProvider.equals(provider);

        // A more accurate fix wins, and a newer fix that is no less accurate wins. A newer fix up
        // to 200 m less accurate wins only from the same provider. Example: one is 60 s newer and
        // 30 m worse from the same provider, so one is kept; from another provider, two is kept.
        if (accMore) {
            return one;
        } else if (newer && !accLess) {
            return one;
        } else if (newer && !accMuchLess && sameProvider) {
            return one;
        }

        return two;
    }

    /**
     * Passes each provider's last fix through pickBetterLocation, with the new fix first and the
     * current best second, so a mock fix never replaces the best. A provider that throws, such as
     * with a SecurityException, is skipped. A failure getting the manager or provider list is
     * logged and gives null.
     */
    static Location getLastKnownLocation(Context context) {
        GarroRelCore core = getInstance(context);
        try {
            LocationManager locationManager = (LocationManager) core.appContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();

            Location location = null;

            for (String providerName : providers) {
                try {
                    Location lastKnown = locationManager.getLastKnownLocation(providerName);
                    location = pickBetterLocation(lastKnown, location);
                } catch (Exception e) {
                    /* ignored */
                }
            }

            return location;

        } catch (Exception ex) {
            Log.d(TAG, "Failed to fetch last known location", ex);
        }

        return null;
    }

    private static int applyDipToPixels(DisplayMetrics metrics, int dip) {
        // applyDimension multiplies by density and the cast truncates, for example 7 dip at
        // density 1.5 gives 10.5, which becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    public static int dipToPixels(Context context, int dip) {
        return applyDipToPixels(context.getResources().getDisplayMetrics(), dip);
    }

    public static int pixelsToDip(DisplayMetrics metrics, int pixels) {
        // Adding 0.5 before truncating rounds to nearest, for example 301 px at density 2.0 gives
        // 150.5 + 0.5, which becomes 151.
        return (int) (pixels / metrics.density + 0.5f);
    }


}
