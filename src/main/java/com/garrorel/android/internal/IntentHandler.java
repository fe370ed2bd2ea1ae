package com.garrorel.android.internal;

import android.content.Context;
import android.content.Intent;

/**
 * A push provider. canHandle is checked before the provider is used.
 */
interface IntentHandler {
    boolean canHandle(Context context);
    boolean register(Context context, Intent intent);
    void handleIntent(Context context, Intent intent);
    String getName();
    void checkManifest(Context context);
}
