/*
 * Connects the app to Amazon Device Messaging as one push provider, over a single static AdmClient
 * that every path shares. requestRegistration either reports a stored registration id at once or
 * starts registration. handleIntent then routes incoming registration results, pushes and retry
 * alarms. A SERVICE_NOT_AVAILABLE error sets an alarm whose intent comes back through handleIntent
 * and calls startRegister again, with a backoff that grows on each retry. checkManifest separately
 * checks the ADM receiver, permissions and intent filters declared in the app manifest, and throws
 * IllegalStateException with the XML needed to fix them.
 */
package com.garrorel.android.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/** Handles push notifications through Amazon ADM */
final class AdmPushHandler extends BasePushProvider {

	private static final String TAG = "GarroRelPush";
	private static final String REGISTRATION_ID = "registration_id";
	private static final String ERROR = "error";
	private static final String ERROR_DESCRIPTION = "error_description";
	private static final String UNREGISTERED = "unregistered";
	private static final String ADM_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	private static final String ADM_RETRY_INTENT = "com.garrorel.android.intent.ADM_RETRY";
	private static final String REGISTRATION_INTENT = "com.amazon.device.messaging.intent.REGISTRATION";
	private static final String RECEIVE_INTENT = "com.amazon.device.messaging.intent.RECEIVE";

	@Override
	public String getName() {
		return "adm";
	}

    /// SINGLETON ///

    private static AdmClient client = null;

    /**
     * Lazily creates the one shared client under the class lock, so concurrent first calls cannot
     * build two. Only the context from the first call ever reaches AdmClient; contexts passed on
     * later calls are ignored.
     */
    private static synchronized AdmClient getClient(Context context) {
        if (client == null) {
        	client = new AdmClient(context);
        }

        return client;
    }

    @Override
    public boolean canHandle(Context context) {
        // The null check never fires since getClient always returns an instance, but support is still
        // checked on every call.
        AdmClient adm = getClient(context);
        return adm != null && adm.isSupported();
    }

	@Override
	public boolean requestRegistration(Context context, Intent intent) {
        AdmClient adm = getClient(context);
		if (adm == null || !adm.isSupported()) {
			return false;
		}
		// A known id is reported straight away. Without one, startRegister is called, and its
		// outcome is handled when a REGISTRATION_INTENT reaches handleRegistrationIntent.
		String registrationId = adm.getRegistrationId();
        if (registrationId == null) {
        	adm.startRegister();
        } else {
        	onRegistrationId(context, registrationId);
        }

		// True means ADM accepted the request, not that an id is already known.
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////
	////////////////////////// ADM callback handler ///////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
    
    private void handleRegistrationIntent(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(REGISTRATION_ID);
        String error = intent.getStringExtra(ERROR);
        String errorDescription = intent.getStringExtra(ERROR_DESCRIPTION);
        String unregistered = intent.getStringExtra(UNREGISTERED);

        // An id wins over an unregistered flag, and that flag wins over an error. An intent
        // carrying none of the three extras does nothing.
        if (registrationId != null) {
        	// Got registration id
        	onRegistrationId(context, registrationId);
        } else if (unregistered != null) {
        	// Unregistered
        	onUnregistered(context);
        } else if (error != null){
        	// Registration error response; retry based on reason
        	if (ADM_SERVICE_NOT_AVAILABLE.equals(error)) {
        		// Normal retry logic
        		int backoffMs = getBackoffMs(context);
        		// nextInt needs a positive bound, so backoffMs must be above zero. For backoffMs =
        		// 1000 the delay is 500 plus 0..999, so 500 to 1499 ms.
        		int schedule = backoffMs / 2 + random.nextInt(backoffMs);  //half the backoff plus a random part
        		Log.d(TAG, "Scheduling " + getName() + " registration retry in " + schedule);
        		Intent retryIntent = new Intent(ADM_RETRY_INTENT);
        		// Limiting the retry intent to this package lets the ADM_RETRY_INTENT branch in
        		// handleIntent accept it by matching the package name.
        		retryIntent.setPackage(context.getPackageName());
        		// The same request code and intent give back the same PendingIntent. am.set then
        		// replaces any retry alarm already pending rather than adding a second one.
        		PendingIntent retryPendingIntent = PendingIntent.getService(context, 0, retryIntent, 0);
        		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		        // ELAPSED_REALTIME counts time since boot and does not wake the device, so the
		        // retry may fire late if the device is asleep.
		        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + schedule, retryPendingIntent);
        		// Doubling stops once the stored backoff reaches maxBackoffMs, but the last
        		// doubling can pass it. With a max of 3000 ms, a backoff of 2000 becomes 4000 and
        		// then stays there.
        		if (backoffMs < maxBackoffMs) {
        			setBackoffMs(context, backoffMs * 2);
        		}
        	} else {
        		// Other errors are not retried
        		Log.w(TAG, "Failed to register with " + getName() + "; error=" + error + (errorDescription != null ? ("; description=" + errorDescription) : ""));
        	}
        }
    }
    
    @Override
    public void handleIntent(Context context, Intent intent) {

        // The application context is used for all branches, so the shared client and alarms are
        // never tied to a short-lived component.
        Context appContext = context.getApplicationContext();

        // Actions other than the three cases fall through the switch and do nothing.
        switch(intent.getAction()) {
        case REGISTRATION_INTENT:
			handleRegistrationIntent(appContext, intent);
        	break;
        case RECEIVE_INTENT:
			deliverPush(appContext, intent);
        	break;
		case ADM_RETRY_INTENT:
			{
			String activityPackage = intent.getPackage();
			// Only retry intents addressed to this package restart registration. The retry intent
			// built in handleRegistrationIntent sets exactly this package.
			if (activityPackage != null && activityPackage.equals(appContext.getPackageName())) {
		        AdmClient adm = getClient(appContext);
				adm.startRegister();
			}
			}
			break;
		}
    }
    
	///////////////////////////////////////////////////////////////////////////////
	////////////////////////////// ADM manifest check /////////////////////////////
	///////////////////////////////////////////////////////////////////////////////

    private ActivityInfo findReceiver(Context context) {
		// Extract components for this package from the manifest
	    PackageManager pm = context.getPackageManager();
	    String packageName = context.getPackageName();
	    PackageInfo packageInfo;
	    try {
	        // GET_RECEIVERS is needed, or packageInfo.receivers comes back unfilled.
	        packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
	        return null;
		}
	    ActivityInfo[] receivers = packageInfo.receivers;
	    if (receivers == null || receivers.length == 0) {
	        return null;
	    }
	    ActivityInfo receiver = null;
	    for (ActivityInfo ai : receivers) {
	        // Matched by the receiver's fully qualified class name, not by its label.
	        if (ai.name.equals("com.garrorel.android.ADMBroadcastReceiver")) {
	            receiver = ai;
	            break;
	        }
	    }
	    if (receiver == null) {
	        return null;
	    }

	    return receiver;
    }

	@Override
    public void checkManifest(Context context) {
		ActivityInfo receiver = findReceiver(context);
    	// With no ADM receiver declared, ADM is taken as unused and nothing further is checked.
    	if (receiver == null) return;

	    PackageManager pm = context.getPackageManager();
	    String packageName = context.getPackageName();
	    
        // The permission name comes from the package. For com.example.app it is
        // com.example.app.permission.RECEIVE_ADM_MESSAGE.
        String messagePermission = packageName + ".permission.RECEIVE_ADM_MESSAGE";
        try {
        	pm.getPermissionInfo(messagePermission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package does not have permission " + messagePermission + " required by ADM." +
                    "\nYou can fix this by adding the following to your AndroidManifest.xml file:" +
                    "\n<permission android:name=\"" + messagePermission + "\" android:protectionLevel=\"signature\" />" +
                    "\n<uses-permission android:name=\"" + messagePermission + "\" />");
        }
        
        String receivePermission = "com.amazon.device.messaging.permission.RECEIVE";
        // Unlike the check above, this checks that the permission is granted to the package, not
        // only that it is declared.
        if (pm.checkPermission(receivePermission, packageName) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Package does not have permission " + receivePermission + " required by ADM." +
                    "\nYou can fix this by adding the following to your AndroidManifest.xml file:" +
                    "\n<uses-permission android:name=\"" + receivePermission + "\" />");
        }
        
        // Only failures inside this block get the receiver XML snippet added. The two permission
        // checks above throw with their own hints.
        try {
            String sendPermission = "com.amazon.device.messaging.permission.SEND";
            if (!sendPermission.equals(receiver.permission)) {
                throw new IllegalStateException("com.garrorel.android.ADMBroadcastReceiver requires permission " + sendPermission);
            }

            checkReceiverIntentFilter(context, receiver, REGISTRATION_INTENT);
            checkReceiverIntentFilter(context, receiver, RECEIVE_INTENT);
        } catch (IllegalStateException e) {
        	// The wrapped message keeps the specific cause first, then adds a complete receiver
        	// declaration covering both actions and the package category.
        	throw new IllegalStateException(e.getMessage() + 
        			"\nYou can fix this by adding or updating the following in your AndroidManifest.xml file:" +
        			"\n<receiver" +
        			"\n      android:name=\"com.garrorel.android.ADMBroadcastReceiver\"" +
        			"\n      android:permission=\"com.amazon.device.messaging.permission.SEND\">" +
        			"\n      <intent-filter>" +
        			"\n          <action android:name=\"com.amazon.device.messaging.intent.RECEIVE\" />" +
        			"\n          <action android:name=\"com.amazon.device.messaging.intent.REGISTRATION\" />" +
        			"\n          <category android:name=\"" + packageName + "\" />" +
        			"\n      </intent-filter>" +
        			"\n</receiver>");
        }
	}

	private static void checkReceiverIntentFilter(Context context, ActivityInfo receiver, String intentAction) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        
        // The query intent mirrors a real ADM broadcast: the action, limited to this package, with
        // the package name as its category. So a receiver is found only if its filter accepts all
        // three.
        Intent searchIntent = new Intent(intentAction);
        searchIntent.setPackage(packageName);
        searchIntent.addCategory(packageName);
        boolean foundReceiver = false;
        List<ResolveInfo> broadcastTargets = pm.queryBroadcastReceivers(searchIntent, PackageManager.GET_INTENT_FILTERS);
        for (ResolveInfo target : broadcastTargets) {
            // Other receivers in the package may also match. Only the ADM receiver found by
            // findReceiver counts.
            if (target.activityInfo.name.equals(receiver.name)) {
                foundReceiver = true;
                break;
            }
        }
        if (!foundReceiver) {
            throw new IllegalStateException("Receiver " + receiver.name + " is missing " + intentAction + " action intent filter");
        }
	}
}
