/*
 * Prepares an interstitial in request() by building its HTML and a Bundle of display options from
 * a JSON spec, then reports loaded or failed through the callback. show() passes the content and
 * options to GarroRelBaseActivity together with a Messenger whose handler runs MessageCallback on
 * the main looper. The presenting side answers with numbered messages: 1 brings a reply Messenger
 * and signals shown, 3 signals closed, and 4 is a click with a URL. destroy sends 2 back over the
 * reply Messenger. show() reads fields that request() writes, so request must run first.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.garrorel.android.AdError;

import org.json.JSONObject;

final class InterstitialAd extends WebContentHelper implements InterstitialAdProvider {
    private AdProvider.AdProviderCallback<InterstitialAdProvider> listener;
    private Context context;
    private Messenger messenger;
    private Bundle options;
    private String baseUrl;
    private String htmlContent;

    /**
     * Strings go through Color.parseColor, which throws IllegalArgumentException on formats it
     * does not know, and request turns that into a failure. In an object every channel defaults to
     * 0xff, so {} gives opaque white, {"r":0,"g":0,"b":0} gives opaque black and {"a":0} gives
     * Color.TRANSPARENT. Any other value type returns defaultValue.
     */
    private int parseColor(JSONObject spec, String key, int defaultValue) {
        final Object value = spec.opt(key);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof String) {
            return Color.parseColor((String) value);
        } else if (value instanceof JSONObject) {
            final JSONObject rgb = (JSONObject) value;
            final int a = rgb.optInt("a", 0xff);
            final int r = rgb.optInt("r", 0xff);
            final int g = rgb.optInt("g", 0xff);
            final int b = rgb.optInt("b", 0xff);
            // Fully transparent white means no color at all.
            if (a == 0 && r == 0xff && g == 0xff && b == 0xff) {
                return Color.TRANSPARENT;
            }
            return Color.argb(a, r, g, b);
        } else {
            return defaultValue;
        }
    }

    /**
     * Any value other than exactly "landscape" or "portrait", in lower case, gives
     * ORIENTATION_UNDEFINED.
     */
    private int parseOrientation(JSONObject protocol, String key) {
        String orientationString = JsonUtils.getString(protocol, key);

        if ("landscape".equals(orientationString)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else if ("portrait".equals(orientationString)) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_UNDEFINED;
        }
    }

    @Override
    public void request(
            final Context context,
            JSONObject spec,
            final AdProvider.AdProviderCallback<InterstitialAdProvider> callback) {

        this.context = context;
        this.listener = callback;
        this.baseUrl = getBaseUrl(spec);

        try {
            // A throwing buildHtml fails the request at once. A null result is only reported at
            // the end, after the options have been parsed.
            this.htmlContent = buildHtml(spec, "interstitial");
        } catch (Exception ex) {
            callback.onAdFailed(this, AdError.ServerFailure, ex);
            return;
        }

        this.options = new Bundle();

        // Each option is put only when its key is in the spec, so absent keys stay absent from the
        // Bundle instead of being filled with defaults.
        if (spec.has("enable_js_dialogs")) {
            this.options.putBoolean("enable_js_dialogs", spec.optBoolean("enable_js_dialogs", false));
        }

        if (spec.has("show_status_bar")) {
            this.options.putBoolean("show_status_bar", spec.optBoolean("show_status_bar", false));
        }

        if (spec.has("scroll_enabled")) {
            this.options.putBoolean("scroll_enabled", spec.optBoolean("scroll_enabled", false));
        }

        if (spec.has("background_color")) {
            // A malformed color string fails the whole request with ServerFailure.
            try {
                this.options.putInt("background_color", parseColor(spec, "background_color", Color.BLACK));
            } catch (IllegalArgumentException ex) {
                callback.onAdFailed(this, AdError.ServerFailure, ex);
                return;
            }
        }

        if (spec.has("orientation")) {
            this.options.putInt("orientation", parseOrientation(spec, "orientation"));
        }

        if (spec.has("show_close_delay")) {
            this.options.putLong("show_close_delay", spec.optLong("show_close_delay"));
        }

        // Null HTML means there was nothing to show, which is reported as InventoryUnavailable
        // rather than a server failure.
        if (this.htmlContent == null) {
            callback.onAdFailed(this, AdError.InventoryUnavailable, null);
        } else {
            callback.onAdLoaded(this);
        }
    }

    @Override
    public boolean show() {
        try {
            // A Handler on the main looper makes MessageCallback, and so every listener callback,
            // run on the main thread whatever thread show runs on.
            Handler handler = new Handler(context.getMainLooper(), new MessageCallback());
            GarroRelBaseActivity.presentInterstitial(context, baseUrl, htmlContent, options, new Messenger(handler));
            return true;
        } catch (Throwable ex) {
            Log.e("GarroRel", "Error presenting interstitial", ex);
            return false;
        }
    }

    @Override
    public void destroy() {
        // Sends only once a reply Messenger has arrived through message 1 and no close (message 3)
        // has cleared it since.
        if (this.messenger != null) {
            try {
                Message msg = Message.obtain();
                // Asks the presenting activity to close the interstitial.
                msg.what = 2;
                this.messenger.send(msg);
            } catch (Throwable ignored) {
            }
        }

        // After this no listener callbacks fire, although messenger is kept.
        this.listener = null;
    }

    // Handles messages sent back by the activity presenting the interstitial.
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // onShown fires only for the first message 1 after request or after a close; a
                    // repeated 1 only replaces replyTo.
                    boolean fresh = (messenger == null);
                    messenger = msg.replyTo;
                    if (fresh && listener != null) {
                        listener.onShown(InterstitialAd.this);
                    }
                    return true;
                }

                case 3:
                    // Clearing messenger makes destroy skip sending and makes a later message 1
                    // count as fresh again.
                    messenger = null;
                    if (listener != null) {
                        listener.onClosed(InterstitialAd.this);
                        // The listener is dropped after a close, so a second close or a later
                        // click reports nothing.
                        listener = null;
                    }
                    return true;

                case 4:
                    if (listener != null) {
                        listener.onClicked(InterstitialAd.this);
                    }
                    // The URL is opened even when the listener is null, for example after destroy.
                    openExternalUrl(context, msg.getData().getString("url"));
                    return true;

                default:
                    return false;
            }
        }
    }
}
