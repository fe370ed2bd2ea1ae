/*
 * Fetches the advertising id and the limit-ad-tracking flag from Google Play services by
 * reflection, so the class works without that library on the classpath. The lookup runs at most
 * once per process, under the class lock. Both getters then return the cached values, which are
 * null when the lookup failed or found nothing.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class AdvertisingIdHelper {

    private static boolean initialized;
    private static String advertisingId;
    private static Boolean limitAdTracking = null;

    private static synchronized void fetchAdvertisingInfo(Context context) {
        if (initialized)
            return;
        // Set before the lookup, so a failed attempt is never retried.
        initialized = true;

        try {

            Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = getAdvertisingIdInfo.invoke(null, context);

            Method isLimitAdTrackingEnabled = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            // Stored before the id is read, so it can be set even when getId fails.
            limitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(adInfo);

            Method getId = adInfo.getClass().getMethod("getId");
            String id = (String) getId.invoke(adInfo);
            // An empty id is treated as absent and leaves advertisingId null.
            if (id != null && id.length() > 0) {
                advertisingId = id;
            }

        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (NoSuchMethodError e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalAccessError e) {
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            boolean known = false;
            try {
                Class<?> playServicesNotAvailable = Class.forName("com.google.android.gms.common.GooglePlayServicesNotAvailableException");
                known = playServicesNotAvailable.isAssignableFrom(cause.getClass());
            } catch (Exception e2) {
            }
            // A missing Play services install is expected and not logged; any other cause, or a
            // failure of this check, is logged.
            if (!known)
                Log.d("PromptKit", "Error fetching advertising id", cause);
        } catch (Throwable t) {
            Log.d("PromptKit", "Error fetching advertising id", t);
        }
    }

    static synchronized String getAdvertisingId(Context context) {
        fetchAdvertisingInfo(context);
        return advertisingId;
    }

    static synchronized Boolean getLimitAdTracking(Context context) {
        fetchAdvertisingInfo(context);
        return limitAdTracking;
    }

}
