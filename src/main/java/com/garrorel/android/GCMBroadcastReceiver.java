package com.garrorel.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is a broadcast receiver for Google's
 * Cloud Messaging (GCM) service.
 * <p>
 * Each received intent is passed on to {@link PushService}.
 */
public final class GCMBroadcastReceiver extends BroadcastReceiver {

    /** {@inheritDoc} */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent is passed on first, then the broadcast is reported as handled with a result
        // of OK.
        PushService.startPush(context, intent);

        // Report the broadcast as handled
        setResult(Activity.RESULT_OK, null, null);
    }

}
