package com.garrorel.android.internal;

import android.content.Context;

import org.json.JSONObject;

/**
 * An ad provider that renders interstitial ads.
 */
interface InterstitialAdProvider extends AdProvider {
    /**
     * Requests the interstitial ad described by {@code config} and reports the
     * result to {@code completion}.
     */
    void request(Context context, JSONObject config, AdProviderCallback<InterstitialAdProvider> completion);

    /**
     * Presents the loaded interstitial; returns whether it could be presented.
     */
    boolean show();
}
