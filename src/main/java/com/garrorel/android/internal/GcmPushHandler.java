/*
 * Registers the app for push messages by sending a REGISTER intent to the Google services package,
 * then reacts to the broadcasts that reach handleIntent. A registration result either passes on a
 * new id or reports that the app is unregistered. On SERVICE_NOT_AVAILABLE it sets an alarm that
 * later fires a retry broadcast limited to this package, which also comes back through
 * handleIntent, and the stored backoff doubles while it is below maxBackoffMs. RECEIVE messages
 * without a message type go to deliverPush. checkManifest checks the permission and receiver
 * declarations this flow needs and throws IllegalStateException with a manifest snippet when one
 * is missing.
 */
package com.garrorel.android.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

// Push delivery provider based on Google Cloud Messaging (GCM).
/* package */ final class GcmPushHandler extends BasePushProvider {
    @Override
    public String getName() {
        return "gcm";
    }

    @Override
    public boolean canHandle(Context context) {
        // Reports support without any check, so this provider is chosen wherever it is asked.
        return true;
    }

    /**
     * Joins the ids with commas and no spaces, e.g. {"a","b","c"} gives "a,b,c", and a single id
     * is returned as it is. A null or empty array throws IllegalArgumentException, so callers must
     * pass at least one id.
     */
    private static String joinSenderIds(String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }

        StringBuilder sb = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; i++) {
            sb.append(',').append(senderIds[i]);
        }
        return sb.toString();
    }

    /**
     * Formats only when the "GarroRelPush" tag is loggable at the given level, so disabled
     * levels cost no string building.
     */
    private static void logWithLevel(int level, String format, Object... args) {
        if (Log.isLoggable("GarroRelPush", level)) {
            Log.println(level, "GarroRelPush", String.format(format, args));
        }
    }

    /**
     * Returns whether startService found a service for the REGISTER intent. True only means the
     * request was sent; the outcome is handled separately when a REGISTRATION broadcast reaches
     * handleIntent.
     */
    private static boolean registerWithGcm(Context context, String... senderIds) {
        String senders = joinSenderIds(senderIds);
        logWithLevel(Log.VERBOSE, "Registering app for senders %s", senders);

        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Limits the REGISTER intent to that single package, so no other app's service can resolve
        // it.
        regIntent.setPackage("com.google.android.gsf");
        // The "app" extra holds a PendingIntent created by this app, from which the receiving side
        // can tell which package is calling.
        regIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        regIntent.putExtra("sender", senders);

        return context.startService(regIntent) != null;
    }

    @Override
    public boolean requestRegistration(Context context, Intent intent) {
        String[] senderIds = intent.getStringArrayExtra("gcm_sender_ids");
        // A missing or empty sender list returns false before the backoff is touched and before
        // joinSenderIds would throw.
        if (senderIds == null || senderIds.length == 0) {
            return false;
        }

        // Resets the backoff before each explicit request; only the SERVICE_NOT_AVAILABLE path
        // below grows it.
        resetBackoff(context);
        return registerWithGcm(context, senderIds);
    }

    /**
     * Checks the extras in priority order: a registration id wins even if an error is also set,
     * then unregistered. Only SERVICE_NOT_AVAILABLE is retried, and any other error, or none at
     * all, is logged and dropped.
     */
    private void handleRegistrationResult(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");

        if (registrationId != null) {  // success!
            onRegistrationId(context, registrationId);
        } else if (unregistered != null) {  // Unregistered
            onUnregistered(context);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            int backoffMs = getBackoffMs(context);
            // Jitter keeps delta within [backoffMs/2, backoffMs*3/2). E.g. backoffMs 4000 gives
            // nextInt values 0..3999 and a delta of 2000..5999 ms. backoffMs must be positive, or
            // nextInt throws.
            int delta = backoffMs / 2 + random.nextInt(backoffMs);
            Log.d("GarroRelPush", "Scheduling GCM registration retry in " + delta);
            Intent retryIntent = new Intent("com.garrorel.android.intent.GCM_RETRY");
            // Restricting the retry broadcast to this package pairs with the package check in
            // handleIntent.
            retryIntent.setPackage(context.getPackageName());
            // The same request code and an equal intent give the same PendingIntent each time, so
            // set() replaces any pending retry alarm instead of adding a second one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, so a retry that falls due during sleep
            // fires when the device next wakes.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delta, alarmIntent);

            // Doubles only while the stored value is below maxBackoffMs, so a value just under the
            // limit can still double past it once. E.g. a limit of 60000 and 40000 stores 80000,
            // and after that it stops growing.
            if (backoffMs < maxBackoffMs) {
                setBackoffMs(context, backoffMs * 2);
            }
        } else {
            Log.v("GarroRelPush", "Failed to register with GCM, not retrying; error=" + error);
        }
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        // Switches to the application context before it is passed to registration, retry
        // scheduling and delivery, since that context outlives the receiver context passed in.
        context = context.getApplicationContext();

        // The intent must carry an action, because a switch on a null String throws
        // NullPointerException. Actions not listed fall through and are ignored.
        switch (intent.getAction()) {
            case "com.google.android.c2dm.intent.REGISTRATION":
                handleRegistrationResult(context, intent);
                break;

            case "com.google.android.c2dm.intent.RECEIVE":
                String messageType = intent.getStringExtra("message_type");

                // Any non-null message_type is logged and dropped; only plain data messages reach
                // deliverPush.
                if (messageType != null) {
                    // This is a special message.
                    Log.i("GarroRelPush", "Ignoring unknown special message type " + messageType + "; intent=" + intent);
                } else {
                    deliverPush(context, intent);
                }

                break;

            case "com.garrorel.android.intent.GCM_RETRY":
                String targetPackage = intent.getPackage();
                // Acts only on retry broadcasts aimed at this package, which matches the
                // setPackage call used when scheduling them.
                if (targetPackage == null || !targetPackage.equals(context.getPackageName())) {
                    break;
                }

                // The alarm intent carries no senders, so they are read again from the stored
                // configuration. The backoff is not reset here, so repeated failures keep
                // lengthening the delay.
                String[] senderIds = GarroRelCore.getSenderIds(context);
                registerWithGcm(context, senderIds);
                break;
        }
    }

    @Override
    public void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkgname = context.getPackageName();
        // E.g. package "com.example.app" needs "com.example.app.permission.C2D_MESSAGE".
        String c2dmPerm = pkgname + ".permission.C2D_MESSAGE";

        try {
            // NameNotFoundException here means no installed package defines this permission.
            pm.getPermissionInfo(c2dmPerm, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package does not have permission " + c2dmPerm + " required by GCM." +
                    "\nYou can fix this by adding the following to your AndroidManifest.xml file:" +
                    "\n<permission android:name=\"" + c2dmPerm + "\" android:protectionLevel=\"signature\" />" +
                    "\n<uses-permission android:name=\"" + c2dmPerm + "\" />");
        }

        ActivityInfo receiver;

        // This catch also takes the IllegalStateExceptions thrown inside the block, including
        // those from checkReceiverFilter, and rethrows each one with the receiver snippet added.
        // Every receiver problem therefore gets the same remedy text.
        try {
            PackageInfo packageInfo;

            try {
                packageInfo = pm.getPackageInfo(pkgname, PackageManager.GET_RECEIVERS);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Could not get receivers for package " + pkgname);
            }

            ActivityInfo[] receivers = packageInfo.receivers;

            if (receivers == null || receivers.length == 0) {
                throw new IllegalStateException("No receiver for package " + pkgname);
            }

            receiver = null;

            for (ActivityInfo r : receivers) {
                // Matches the fully qualified class name exactly, and the first match wins.
                if (r.name.equals("com.garrorel.android.GCMBroadcastReceiver")) {
                    receiver = r;
                    break;
                }
            }

            if (receiver == null) {
                throw new IllegalStateException("Could not find receiver: com.garrorel.android.GCMBroadcastReceiver");
            }

            // The receiver must be guarded by the SEND permission, so only holders of that
            // permission can send it these broadcasts.
            if (!"com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
                throw new IllegalStateException("com.garrorel.android.GCMBroadcastReceiver requires permission com.google.android.c2dm.permission.SEND");
            }

            // The REGISTRATION filter is checked first, and the first missing action throws.
            checkReceiverFilter(context, receiver, "com.google.android.c2dm.intent.REGISTRATION");
            checkReceiverFilter(context, receiver, "com.google.android.c2dm.intent.RECEIVE");
        } catch (IllegalStateException e) {
            throw new IllegalStateException(e.getMessage() +
                    "\nYou can fix this by adding or updating the following in your AndroidManifest.xml file:" +
                    "\n<receiver" +
                    "\n      android:name=\"com.garrorel.android.GCMBroadcastReceiver\"" +
                    "\n      android:permission=\"com.google.android.c2dm.permission.SEND\">" +
                    "\n      <intent-filter>" +
                    "\n          <action android:name=\"com.google.android.c2dm.intent.RECEIVE\" />" +
                    "\n          <action android:name=\"com.google.android.c2dm.intent.REGISTRATION\" />" +
                    "\n          <category android:name=\"" + pkgname + "\" />" +
                    "\n      </intent-filter>" +
                    "\n</receiver>");
        }
    }

    /**
     * Resolves a broadcast for the action that is limited to this package and carries the package
     * name as a category. A filter only matches if it lists every category of the intent, so a
     * filter that lacks the package category fails here even if its action is right.
     */
    private static void checkReceiverFilter(Context context, ActivityInfo receiver, String action) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.addCategory(packageName);

        List<ResolveInfo> resolveInfoList = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        boolean found = false;

        for (ResolveInfo ri : resolveInfoList) {
            if (ri.activityInfo.name.equals(receiver.name)) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new IllegalStateException("Receiver " + receiver.name + " is missing " + action + " action intent filter");
        }
    }
}
