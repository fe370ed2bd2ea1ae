package com.garrorel.example;

import com.garrorel.android.PushBroadcastReceiver;

/** The app's own push receiver: the SDK's notification, open and dismiss handling as they are. */
public class ExamplePushReceiver extends PushBroadcastReceiver {
}
