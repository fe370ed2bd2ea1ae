/*
 * Request parameters for a banner ad that also carry the requested BannerAdView size.
 */
package com.garrorel.android.internal;

import com.garrorel.android.BannerAdView;

import java.util.Map;

@Deprecated
public final class BannerRequest extends RequestParams {
    final BannerAdView.AdSize adSize;

    public BannerRequest(BannerAdView.AdSize adSize, Map<String, String> params) {
        super(params);
        this.adSize = adSize;
    }
}
