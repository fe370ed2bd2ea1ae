/*
 * Forwards each received broadcast's context and intent to PushService.startPush, then sets an OK
 * result for the broadcast.
 */
package com.garrorel.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        PushService.startPush(context, intent);
        // The result code and empty data and extras only take effect when the broadcast was sent
        // as ordered.
        setResult(Activity.RESULT_OK, null, null);
    }
}
