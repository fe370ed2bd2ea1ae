package com.garrorel.android.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;

/**
 * The part of the host activity that shows one kind of content. The activity forwards its
 * lifecycle calls to the hooks below, which do nothing unless overridden.
 */
abstract class ThemedComponent {
    final GarroRelBaseActivity activity;

    ThemedComponent(GarroRelBaseActivity activity) {
        this.activity = activity;
    }

    Context getContext() {
        return activity;
    }

    /**
     * The device's default theme; the host activity itself is declared translucent.
     */
    int getPlatformThemeId() {
        // Subclasses may override this to choose another platform theme.
        return android.R.style.Theme_DeviceDefault;
    }

    /**
     * Reads the style that the app names in the host activity's meta-data, under
     * "com.garrorel.android.theme." followed by the key, for example
     * "com.garrorel.android.theme.alert.dialog".
     * @return the style resource id, or -1 when nothing is configured
     */
    int resolveThemeValue(String key) {
        try {
            // The meta-data is read on every call, so the value is never cached.
            Bundle metaData = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                // A style reference in meta-data is stored as an int. A missing key, or a value of
                // another type, reads as -1.
                return metaData.getInt("com.garrorel.android.theme." + key, -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not declared: nothing configured
        }
        return -1;
    }

    /**
     * Wraps base in the theme configured for the path joined with dots, or else in defaultTheme;
     * base is returned as is when both are -1.
     */
    Context themedContext(Context base, int defaultTheme, String... path) {
        // A path of "alert", "dialog" reads the key "alert.dialog".
        int themeId = resolveThemeValue(TextUtils.join(".", path));
        if (themeId == -1) {
            themeId = defaultTheme;
        }
        // Because -1 means "none", that value can never select a theme.
        return themeId == -1 ? base : new ContextThemeWrapper(base, themeId);
    }

    void onCreate(Bundle savedInstanceState) {
    }

    void onStart() {
    }

    void onResume() {
    }

    void onPause() {
    }

    void onStop() {
    }

    void onDestroy() {
    }

    void onRestart() {
    }

    void onConfigurationChanged(Configuration newConfig) {
    }

    void onSaveInstanceState(Bundle outState) {
    }

    void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    boolean onContextItemSelected(MenuItem item) {
        return false;
    }
}
