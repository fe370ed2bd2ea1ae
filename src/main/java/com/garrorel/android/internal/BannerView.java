/*
 * Contract for a banner ad source: load it with a size and a placement JSON, report through the
 * callback, then expose its view and lifecycle.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.view.View;

import com.garrorel.android.BannerAdView;

import org.json.JSONObject;

@Deprecated
interface BannerView extends AdProvider {

    void load(Context context, BannerAdView.AdSize adSize, JSONObject placement, AdProviderCallback<BannerView> callback);
    View getView();
    void resume();
    void pause();
    void setVisible(boolean visible);

}
