/*
 * Keeps one push service's registration and retry state in the shared "com.garrorel.push"
 * preferences, with each key prefixed by the provider name. A concrete subclass starts
 * registration through register. It later reports the outcome through onRegistrationId or
 * onUnregistered, and each of these resets the backoff to its 3000 ms default. A new or changed
 * registration id is stored with the app version code and reported as a RegisterPush analytics
 * event. When that event completes, the registration is marked on the server for seven days.
 * Incoming push intents go to deliverPush, which either shows a feedback notification or
 * rebroadcasts them inside the app.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.garrorel.android.PushMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

abstract class BasePushProvider implements IntentHandler {
	static final Random random = new Random();
	/**
	 * One hour: 3600 s × 1000 = 3,600,000 ms.
	 */
	static final int maxBackoffMs = (int)TimeUnit.SECONDS.toMillis(3600L);

	/**
	 * Subclass hook, called by register only after the backoff has been reset; register returns
	 * its result unchanged.
	 */
	protected abstract boolean requestRegistration(Context context, Intent intent);

	/**
	 * Namespaces every key by provider name, so providers sharing one preferences file keep
	 * separate backoff, registration and server state; a name N gives keys such as N.backoff_ms.
	 */
	private String prefixKey(String key) {
		return getName() + "." + key;
	}

    private void registerWithServer(final Context context, final String registrationId) {
        // A null id, or one that differs from the stored id, drops the stored id together with the
        // on-server flag and expiry, so the check below fails and the id is reported again.
        if (registrationId == null || !registrationId.equals(getStoredRegistrationId(context))) {
			clearRegistration(context);
        }

        if (!isRegisteredOnServer(context)) {
			// Stored before the event is queued, so a later call with the same id passes the
			// equality check above; a null id removes the entry instead.
			storeRegistration(context, registrationId);
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("service", getName());
			if (registrationId != null) {
            	props.put("token", registrationId);
			}
            props.put("package", context.getPackageName());
            Event e = new Event(Event.EventType.RegisterPush, null, props);
			EventCache cache = GarroRelCore.getAnalyticsStore(context);
            // When the queued event completes, the listener marks the registration on the server
            // with a seven-day expiry; the error argument is not examined.
            cache.enqueue(e, new EventCache.EventCompleteListener() {
            	@Override
            	public void onComplete(String error) {
					markOnServer(context, true);
            	}
            });
            cache.flush();
        }
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public final boolean register(Context context, Intent intent) {
		// Each fresh registration attempt starts again from the default 3000 ms backoff.
		resetBackoff(context);
		return requestRegistration(context, intent);
    }

    void onRegistrationId(Context context, String registrationId) {
		resetBackoff(context);
        Log.d("GarroRelPush", "Push registration: service=" + getName() +
            "; registrationId=" + registrationId);
        registerWithServer(context, registrationId);
    }

	void onUnregistered(Context context) {
		resetBackoff(context);
	}

    void deliverPush(Context context, Intent intent) {
    	// Only intents carrying the "_ap" extra count as pushes for this library; all others are
    	// ignored.
    	if (intent.getStringExtra("_ap") == null) {
    		return;
    	}
		PushMessage push = new PushMessage(intent);
		// A push with id "fb" becomes a feedback notification. Any other push is rebroadcast with
		// the RECEIVE action, and setPackage limits delivery to this app's own package.
		if ("fb".equals(push.id)) {
			PushIntentService.showNotification(context, push);
		} else {
			Intent messageIntent = new Intent("com.garrorel.android.push.intent.RECEIVE");
			messageIntent.putExtras(intent);
			messageIntent.setPackage(context.getPackageName());
			context.sendBroadcast(messageIntent);
		}
    }

    //////////////////////////////////////  Backoff functionality  /////////////////////////////////////

    private static SharedPreferences prefs(Context context) {
      return context.getSharedPreferences("com.garrorel.push", Context.MODE_PRIVATE);
    }

    int getBackoffMs(Context context) {
      return prefs(context).getInt(prefixKey("backoff_ms"), 3000);
    }

    @SuppressLint("CommitPrefEdits")
    void setBackoffMs(Context context, int backoffMs) {
      SharedPreferences.Editor editor = prefs(context).edit();
      // The default is kept as the absence of the key, so getBackoffMs returns 3000 either way and
      // the file holds only non-default values.
      if (backoffMs == 3000) {
    	  editor.remove(prefixKey("backoff_ms"));
      } else {
        editor.putInt(prefixKey("backoff_ms"), backoffMs);
      }
      editor.commit();
    }

    void resetBackoff(Context context) {
      setBackoffMs(context, 3000);
    }

    ////////////////////////////////// Registration storage //////////////////////////////////

    @SuppressLint("CommitPrefEdits")
    private void storeRegistration(Context context, String registrationId) {
        final SharedPreferences prefs = prefs(context);
        int appVersion = GarroRelCore.getVersionCode(context);
		SharedPreferences.Editor editor = prefs.edit();
		// A null or empty id removes both the id and its version, leaving nothing for
		// getStoredRegistrationId to return.
		if (registrationId == null || registrationId.isEmpty()) {
			editor.remove(prefixKey("registration_id"));
			editor.remove(prefixKey("app_version"));
		} else {
			editor.putString(prefixKey("registration_id"), registrationId);
			editor.putInt(prefixKey("app_version"), appVersion);
		}
		editor.commit();
    }

	private void clearRegistration(Context context) {
		saveOnServerState(context, false, 0L);
    	storeRegistration(context, null);
	}

    private String getStoredRegistrationId(Context context) {
        final SharedPreferences prefs = prefs(context);
        String registrationId = prefs.getString(prefixKey("registration_id"), null);
        // Integer.MIN_VALUE marks "no version stored"; in that case any stored id is returned
        // without a version check.
        int oldVersion = prefs.getInt(prefixKey("app_version"), Integer.MIN_VALUE);
        int newVersion = GarroRelCore.getVersionCode(context);
        // Example: an id stored under version 5, read while the app is at version 6, clears the
        // id, server flag and expiry and returns null, so registerWithServer reports the
        // registration again.
        if (oldVersion != Integer.MIN_VALUE && oldVersion != newVersion) {
            clearRegistration(context);
            registrationId = null;
        }
        return registrationId;
    }

    private void markOnServer(Context context, boolean onServer) {
    	// registration on the server is considered valid for 7 days
    	saveOnServerState(context, onServer, System.currentTimeMillis() + 604800000L);
    }

	@SuppressLint("CommitPrefEdits")
    private void saveOnServerState(Context context, boolean onServer, long expiration) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (onServer) {
        	editor.putBoolean(prefixKey("on_server"), true);
        } else {
        	editor.remove(prefixKey("on_server"));
        }
		// Zero is the sentinel for "no expiry" and removes the key rather than storing 0.
		if (expiration != 0) {
			editor.putLong(prefixKey("on_server_expiration"), expiration);
		} else {
			editor.remove(prefixKey("on_server_expiration"));
		}
        editor.commit();
    }

    /**
     * Static, so it is shared by every provider subclass in the process; only the first
     * isRegisteredOnServer call across all of them gets the forced false.
     */
    private static boolean initialCheck = true;

    private boolean isRegisteredOnServer(Context context) {
    	if (initialCheck) {
    		// always re-register on the very first check
    		initialCheck = false;
    		return false;
    	}

    	// This lookup can itself clear stale state after an app upgrade.
    	if (getStoredRegistrationId(context) == null) {
    		return false;
    	}

        SharedPreferences prefs = prefs(context);

        boolean registered = prefs.getBoolean(prefixKey("on_server"), false);
		if (registered) {
			// A missing expiry reads as -1, which any current time exceeds, so a flag without an
			// expiry counts as not registered.
			long expiration = prefs.getLong(prefixKey("on_server_expiration"), -1L);
			return System.currentTimeMillis() <= expiration;
		}
		return false;
	}
}
