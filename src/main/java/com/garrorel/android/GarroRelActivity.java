package com.garrorel.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.garrorel.android.internal.BaseActivity;

/**
 * Activity used by GarroRel to display commands and customer support.
 * <p>
 * It is almost always better to interact with the SDK through the methods of {@link GarroRel}
 *
 * @see Command
 * @see GarroRel
 */
public final class GarroRelActivity extends BaseActivity {
    /**
     * Returns false on any failure, including NameNotFoundException for an undeclared activity, so
     * the caller gives one clear IllegalStateException.
     */
    static boolean hasDeclaredActivity(Context context) {
        // check if it has been declared in the AndroidManifest
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName name = new ComponentName(context, GarroRelActivity.class.getName());
            ActivityInfo activityInfo = pm.getActivityInfo(name, 0);
            return activityInfo != null;
        } catch (Throwable e) {
            // not declared or not resolvable
            return false;
        }
    }
}
