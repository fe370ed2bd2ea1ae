/*
 * Loads an HTML banner into an AdContainerView and waits for the page to finish or fail. Only on
 * success does it wrap the view in a FrameLayout, which getView then returns. Portrait and
 * landscape heights come from the spec's "p"- and "l"-prefixed size keys, and the wrapper applies
 * the matching height again whenever the display rotation changes before it measures. Container
 * events become AdProviderCallback calls, and an AtomicBoolean lets at most one of onAdLoaded or
 * onAdFailed fire for the load. pause, resume and destroy pass through to the container, and
 * destroy also removes the wrapper from its parent.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garrorel.android.AdError;
import com.garrorel.android.BannerAdView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@Deprecated
final class InlineBannerAd extends WebContentHelper implements BannerView {
    private AdContainerView adView;
    private FrameLayout layout;

    /**
     * Reads prefix+"width" with a default of 0 and prefix+"height" with a default of 50. E.g.
     * prefix "p" reads "pwidth" and "pheight", while a null prefix reads plain "width" and
     * "height". Only the height is used by applyLayoutParams.
     */
    private static Point parseSize(String prefix, JSONObject spec) {
        if (prefix == null) {
            prefix = "";
        }

        final Point size = new Point();
        size.x = spec.optInt(prefix + "width", 0);
        size.y = spec.optInt(prefix + "height", 50);

        return size;
    }

    /**
     * Upright and upside-down rotations use the portrait size, 90 and 270 use the landscape size,
     * and any other value falls back to portrait.
     */
    private static Point selectSize(int rotation, Point p, Point l) {
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return p;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return l;

            default:
                return p;
        }
    }

    /**
     * Width always fills the parent; only the height changes with orientation, given in dips and
     * converted to pixels.
     */
    private static void applyLayoutParams(Context context, View view, Point size) {
        view.setLayoutParams(new FrameLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                GarroRelCore.dipToPixels(context, size.y),
                Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL));
    }

    private void attachAdView(Context context, final AdContainerView adView, final Point p, final Point l) {
        FrameLayout layout = new FrameLayout(context) {
            // -1 matches no Surface rotation constant, so the first measure always applies a size.
            private int lastRotation = -1;

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                // Layout params are reset only when the rotation changes, because setLayoutParams
                // requests another layout pass and would otherwise do so on every measure.
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    Point size = InlineBannerAd.selectSize(rotation, p, l);
                    InlineBannerAd.applyLayoutParams(getContext(), adView, size);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        // The fields are set only here, on a successful page load, so getView returns null until
        // then.
        layout.addView(adView);
        this.adView = adView;
        this.layout = layout;
    }

    @Override
    public void load(
            final Context context,
            BannerAdView.AdSize size,
            JSONObject spec,
            final AdProvider.AdProviderCallback<BannerView> callback) {

        final Point pSize = parseSize("p", spec);
        final Point lSize = parseSize("l", spec);

        final AdContainerView adView = new AdContainerView(context, MraidController.Placement.INLINE);

        adView.setListener(new AdContainerView.AdEventListener() {
            @Override
            public void onClosed(AdContainerView adView, boolean immediate) {
                // Closing the container is reported as an AdUnloaded failure, while the callback's
                // onClosed is used for collapse instead.
                callback.onAdFailed(InlineBannerAd.this, AdError.AdUnloaded, null);
            }

            @Override
            public void onExpanded(AdContainerView adView) {
                callback.onShown(InlineBannerAd.this);
            }

            @Override
            public void onCollapsed(AdContainerView adView) {
                callback.onClosed(InlineBannerAd.this);
            }

            @Override
            public boolean shouldOpenUrl(AdContainerView adView, String url) {
                // The click is reported before the URL is opened.
                callback.onClicked(InlineBannerAd.this);
                return openExternalUrl(context, url);
            }
        });

        // Shared by the page-finished, page-error and exception paths, and compareAndSet lets only
        // the first of them report. E.g. if an error arrives and then onPageFinished, only the
        // failure is reported and the view is never attached.
        final AtomicBoolean isDone = new AtomicBoolean(false);

        adView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isDone.compareAndSet(false, true)) {
                    attachAdView(context, adView, pSize, lSize);
                    callback.onAdLoaded(InlineBannerAd.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (isDone.compareAndSet(false, true)) {
                    callback.onAdFailed(InlineBannerAd.this, AdError.ServerFailure, null);
                }
            }
        });

        try {
            // loadContent can throw synchronously, and that also counts as a ServerFailure unless
            // a callback has already won.
            loadContent(adView, spec, "banner");
        } catch (Exception ex) {
            if (isDone.compareAndSet(false, true)) {
                callback.onAdFailed(this, AdError.ServerFailure, ex);
            }
        }
    }

    @Override
    public View getView() {
        return this.layout;
    }

    @Override
    public void resume() {
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    @Override
    public void pause() {
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Throws if called before the ad view is attached or after destroy() has cleared it.
        this.adView.setViewable(isVisible);
    }

    @Override
    public void destroy() {
        // Removes the wrapper from its host layout first, so the host does not keep a destroyed
        // view.
        if (this.layout != null) {
            ViewParent parent = this.layout.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this.layout);
            }
        }

        if (this.adView != null) {
            this.adView.destroy();
        }

        // Clearing these makes later pause and resume do nothing and makes getView return null.
        this.adView = null;
        this.layout = null;
    }
}
