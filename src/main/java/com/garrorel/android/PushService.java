/*
 * Starts this push service for an intent while holding a wake lock tied to that intent, and
 * releases the lock at once if startService returns null.
 */
package com.garrorel.android;

import android.content.Context;
import android.content.Intent;

import com.garrorel.android.internal.PushIntentService;
import com.garrorel.android.internal.WakeLockManager;

public final class PushService extends PushIntentService {

	static void startPush(Context context, Intent i) {
		WakeLockManager.acquireWakeLock(context, i, true);
		i.setClassName(context, PushService.class.getName());
		if (context.startService(i) == null) {
			// Couldn't start service, release wake lock
			WakeLockManager.releaseWakeLock(i);
		}
	}

}
