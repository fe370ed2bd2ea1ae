/*
 * Handles push broadcasts by action. RECEIVE builds and posts a notification, OPEN reports the
 * open and launches an activity, and DISMISS reports the dismissal and then calls the onDismissed
 * hook. The notification it builds carries OPEN and DISMISS broadcasts that hold the original push
 * extras and target the app's own package, so taps and swipe-aways come back to this receiver.
 * Subclasses change the icon, the notification, its display and the open behaviour through the
 * protected methods, while onReceive itself stays final.
 */
package com.garrorel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.garrorel.android.internal.DeviceInfo;
import com.garrorel.android.internal.NotificationHelper;
import com.garrorel.android.internal.PushIntentService;

import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

public class PushBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE = "com.garrorel.android.push.intent.RECEIVE";
	public static final String ACTION_DISMISS = "com.garrorel.android.push.intent.DISMISS";

	/*
		Intent processor
	*/

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// PushMessage throws IllegalArgumentException when the "_ap" extra is missing, so such an
		// intent fails here for every action.
		PushMessage message = new PushMessage(intent);
		switch (action) {
		case ACTION_RECEIVE:
			showNotification(context, message);
			break;

		// This literal must match the action set on the content intent in buildNotification.
		case "com.garrorel.android.push.intent.OPEN":
			reportOpened(context, message);
			openPushMessage(context, message);
			break;

		case ACTION_DISMISS:
			reportDismissed(context, message);
			onDismissed(context, message);
			break;

		default:
			break;
		}
	}

	/**
	 * Report push opened
	 *
	 * @param message push information
	 */
	private void reportOpened(Context context, PushMessage message) {
		PushIntentService.reportPushOpened(context, message.id);
	}

	/**
	 * Report push dismissed.
	 *
	 * @param message push information
	 */
	private void reportDismissed(Context context, PushMessage message) {
		PushIntentService.reportPushDismissed(context, message.id);
	}

	/*
		onDismissed
	*/

	protected void onDismissed(Context context, PushMessage message) {
		// Override me
	}

	/*
		notification presentation
	*/

	/**
	 * Return the small icon of the notification.
	 * GarroRel reads the notification resource ID from receiver meta data:
	 *
	 * <receiver android:name="your.app.package.YourGarroRelPushBroadcastReceiver" >
	 *     <meta-data android:name="com.garrorel.android.push.icon"
	 *                android:resource="@drawable/your_custom_icon" />
	 * </receiver>
	 *
	 * @return icon resource id
	 */
	protected int getIconResId(Context context, PushMessage message) {
		try {
			PackageManager pm = context.getPackageManager();
			// Uses getClass() so that the manifest entry of the registered subclass is read, not
			// the entry of this base class.
			ActivityInfo receiverInfo = pm.getReceiverInfo(new ComponentName(context, getClass()), PackageManager.GET_META_DATA);
			if (receiverInfo.metaData != null) {
				// Bundle.getInt returns 0 for a missing key, so 0 means no icon was configured.
				int icon = receiverInfo.metaData.getInt("com.garrorel.android.push.icon");
				if (icon != 0) {
					return icon;
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		// Falls back to the app icon when there is no meta-data, no icon entry, or the receiver is
		// not found.
		return DeviceInfo.getAppIconResId(context);
	}

	/**
	 * Shared by all instances. Each PendingIntent takes the next code: the first notification uses
	 * 1 and 2, the next uses 3 and 4. This keeps FLAG_UPDATE_CURRENT from replacing the extras of
	 * intents that belong to earlier notifications.
	 */
	private static final AtomicInteger requestCodes = new AtomicInteger();

	/**
	 * Builds the default notification for a push message.
	 */
	private Notification buildNotification(Context context, PushMessage message) {
		NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder(context);

		// A push without a title shows the app label instead.
		CharSequence contentTitle = message.contentTitle == null ? DeviceInfo.getAppLabel(context) : message.contentTitle;
		CharSequence contentText = message.contentText;
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setTicker(contentTitle + ": " + contentText);

		// small icon
		builder.setIcon(getIconResId(context, message));

		// set default actions
		String packageName = context.getPackageName();

		Intent open = new Intent("com.garrorel.android.push.intent.OPEN");
		open.putExtras(message.intent);
		open.setPackage(packageName);
		builder.setContentIntent(PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(),
			open, PendingIntent.FLAG_UPDATE_CURRENT));

		Intent dismiss = new Intent(ACTION_DISMISS);
		dismiss.putExtras(message.intent);
		dismiss.setPackage(packageName);
		builder.setDeleteIntent(PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(),
			dismiss, PendingIntent.FLAG_UPDATE_CURRENT));

		// flags
		builder.setDefaults(Notification.DEFAULT_ALL);
		// The sound value decides the defaults: "default" keeps all system defaults, null removes
		// the default sound and plays nothing, and any other string is parsed as a sound URI.
		if (!"default".equals(message.sound)) {
			// DEFAULT_ALL includes DEFAULT_SOUND, so XOR clears only the sound bit and keeps
			// lights and vibration.
			builder.setDefaults(Notification.DEFAULT_ALL ^ Notification.DEFAULT_SOUND);
			if (message.sound != null) {
				builder.setSound(Uri.parse(message.sound));
			}
		}
		builder.setPriority(message.priority);

		// big text style
		if (contentText != null) {
			builder.setStyle(new NotificationHelper.BigTextStyle().setBigText(contentText));
		}

		// cancel on tap
		builder.setAutoCancel(true);

		return builder.build();
	}

	protected Notification createNotification(Context context, PushMessage message) {
		return buildNotification(context, message);
	}

	protected void showNotification(Context context, PushMessage message) {
		Log.i("GarroRelPush", "onPushReceive: " + message.intent);

		Notification notification = createNotification(context, message);
		// A subclass can return null from createNotification to skip showing the push.
		if (notification == null) return;

		// Each post gets a new id from the clock. Posts in different milliseconds add
		// notifications, while two in the same millisecond share the tag and id pair, so the later
		// one replaces the earlier.
		int notificationId = (int) System.currentTimeMillis();
		String notificationTag = "ap";

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.notify(notificationTag, notificationId, notification);
		} catch (SecurityException e) {
			// Retry without vibration
			notification.defaults &= ~Notification.DEFAULT_VIBRATE;
			// If this second attempt also throws, the exception leaves onReceive.
			notificationManager.notify(notificationTag, notificationId, notification);
		}
	}

	/*
		notification opened
	*/

	protected void openPushMessage(Context context, PushMessage message) {
		Log.i("GarroRelPush", "onNotificationOpen: " + message.intent);
		Intent app = null;

		// 1. open the push URI if available
		if (message.uri != null) {
			try {
				// Accepts any intent URI the push carries, including ones that name a component or
				// add flags; the lines below strip those parts.
				app = Intent.parseUri(message.uri, 0);
				app.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and selector, and adding the BROWSABLE category, makes
				// the system resolve the intent from its data and action instead of sending it to
				// a component named in the push.
				app.setComponent(null);
				app.setSelector(null);
				// Removes every URI grant flag, so the launched activity gets no URI permissions
				// from the push text.
				app.setFlags(app.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
			} catch (URISyntaxException e) {
				Log.e("GarroRelPush", "Error parsing push open uri", e);
			}
		}

		// 2. open application if not
		if (app == null) {
			String packageName = context.getPackageName();
			// getLaunchIntentForPackage returns null when the app has no launcher activity, which
			// is the case handled next.
			app = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (app == null) {
				Log.w("GarroRelPush", "Unable to find an intent to launch push message");
				return;
			}
			// Push extras are copied only on this fallback path; an intent built from the push URI
			// does not get them.
			app.putExtras(message.intent);
		}
		// Starting an activity from a receiver's non-activity Context requires
		// FLAG_ACTIVITY_NEW_TASK.
		app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(app);
	}

}
