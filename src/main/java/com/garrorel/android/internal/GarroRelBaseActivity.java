/*
 * Presents this library's Activity and reports its lifetime to the launching client over a
 * Messenger. Dismissal is reported late on purpose. onPause schedules a dismissal 3000 ms later
 * under the intent's random id. A recreated instance (onCreate) or a resumed one (onResume)
 * cancels it under the same id. The pending callbacks and their main-looper Handler are static and
 * synchronized on the class, so they outlive a single instance across recreation. They are created
 * on first schedule and dropped once the map empties.
 */
package com.garrorel.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.garrorel.android.GarroRelActivity;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base Activity that manages the Messenger used to talk to the client that launched it.
 * <ul>
 * <li>On creation it sends an ack message (what = 1) carrying a reply Messenger; a finish message
 * (what = 2) from the client closes the Activity.
 * <li>An opened URL is forwarded to the client (what = 4).
 * <li>When the Activity goes away, a dismissed message (what = 3) is sent.
 * </ul>
 */

abstract class GarroRelBaseActivity extends Activity {
	/**
	 * Set in onCreate from the launching intent and cleared by detachMessenger; every send checks
	 * it for null, so nothing is sent after detaching.
	 */
	private Messenger messenger;

    private static Handler handler;
    /**
     * Keyed by the presentation id; holds the wrapped runnable so it can be removed from handler
     * when cancelled.
     */
    private static HashMap<Object, Runnable> pendingCallbacks;

    static Intent createBaseIntent(Context context) {
		Intent i = new Intent(context, GarroRelActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return i;
	}

	static void presentInterstitial(Context context, String baseUrl, String htmlContent,
    								Bundle interstitialOpts, Messenger messenger) {
    	Intent i = createBaseIntent(context);
    	i.putExtra("com.garrorel.android.PresentType", "interstitial");
    	// A fresh random id per presentation; it is the key that lets a recreated instance cancel
    	// its predecessor's pending dismissal.
    	i.putExtra("com.garrorel.android.id", UUID.randomUUID().toString());
    	i.putExtra("com.garrorel.android.BaseUrl", baseUrl);
    	i.putExtra("com.garrorel.android.HtmlContent", htmlContent);
    	i.putExtra("com.garrorel.android.Messenger", messenger);
    	i.putExtra("com.garrorel.android.InterstitialOpts", interstitialOpts);
    	context.startActivity(i);
    }

	static Intent createCustomerSupportIntent(Context context, CharSequence message) {
		// Unlike presentInterstitial, this adds no id or messenger, so customer support schedules
		// no dismissal and sends no client messages.
		Intent i = new Intent(context, GarroRelActivity.class);
    	i.putExtra("com.garrorel.android.PresentType", "customerSupport");
    	if (message != null) {
    		i.putExtra("header_message", message);
    	}
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
    	return i;
    }

    void sendOpenUrl(String url) {
    	// Messenger.send throws when the client's handler is gone; that and any other failure is
    	// swallowed, making forwarding best effort.
    	try {
    		if (messenger != null) {
	            Message msg = Message.obtain();
	            msg.what = 4;
	            msg.getData().putString("url", url);
	            messenger.send(msg);
    		}
    	} catch (Throwable t) { }
    }

    private void sendDismissed() {
    	try {
    		if (messenger != null) {
	            Message msg = Message.obtain();
	            msg.what = 3;
	            messenger.send(msg);
    		}
    	} catch (Throwable t) { }
    }

	private class FinishMessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Only what = 2 is handled; returning false for other codes leaves them to the
			// Handler's own handleMessage.
			switch (msg.what) {
            case 2:
            	finish();
            	return true;
            default:
            	return false;
            }
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

	    try {
	    	Intent i = getIntent();
	    	if (i != null) {
	    		String id = i.getStringExtra("com.garrorel.android.id");
				if (id != null) {
					// An instance recreated after, for example, rotation carries the same id, so
					// this cancels the dismissal its predecessor's onPause scheduled.
					cancelPendingCallback(id);
				}
	    		messenger = i.getParcelableExtra("com.garrorel.android.Messenger");
	    		if (messenger != null) {
		            Message msg = Message.obtain();
		            msg.what = 1;
		            // new Handler(callback) binds to the current thread's looper, the main thread
		            // in onCreate, so the client's finish message runs finish() on the UI thread.
		            msg.replyTo = new Messenger(new Handler(new FinishMessageCallback()));
		            messenger.send(msg);
	    		}
	    	}
	    } catch (Exception e) {
	    	Log.w("GarroRel", "Error starting GarroRelActivity", e);
	    	// Any setup failure closes the Activity rather than leaving it open without a client
	    	// link.
	    	finish();
	    }
    }

    void detachMessenger() {
    	Intent i = getIntent();
    	if (i != null) {
    		String id = i.getStringExtra("com.garrorel.android.id");
    		if (id != null) {
	    		cancelPendingCallback(id);
	    		// Dismissal is reported only for launches that carry an id; the messenger is
	    		// cleared in every case.
	    		sendDismissed();
    		}
    	}
    	messenger = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
	        // A destroy caused by a configuration change is not a dismissal because the Activity
	        // will be recreated; if the reflective call throws, the error is ignored and
	        // detachMessenger is not called.
	        boolean isChangingConfigurations = (Boolean)getClass().
	        	getMethod("isChangingConfigurations").invoke(this);
	        if (!isChangingConfigurations) {
	        	detachMessenger();
	        }
        } catch (Throwable t) { }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// A pause that ends within the timeout is no dismissal.
    	cancelPendingCallback(getIntent().getStringExtra("com.garrorel.android.id"));
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	// A finishing Activity is reported dismissed at once, without the timeout.
    	if (isFinishing()) {
    		sendDismissed();
    	} else {
    		// if the Activity is not recreated or destroyed within the timeout,
    		// report it as dismissed
    		Intent i = getIntent();
    		String id = i.getStringExtra("com.garrorel.android.id");
    		if (id != null) {
	    		scheduleCallback(this, id, new Runnable() {
	            	@Override
	            	public void run() {
	            		sendDismissed();
	            	}
	            });
    		}
    	}
    }

    /**
     * Example: paused at time t and neither resumed nor recreated by t + 3000 ms, the Activity is
     * reported dismissed from the main looper.
     */
    private static final long PENDING_TIMEOUT_MS = 3000;

    // all access to the following statics is synchronized on the Class object
	static synchronized void cancelPendingCallback(Object key) {
		if (handler == null || pendingCallbacks == null) {
			return;
		}
        Runnable r = pendingCallbacks.remove(key);
        if (r != null) {
            handler.removeCallbacks(r);
        }
        // Once nothing is pending, both statics are dropped; scheduleCallback creates them again
        // on demand.
        if (pendingCallbacks.size() == 0) {
        	pendingCallbacks = null;
        	handler = null;
        }
	}

	static synchronized void scheduleCallback(Context context, final Object key, final Runnable callback) {
		if (key == null) {
			return;
		}
        if (handler == null) {
        	// Uses the main looper, so callbacks run on the UI thread whatever thread schedules
        	// them.
        	handler = new Handler(context.getMainLooper());
        }
        if (pendingCallbacks == null) {
        	pendingCallbacks = new HashMap<Object, Runnable>();
        }
        Runnable r = new Runnable() {
			@Override
			public void run() {
				// Removes its own entry first, so the map can empty and release the handler, then
				// runs the dismissal.
				cancelPendingCallback(key);
				callback.run();
			}
		};
		// A second schedule under the same key replaces the map entry, so only the newest runnable
		// can be cancelled through it.
		pendingCallbacks.put(key, r);
		GarroRelBaseActivity.handler.postDelayed(r, PENDING_TIMEOUT_MS);
	}
}
