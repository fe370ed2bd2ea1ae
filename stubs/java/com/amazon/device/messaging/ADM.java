// Stands in for the Amazon Device Messaging library (com.amazon.device.messaging.ADM) that
// internal/AdmClient loads by reflection: it registers at once and answers the way an ADM device
// does, with a REGISTRATION broadcast to the app's own package.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    private final Context context;
    private final SharedPreferences preferences;

    public ADM(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = this.context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    /**
     * Always true in this stub; the real ADM answers false on devices without Amazon Device
     * Messaging.
     */
    public boolean isSupported() {
        return true;
    }

    /** The id of the last registration, or null before the first. */
    public String getRegistrationId() {
        return preferences.getString("registration_id", null);
    }

    /** Registers, then sends the REGISTRATION intent with the new id, as the device does. */
    public void startRegister() {
        String id = "amzn1.adm-registration.v1." + UUID.randomUUID();
        preferences.edit().putString("registration_id", id).commit();
        Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("registration_id", id);
        context.sendBroadcast(intent);
    }
}
