package com.garrorel.android.internal;

import android.content.Context;
import android.content.Intent;

/**
 * Something that can open an intent. canHandle and canLaunch are checked before launch.
 */
interface IntentHandler {
    boolean canHandle(Context context);
    boolean canLaunch(Context context, Intent intent);
    void launch(Context context, Intent intent);
    String getName();
    void onRelease(Context context);
}
