/*
 * A background service that handles push work one intent at a time on a single worker thread.
 * onCreate instantiates the known provider classes and keeps those whose canHandle accepts this
 * service. onHandleIntent passes every intent to each kept provider, then acts on the library's
 * own actions: start registration, open customer support, and count customer-support open and
 * close. Callers such as startRegistration take a wake lock tied to the intent, and
 * onHandleIntent's finally block releases it. The static helpers post feedback notifications, and
 * they suppress them while the open count is above zero. They also log push opened and dismissed
 * analytics events.
 */
package com.garrorel.android.internal;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.PushMessage;
import com.garrorel.android.PushService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base IntentService that loads the push providers, handles push registration and customer
 * support actions, and shows notifications for feedback push messages.
 */
public abstract class PushIntentService extends IntentService {

    /**
     * Filled once in onCreate and possibly empty, in which case only the action switch in
     * onHandleIntent does any work.
     */
    private final List<IntentHandler> providers = new ArrayList<IntentHandler>();

    public PushIntentService() {
        // Names the IntentService worker thread.
        super("GarroRelPushService");
    }

    static void startRegistration(Context context, String[] gcmSenderIds) {
	    Intent i = new Intent("com.garrorel.android.push.intent.START_REGISTER");
        i.putExtra("gcm_sender_ids", gcmSenderIds);
	    // The wake lock is taken before startService and tied to this intent, so the device stays
	    // awake until onHandleIntent releases it.
	    WakeLockManager.acquireWakeLock(context, i, false);
        i.setClassName(context, PushService.class.getName());
        // startService returns null when no matching service exists. The lock is then released so
        // it is not held, and the error is thrown only when GCM sender ids were supplied.
        if (context.startService(i) == null) {
            WakeLockManager.releaseWakeLock(i);
			if (gcmSenderIds != null && gcmSenderIds.length > 0) {
				throw new IllegalStateException(
					"Application defined GCM Sender Ids, but is missing the GarroRel push service.\n" +
					"You can fix this by adding the following to your AndroidManifest.xml file:\n" +
					"<service android:name=\"com.garrorel.android.PushService\"" +
					" android:label=\"GarroRel Push Service\"/>"
				);
			}
        }
    }

    ////////////////////////////////// Push notifications //////////////////

    private static int getNotificationIcon(Context context) {
        try {
            ComponentName component = new ComponentName(context, PushService.class);
            PackageManager pm = context.getPackageManager();
            // The service's meta-data is read via getServiceInfo; an icon of 0 or any lookup
            // failure falls back to the app icon.
            ServiceInfo si = pm.getServiceInfo(component, PackageManager.GET_META_DATA);
            Bundle md = si.metaData;
            if (md != null && md.getInt("com.garrorel.android.push.icon") != 0) {
                return md.getInt("com.garrorel.android.push.icon");
            }
        } catch (PackageManager.NameNotFoundException e) { }
        return DeviceInfo.getAppIconResId(context);
    }

    /**
     * Gives each notification's PendingIntent its own request code. Intents that differ only in
     * extras match, so with one shared code FLAG_UPDATE_CURRENT would overwrite an earlier
     * notification's extras.
     */
    private static final AtomicInteger requestCodes = new AtomicInteger();

    private static Notification buildNotification(Context context, PushMessage push) {

        NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder(context);

        CharSequence contentTitle = push.contentTitle != null ? push.contentTitle
            : DeviceInfo.getAppLabel(context);
        CharSequence contentText = push.contentText;

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setTicker(contentTitle + ": " + contentText);
        builder.setIcon(getNotificationIcon(context));

        Intent intent = new Intent("com.garrorel.android.push.intent.FEEDBACK_OPEN");
        // Tapping starts PushService with FEEDBACK_OPEN and the push's extras, which
        // onHandleIntent turns into the customer support screen.
        intent.setClass(context, PushService.class);
        intent.putExtras(push.intent);
        PendingIntent pi = PendingIntent.getService(context,  requestCodes.incrementAndGet(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);

        builder.setDefaults(Notification.DEFAULT_ALL);
        // With "default", all defaults apply. Any other value drops the default sound and plays
        // that URI. A null sound gives no sound, while vibration and lights stay default.
        if (!"default".equals(push.sound)) {
            builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND);
            if (push.sound != null) {
                builder.setSound(Uri.parse(push.sound));
            }
        }
        builder.setPriority(push.priority);

        // The expanded big-text style is set only when there is body text.
        if (contentText != null) {
            builder.setStyle(
                new NotificationHelper.BigTextStyle().setBigText(contentText));
        }

        builder.setAutoCancel(true);

        return builder.build();
    }

    /**
     * Counts CS_OPEN minus CS_CLOSE intents, floored at zero; a nonzero value means customer
     * support is showing.
     */
    private static int customerSupportOpenCount = 0;

    static void showNotification(Context context, PushMessage push) {
        // The push is recorded and a fetch is scheduled even when the notification is then
        // suppressed.
        GarroRelCore.getFeedbackStore(context).onPushMessage(push);
        GarroRelCore.getCommandScheduler(context).scheduleFetch();
        if (customerSupportOpenCount > 0) {
            // don't display notification if customer support is open
            return;
        }
        Notification n = buildNotification(context, push);
        if (n == null) return;
        // The current time truncated to int gives a new id each millisecond, so successive
        // feedback notifications under the shared tag do not replace one another.
        int id = (int) System.currentTimeMillis();
        final String tag = "ap_fb";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nm.notify(tag, id, n);
        } catch (SecurityException e) {
            // retry without vibration
            n.defaults &= ~Notification.DEFAULT_VIBRATE;
            nm.notify(tag, id, n);
        }
    }

    /**
     * Tried in this order in onCreate; newInstance needs each class to have an accessible
     * no-argument constructor.
     */
    private static final List<Class<? extends IntentHandler>> providerClasses =
		Arrays.asList(GcmPushHandler.class, AdmPushHandler.class);

    @Override
    public void onCreate() {
        super.onCreate();
		for (Class<? extends IntentHandler> pc: providerClasses) {
			try {
				IntentHandler p = pc.newInstance();
				// A class that fails to load or instantiate is logged and skipped, so the other
				// provider still loads.
				if (p.canHandle(this)) {
					providers.add(p);
				}
			} catch (Exception e) {
				Log.d("GarroRelPush", "Failed to load push provider class: " + pc.toString(), e);
			}
		}
    }

    @Override
    public final void onHandleIntent(Intent intent) {
    	try {
	        final Context ctx = getApplicationContext();
	        String action = intent.getAction();
			// Every intent reaches every provider before the switch, so providers can act on their
			// own actions; an action not listed below has no further effect here.
			for (IntentHandler provider: providers) {
				provider.handleIntent(this, intent);
			}
	        switch (action) {
	        case "com.garrorel.android.push.intent.START_REGISTER":
	            // Missing permissions are only logged, and registration goes ahead regardless.
	            checkPermissions();
	            for (IntentHandler provider: providers) {
	                try {
	                    // Exceptions are caught per provider, so one failing registration does not
	                    // stop the rest.
	                    provider.register(this, intent);
	                } catch (Exception e) {
	                    Log.d("GarroRelPush",
	                        "Exception registering with push provider: " + provider.getClass().toString(), e);
	                }
	            }
	            break;
	        case "com.garrorel.android.push.intent.FEEDBACK_OPEN":
	            GarroRelActivity.startCustomerSupportActivity(ctx, null);
	            break;
			case "com.garrorel.android.push.intent.CS_OPEN":
				// These changes happen only here, one intent at a time on the worker thread, which
				// is why the notify helpers route through the service.
				customerSupportOpenCount++;
				break;
			case "com.garrorel.android.push.intent.CS_CLOSE":
				customerSupportOpenCount--;
				// Floor example: close, close, open leaves the count at 1, not -1.
				if (customerSupportOpenCount < 0) {
					customerSupportOpenCount = 0;
				}
				break;
	        }
    	} finally {
    		// Runs for every intent, success or exception, so the lock acquired in
    		// startRegistration is never left held.
    		WakeLockManager.releaseWakeLock(intent);
    	}
    }

    private void checkPermissions() {
        PackageManager pm = getPackageManager();
        String pkg = getPackageName();
        String permission = Manifest.permission.VIBRATE;
        // Only logs, unlike the missing-service case in startRegistration, which throws.
        if (pm.checkPermission(permission, pkg) != PackageManager.PERMISSION_GRANTED) {
            String message = "Package does not have permission " + permission +
                " required by push." +
                "\nYou can fix this by adding the following to your AndroidManifest.xml file:" +
                "\n<uses-permission android:name=\"" + permission + "\" />";
            Log.e("GarroRelPush", message);
        }
        WakeLockManager.checkWakeLockPermission(this);

		// Called once checks are done; the work done by checkManifest is defined by each provider.
		for (IntentHandler provider: providers) {
			provider.checkManifest(this);
		}
    }

    static void notifyCustomerSupportOpened(Context context) {
        Intent i = new Intent("com.garrorel.android.push.intent.CS_OPEN");
        i.setClass(context, PushService.class);
        context.startService(i);
    }

	static void notifyCustomerSupportClosed(Context context) {
		Intent i = new Intent("com.garrorel.android.push.intent.CS_CLOSE");
		i.setClass(context, PushService.class);
		context.startService(i);
	}

	/**
	 * Reports that the push message with the given id was opened.
	 */
	public static void reportPushOpened(Context context, String pushId) {
		// A null id logs nothing.
		if (pushId == null) {
			return;
		}
		EventCache cache = GarroRelCore.getAnalyticsStore(context);
		Event e = new Event(Event.EventType.OpenedPush, null, Collections.singletonMap("id", pushId));
		// Logged straight to the analytics store, with no completion listener, unlike the
		// registration event.
		cache.log(e);
	}

	/**
	 * Reports that the push message with the given id was dismissed.
	 */
	public static void reportPushDismissed(Context context, String pushId) {
		// A null id logs nothing, as with reportPushOpened.
		if (pushId == null) {
			return;
		}
		EventCache cache = GarroRelCore.getAnalyticsStore(context);
		Event e = new Event(Event.EventType.DismissedPush, null, Collections.singletonMap("id", pushId));
		cache.log(e);
	}
}
