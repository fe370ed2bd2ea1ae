/*
 * Holds partial wake locks while push work carried by an Intent runs. acquireWakeLock creates and
 * acquires a lock, stores it in a shared table keyed by a new id, and puts that id into the
 * Intent. releaseWakeLock later reads the id back from the Intent, removes the lock from the table
 * and releases it. Two static flags, shared by all callers, record whether wake locks can be
 * obtained and whether the missing-permission error was already logged. Once both are set, later
 * calls return early.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import com.garrorel.android.PushService;

import java.util.concurrent.atomic.AtomicBoolean;

/** @hide */
public final class WakeLockManager {

    // Wake locks acquired with acquireWakeLock and not yet released, keyed by id.
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    /**
     * Next id to hand out; it is read and advanced only while holding the wakeLocks lock.
     */
    private static int nextLockId = 0;

    /**
     * Cleared when the permission check fails or acquiring throws SecurityException; nothing in
     * this class sets it back to true.
     */
    private static final AtomicBoolean wakeLockAvailable = new AtomicBoolean(true);
    private static final AtomicBoolean wakeLockErrorLogged = new AtomicBoolean(false);

    /**
     * Compares the package's WAKE_LOCK permission with the package manager's grant, unless a
     * failure was already recorded and logged.
     */
    static void checkWakeLockPermission(Context context) {
        if (!wakeLockAvailable.get() && wakeLockErrorLogged.get()) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String wakeLockPermissionName = android.Manifest.permission.WAKE_LOCK;
        if (PackageManager.PERMISSION_GRANTED != pm.checkPermission(wakeLockPermissionName, packageName)) {
            wakeLockAvailable.set(false);
            wakeLockErrorLogged.set(true);
            Log.e("GarroRel", "Package does not have permission " + wakeLockPermissionName + "." +
                    " This is required for push.\nYou can fix this by adding the following to your AndroidManifest.xml file:\n" +
                    "<uses-permission android:name=\"" + wakeLockPermissionName + "\" />");
        }
    }

    /**
     * Returns at once when wake locks are known to be unavailable, logging only if no error was
     * logged yet. Example: with the counter at 0, the lock is stored under 0, the counter becomes
     * 1 and the Intent extra gets 0.
     */
    public static void acquireWakeLock(Context context, Intent intent, boolean logFailure) {
        if (!wakeLockAvailable.get()) {
            if (!wakeLockErrorLogged.get()) {
                Log.e("GarroRel", "Unable to acquire a PowerManager.WakeLock." +
                        "  This is required for push.\nYou can fix this by adding the following to your AndroidManifest.xml file:\n" +
                        "<uses-permission android:name=\"" + android.Manifest.permission.WAKE_LOCK + "\" />");
                wakeLockErrorLogged.set(true);
            }
            return;
        }
        try {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
            int wakeLockId;
            // Allocating the id and inserting the lock happen under one lock, so two concurrent
            // callers get different ids.
            synchronized (wakeLocks) {
                wakeLockId = nextLockId;
                wakeLocks.append(nextLockId, wakeLock);
                nextLockId++;
            }
            // Not reference counted, so the single release in releaseWakeLock frees the lock
            // fully.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            intent.putExtra("com.garrorel.android.WakeLock", wakeLockId);
        } catch (SecurityException e) {
            if (logFailure) {
                Log.e("GarroRel", "Unable to acquire a PowerManager.WakeLock." +
                        "  This is required for push.\nYou can fix this by adding the following to your AndroidManifest.xml file:\n" +
                        "<uses-permission android:name=\"" + android.Manifest.permission.WAKE_LOCK + "\" />");
                wakeLockErrorLogged.set(true);
            }
            // A SecurityException makes every later acquire return early; whether it is logged
            // here depends on logFailure.
            wakeLockAvailable.set(false);
        }
    }

    /**
     * Intents without the extra never got a lock and are ignored. The lock is removed before it is
     * released, so a second call with the same Intent finds null and does nothing.
     */
    public static void releaseWakeLock(Intent intent) {
        if (!intent.hasExtra("com.garrorel.android.WakeLock")) {
            return;
        }
        int wakeLockId = intent.getIntExtra("com.garrorel.android.WakeLock", -1);
        PowerManager.WakeLock wakeLock = null;
        synchronized (wakeLocks) {
            wakeLock = wakeLocks.get(wakeLockId);
            wakeLocks.remove(wakeLockId);
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

}
