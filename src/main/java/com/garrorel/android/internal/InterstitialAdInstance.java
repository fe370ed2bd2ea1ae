package com.garrorel.android.internal;

/**
 * A {@link TimedAdProvider} backed by an {@link InterstitialAdProvider}, which may
 * be {@code null}.
 */
public final class InterstitialAdInstance extends TimedAdProvider<InterstitialAdProvider> {
    InterstitialAdInstance(InterstitialAdProvider provider, AdLoader.AdResponse response) {
        super(provider, response);
    }

    /**
     * Returns whether this instance has a provider.
     */
    public boolean hasProvider() {
        return provider != null;
    }

    /**
     * Attempts to execute the underlying ad provider. Returns true when the
     * provider has presented the ad and the impression has been recorded, or
     * false when there is no provider or it could not present the ad.
     */
    public boolean tryExecute() {
        if (provider == null) return false;

        // An impression is reported on every call that presents the ad, so repeated calls
        // report again.
        if (provider.show()) {
            response.reportImpression();
            return true;
        } else {
            return false;
        }
    }
}
