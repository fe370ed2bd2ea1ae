/*
 * Wraps a BannerView provider and its ad response for the banner code. It forwards lifecycle and
 * visibility calls and reports an impression each time the banner is made visible.
 */
package com.garrorel.android.internal;

import android.view.View;

@Deprecated
public final class BannerPresenter extends TimedAdProvider<BannerView> {

    BannerPresenter(BannerView provider, AdLoader.AdResponse response) {
        super(provider, response);
    }

    public View getView() {
        if (provider == null)
            return null;
        return provider.getView();
    }

    public void resume() {
        provider.resume();
    }

    public void pause() {
        provider.pause();
    }

    public void setVisible(boolean isVisible) {
        if (isVisible) {
            response.reportImpression();
        }
        if (provider != null)
            provider.setVisible(isVisible);
    }

    /**
     * Falls back to 60000 ms, one minute, when there is no response.
     */
    public long getRefreshInterval() {
        if (response == null)
            return 60 * 1000;
        return response.refreshIntervalMs;
    }

}
