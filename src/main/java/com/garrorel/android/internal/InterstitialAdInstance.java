package com.garrorel.android.internal;

/**
 * An {@link AdInstance} backed by an {@link InterstitialAdProvider}, which may
 * be {@code null}.
 */
public final class InterstitialAdInstance extends TimedAdProvider<InterstitialAdProvider> {
    InterstitialAdInstance(InterstitialAdProvider provider, AdLoader.AdResponse response) {
        super(provider, response);
    }

    /**
     * Returns whether this instance has a provider.
     */
    public boolean hasCommand() {
        return provider != null;
    }

    /**
     * Attempts to execute the underlying ad provider. Returns true when the
     * provider reports ready and the impression has been recorded, or false
     * when there is no provider or it is not yet ready.
     */
    public boolean tryExecute() {
        if (provider == null) return false;

        // An impression is reported on every call that finds the provider ready, so repeated calls
        // report again.
        if (provider.isReady()) {
            response.reportImpression();
            return true;
        } else {
            return false;
        }
    }
}
