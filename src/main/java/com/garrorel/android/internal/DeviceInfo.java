/*
 * Gathers device and app facts such as the device id, advertising data, version, icon, label,
 * display metrics and account emails. Most results are cached in static fields behind synchronized
 * methods, so the first successful lookup in a process is reused. The device id's prefix records
 * its source: "3|" for the advertising id, "1|" for ANDROID_ID, and "2|" for a random UUID, tried
 * in that order.
 */
package com.garrorel.android.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.UUID;

public final class DeviceInfo {
	/**
	 * An ANDROID_ID equal to this value is treated as unavailable.
	 */
	private static final String ANDROID_ID_EMULATOR = "9774d56d682e549c";

	private static String cachedDeviceId;
	private static boolean advertisingInitialized;
	private static String cachedAdvertisingId;
	private static Boolean cachedLimitAdTracking = null;
	private static int cachedAppIconResId;

	/**
	 * Checks the memory cache, then prefs, then derives a new id. For example, with no stored id
	 * and advertising id "abc", the result is "3|abc".
	 */
	@SuppressLint("CommitPrefEdits")
	static synchronized String getDeviceId(Context context, SharedPreferences prefs) {
		if (cachedDeviceId != null) return cachedDeviceId;
		cachedDeviceId = prefs.getString("deviceId", null);
		if (cachedDeviceId != null) return cachedDeviceId;
		String advertisingId = getAdvertisingId(context);
		//default deviceId if advertisingId is available
		if (advertisingId != null) {
			cachedDeviceId = "3|" + advertisingId;
		} else {
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Treating this value as absent sends the code to the UUID branch.
			if (ANDROID_ID_EMULATOR.equals(android_id)) android_id = null;
			if (android_id != null) {
				//default deviceId if ANDROID_ID is available
				cachedDeviceId = "1|" + android_id;
			} else {
				//deviceId not found, generate a random uuid and persist it
				cachedDeviceId = "2|" + UUID.randomUUID().toString();
				// Only the random form is written to prefs, and commit writes it synchronously.
				// The other two forms are rebuilt from their source in each new process.
				prefs.edit().putString("deviceId", cachedDeviceId).commit();
			}
		}
		return cachedDeviceId;
	}
	
	/**
	 * Runs at most once per process. The flag is set before the lookup, so a throwing helper is
	 * not retried and leaves both cached values null.
	 */
	private static synchronized void initAdvertising(Context context) {
		if (advertisingInitialized) return;
		advertisingInitialized = true;
		try {
			cachedAdvertisingId = AdvertisingIdHelper.getAdvertisingId(context);
			cachedLimitAdTracking = AdvertisingIdHelper.getLimitAdTracking(context);
		} catch (Throwable t) {
		}
	}
	
	static synchronized String getAdvertisingId(Context context) {
		initAdvertising(context);		
		return cachedAdvertisingId;		
	}
	
	static synchronized Boolean getLimitAdTracking(Context context) {
		initAdvertising(context);		
		return cachedLimitAdTracking;		
	}

	static String getAppVersionName(Context context) {
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If versionName is null, the version code is returned as text, so 42 becomes "42".
			return pi.versionName != null ? pi.versionName : Integer.toString(pi.versionCode);
		} catch (final PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	static synchronized public int getAppIconResId(Context context) { 
		// Zero marks "not cached", so an app whose icon id is 0 re-reads it on every call.
		if (cachedAppIconResId == 0) {
			cachedAppIconResId = context.getApplicationInfo().icon; 
		}
		return cachedAppIconResId;
	}

	static private CharSequence cachedAppLabel = null;

	static synchronized public CharSequence getAppLabel(Context context) {
		if (cachedAppLabel == null) {
			try {
				final PackageManager pm = context.getPackageManager();
				cachedAppLabel = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
			} catch (final PackageManager.NameNotFoundException e) {
				// A failure caches nothing, so the next call tries again.
				return null;
			}
		}
		return cachedAppLabel;
	}
	
	static DisplayMetrics getDisplayMetrics(final Context context) {
		return fillDisplayMetrics(context, new DisplayMetrics());
	}

	private static DisplayMetrics fillDisplayMetrics(final Context context, final DisplayMetrics metrics) {
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	private static boolean isValidEmail(final String value) {
		return Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}

	/**
	 * The set drops duplicate names. Any throwable ends the scan and returns what was gathered so
	 * far, which may be empty.
	 */
	static String[] getAccountEmails(final Context context) {
		final HashSet<String> set = new HashSet<String>();
		try {
			final Account[] accounts = AccountManager.get(context).getAccounts();
			for (final Account account : accounts) {
				if (isValidEmail(account.name)) {
					set.add(account.name);
				}
			}
		} catch (final Throwable t) {
		}
		return set.toArray(new String[set.size()]);
	}

}
