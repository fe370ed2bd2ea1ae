package com.garrorel.android.internal;

/**
 * A loaded ad provider together with the answer it was loaded from, which sets when it expires.
 */
public abstract class TimedAdProvider<T extends AdProvider> {
    final T provider;
    final AdLoader.AdResponse response;

    TimedAdProvider(T provider, AdLoader.AdResponse response) {
        this.provider = provider;
        this.response = response;
    }

    /**
     * An answer without a time to live never expires.
     */
    public boolean isExpired() {
        // Using >= makes the ad expired at the exact expiry millisecond.
        return response.expiresAt != 0 && System.currentTimeMillis() >= response.expiresAt;
    }

    /**
     * Milliseconds until the ad expires, or 0 when it never does.
     */
    public long getTimeToLive() {
        if (response.expiresAt == 0)
            return 0;
        // This turns negative once expired, for example -500 half a second later. At the exact
        // expiry moment it is 0, the same as never expiring.
        return response.expiresAt - System.currentTimeMillis();
    }

    public void destroy() {
        // The provider can be null, so destroy is skipped then.
        if (provider != null)
            provider.destroy();
    }
}
