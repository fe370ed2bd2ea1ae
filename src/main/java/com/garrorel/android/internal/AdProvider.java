package com.garrorel.android.internal;

import com.garrorel.android.AdError;

/**
 * An ad that has been loaded, or is loading, and holds resources until it is destroyed.
 */
interface AdProvider {

    /**
     * Releases the ad and its resources. No callbacks follow.
     */
    void destroy();

    /**
     * Receives the load result and the user's actions on a provider's ad.
     */
    interface AdProviderCallback<T> {
        /**
         * Each call passes the provider itself, so one callback object can tell which ad reported.
         */
        void onAdLoaded(T provider);
        void onAdFailed(T provider, AdError error, Throwable cause);
        void onShown(T provider);
        void onClosed(T provider);
        void onClicked(T provider);
    }
}
