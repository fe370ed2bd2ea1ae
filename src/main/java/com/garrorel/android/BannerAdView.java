package com.garrorel.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrorel.android.internal.AdLoader;
import com.garrorel.android.internal.GarroRelCore;
import com.garrorel.android.internal.BannerPresenter;
import com.garrorel.android.internal.BannerRequest;

import java.util.Map;

/**
 * This class represents a banner ad which can be placed onto an Android layout.
 * <p>
 * After each load, a new request is scheduled after the refresh interval
 * given by the loaded banner. If a load fails, the current ad is removed.
 * View the {@link AdListener} methods to be notified of these events.
 * <p>
 * Parameters can be added to banner requests by calling
 * {@link #setParameters(Map)}.
 */
@Deprecated
public final class BannerAdView extends ViewGroup {

    @Deprecated
    public static enum AdSize {
        DEFAULT,
        MEDIUM,
    }

    // For tracking status
    private boolean destroyed = false;

    // Ad view
    private AdListener adListener;
    private AdSize adSize = AdSize.DEFAULT;
    private boolean autoRefresh = true;
    private View adView;
    private BannerPresenter banner;

    // For refresh
    private boolean refreshPending = false;
    private boolean loading = false;
    private int pauseCount = 0;
    private long nextRefreshTime;
    private Map<String, String> parameters;
    /**
     * Refresh requests run through loadAd, so they obey the same edit-mode, destroyed, in-flight
     * and visibility checks as any other load.
     */
    private final Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            loadAd();
        }
    };

    // For expiration
    private boolean visible = false;
    /**
     * Posted by setBanner for the banner's time to live. When it fires, a banner that has expired
     * is dropped and reported to the listener as unloaded.
     */
    private final Runnable expiryTask = new Runnable() {

        @Override
        public void run() {
            if (banner != null && banner.isExpired()) {
                Log.w("GarroRel", "Banner has expired");
                setBanner(null);
                if (adListener != null) {
                    adListener.onBannerFailedToLoad(BannerAdView.this, AdError.AdUnloaded);
                }
            }
        }
    };

    /**
     * This interface defines callbacks for actions in a {@link
     * BannerAdView} instance.
     */
    @Deprecated
    public static interface AdListener {

        /**
         * This callback is called when the ad has loaded.
         *
         * @param banner the banner which sent the callback.
         */
        void onBannerLoaded(BannerAdView banner);

        /**
         * This callback is called when an ad has failed to load.
         *
         * @param banner the banner which sent the callback.
         * @param error contains the reason for the ad failing to load.
         */
        void onBannerFailedToLoad(BannerAdView banner, AdError error);

        /**
         * This callback is called when the user starts an action from the
         * ad
         *
         * @param banner the banner which sent the callback.
         */
        void onBannerBeginAction(BannerAdView banner);

        /**
         * This callback is called when the user dismisses an action window
         * from the ad.
         *
         * @param banner the banner which sent the callback.
         */
        void onBannerFinishAction(BannerAdView banner);

        /**
         * This callback is called when the user clicks on the ad.
         *
         * @param banner the banner which sent the callback.
         */
        void onBannerClick(BannerAdView banner);
    }

    /**
     * Creates a banner instance with the specified context.
     *
     * @param context the context to use, usually the current activity.
     */
    public BannerAdView(Context context) {
        super(context);
        setupEditPreview();
    }

    /**
     * Creates a banner instance with the specified context and attributes.
     *
     * @param context the context to use, usually the current activity.
     * @param attrs the set of attributes for the banner.
     */
    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEditPreview();
    }

    /**
     * Creates a banner instance with the specified context, attributes, and
     * style.
     *
     * @param context the context to use, usually the current activity.
     * @param attrs the set of attributes for the banner.
     * @param defStyle the style to use in addition to the base attributes.
     */
    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupEditPreview();
    }

    /**
     * Only in a layout editor: shows a placeholder label 50dp high as the ad view, so the measure
     * and layout code has a child to size. loadAd returns early in edit mode, so no real ad
     * replaces it.
     */
    private void setupEditPreview() {
        if (isInEditMode()) {
            FrameLayout parent = new FrameLayout(getContext());
            TextView text = new TextView(getContext());
            text.setText("GarroRel Banner Ad");
            text.setTextSize(26);
            text.setGravity(Gravity.CENTER);
            text.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    GarroRelCore.dipToPixels(getContext(), 50), Gravity.CENTER));
            parent.addView(text);
            adView = parent;
            addView(parent);
        }
    }

    /**
     * Allow checking if the banner has loaded or not. This is most useful when
     * auto refreshing is disabled.
     *
     * @see #setAutoRefresh(boolean)
     */
    public boolean isLoaded() {
        // True whenever an ad view is attached, including the edit-mode placeholder. It is false
        // after a failed load, an expiry or destroy.
        return adView != null;
    }

    /**
     * Sets the size of ad this banner will request from the server.
     * <p>
     * The default ad size is {@link AdSize#DEFAULT}. Once
     * loading starts, any changes to the ad size are ignored until the next
     * refresh.
     *
     * @param adSize the size of ad to request from the server.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Returns the size of ad this banner will request from the server.
     *
     * @return the ad size to request.
     */
    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Enable or disable auto refreshing.
     * <p>
     * The default for banners is to enable auto refreshing.
     *
     * @param enabled whether or not to auto refresh.
     */
    public void setAutoRefresh(boolean enabled) {
        autoRefresh = enabled;
    }

    /**
     * Returns whether or not this ad is set to auto refresh.
     *
     * @return if this ad is set to auto refresh.
     */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Sets the listener for this banner.
     *
     * @param listener the listener for the banner to use.
     */
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Returns the banner's current listener.
     *
     * @return the current listener.
     */
    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * Sets the optional parameters to be sent to the server.
     * <p>
     * Each time a new refresh request is sent to the server and loading starts,
     * the parameters at that time will be used with that request, and if new
     * parameters are set they will be used with the next refresh request.
     *
     * @param parameters the parameters to send to the server.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the parameters that will be used with the refresh to the server.
     * This returns the same instance of data as was passed with
     * {@link #setParameters(Map)}, and modifying this data will affect what
     * is sent to the server.
     *
     * @return the parameters currently set.
     * @see #setParameters(Map)
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Cleans up a banner and all of its resources.
     * <p>
     * All <code>BannerAdView</code> instances should call this method when it
     * no longer needs to be used. No further ads are loaded afterwards.
     *
     * @see #pause()
     * @see #resume()
     */
    public void destroy() {
        // Remove all views, and delete the banner
        removeAllViews();
        // Set before the banner is released so that a refresh task or visibility change that runs
        // afterwards cannot start a new load.
        destroyed = true;
        removeCallbacks(expiryTask);
        // Turning auto refresh off keeps updateVisibility from starting a load. A refresh task
        // that is already posted is not removed here and is stopped by the destroyed flag in
        // loadAd.
        autoRefresh = false;
        adView = null;

        // Release the current banner
        if (banner != null) {
            banner.destroy();
        }
        banner = null;

        // Remove rest of references
        adListener = null;
        parameters = null;
    }

    /**
     * Pauses the banner. Calls are counted, and each call must be matched by
     * a call to {@link #resume()}.
     *
     * @see #destroy()
     * @see #resume()
     */
    public void pause() {
        // Pause is reference counted
        ++pauseCount;
        // Only the transition from 0 to 1 pauses the banner. Nested pauses only raise the count,
        // so 3 pauses need 3 resumes.
        if (pauseCount == 1) {
            // First pause, pause the current banner
            if (banner != null) {
                banner.pause();
            }
            updateVisibility();
        }
    }

    /**
     * Resumes the banner after a call to {@link #pause()}.
     *
     * @see #destroy()
     * @see #pause()
     */
    public void resume() {
        // Make sure resume won't get called when not needed
        if (pauseCount == 0) {
            // Extra resumes are ignored so the count never goes below zero. A negative count would
            // make the next pause skip its 0-to-1 transition.
            return;
        }

        // Pause is reference counted
        --pauseCount;
        // Only the last matching resume (count back to 0) resumes the banner and can make the view
        // displayable again.
        if (pauseCount == 0) {
            // Last resume, resume the current banner
            if (banner != null) {
                banner.resume();
            }
            updateVisibility();
        }
    }

    /**
     * Fetches a new banner if a refresh is pending or half of the refresh
     * interval of the current banner has passed. This is useful when auto
     * refreshing is disabled.
     *
     * @see #isLoaded()
     * @see #setAutoRefresh(boolean)
     */
    public void fetchAd() {
        // First make sure refresh is not needed before resetting timer
        if (refreshPending || System.currentTimeMillis() >= nextRefreshTime) {
            // nextRefreshTime is set to half the interval by scheduleRefresh. For example, with a
            // 60000 ms interval, fetchAd will load again 30000 ms after the last load finished.
            loadAd();
        }
    }

    /**
     * Returns false, and leaves the current banner in place, when the new banner has already
     * expired. Passing null clears the banner and its view.
     */
    private boolean setBanner(final BannerPresenter banner) {
        // Clear the banner expiry timer
        removeCallbacks(expiryTask);

        if (banner != null) {
            // A banner that arrives after destroy() is released at once
            if (destroyed) {
                banner.destroy();
                return false;
            }
            // Stop banners which have already expired from being added to view
            if (banner.isExpired()) {
                Log.w("GarroRel", "Banner has expired");
                return false;
            }

            // Start timer to check for banner expiration
            long timeToLive = banner.getTimeToLive();
            if (timeToLive > 0) {
                // Expiry is checked once, when the banner's time to live has passed. A value of 0
                // or less posts no check.
                postDelayed(expiryTask, timeToLive);
            }
        }

        // Keep references so they can be cleaned up
        final BannerPresenter oldBanner = this.banner;
        View oldAdView = adView;
        this.banner = banner;

        // Setup new ad instance
        if (banner != null) {
            // A banner that arrives while the view is paused starts out paused, which keeps it in
            // step with the pause count.
            if (pauseCount > 0) {
                banner.pause();
            }
            adView = banner.getView();
            if (adView != null) {
                addView(adView);
                // The new banner gets the current visibility state because updateVisibility only
                // notifies a banner when that state changes.
                banner.setVisible(visible);
            }
        } else {
            adView = null;
        }

        // Remove the previous view and release the previous banner
        if (oldAdView != null) {
            removeView(oldAdView);
        }
        if (oldBanner != null) {
            oldBanner.destroy();
        }
        return true;
    }

    private void scheduleRefresh(BannerPresenter banner) {
        long maxTimeBetweenRequests;
        if (banner == null) {
            // With no banner, for example after a failed load with no instance, retries wait 60000
            // ms.
            maxTimeBetweenRequests = 60000;
        } else {
            maxTimeBetweenRequests = banner.getRefreshInterval();
        }
        // fetchAd() may load a new ad once half of the interval has passed
        if (maxTimeBetweenRequests > 0) {
            nextRefreshTime = System.currentTimeMillis()
                    + (maxTimeBetweenRequests / 2);
        } else {
            // With an interval of 0 or less, fetchAd may load again at once, and no refreshTask is
            // posted.
            nextRefreshTime = System.currentTimeMillis();
        }
        // Only one refresh is queued, and only while auto refresh is on and the interval is above
        // 0. It still only loads when the view is displayable.
        removeCallbacks(refreshTask);
        if (autoRefresh && maxTimeBetweenRequests > 0) {
            postDelayed(refreshTask, maxTimeBetweenRequests);
        }
    }

    private boolean isDisplayable() {
        // Displayable only when not paused, the window is visible and every ancestor view is
        // shown.
        return pauseCount <= 0 && getWindowVisibility() == View.VISIBLE
                && isShown();
    }

    private void updateVisibility() {
        boolean wasVisible = visible;
        visible = isDisplayable();
        if (wasVisible != visible) {
            if (visible) {
                // A load that was skipped while hidden is carried out once the view becomes
                // visible.
                if (refreshPending) {
                    loadAd();
                }
                // When auto refresh is on and nothing is shown or loading, the view loads an ad on
                // its first appearance.
                if (autoRefresh && !loading && banner == null) {
                    loadAd();
                }
            }
            if (banner != null) {
                banner.setVisible(visible);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateVisibility();
    }

    /** {@inheritDoc} */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateVisibility();
    }

    /** {@inheritDoc} */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateVisibility();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateVisibility();
    }

    private void loadAd() {
        // Don't request an ad in edit mode
        if (isInEditMode()) {
            return;
        }

        // Can't load if object was destroyed
        if (destroyed) {
            return;
        }

        // Already loading, wait for that to complete
        if (loading) {
            return;
        }

        // Don't load if ad isn't visible
        if (!isDisplayable()) {
            // Remembered so that updateVisibility can load once the view becomes displayable.
            refreshPending = true;
            return;
        }
        refreshPending = false;

        // Set before the request so that refreshes or visibility changes during the load do not
        // start a second request.
        loading = true;
        BannerRequest request = new BannerRequest(adSize, parameters);
        GarroRelCore.getAdLoader(getContext()).requestBanner(getContext(), request, new AdLoader.AdLoadListener<BannerPresenter>() {

            @Override
            public void onSuccess(BannerPresenter result) {
                if (!setBanner(result)) {
                    if (BannerAdView.this.adListener != null) {
                        BannerAdView.this.adListener.onBannerFailedToLoad(BannerAdView.this,
                                AdError.AdUnloaded);
                    }
                } else {
                    if (BannerAdView.this.adListener != null) {
                        BannerAdView.this.adListener.onBannerLoaded(BannerAdView.this);
                    }
                }
                // Cleared before scheduling so the next refreshTask is able to load.
                loading = false;
                scheduleRefresh(result);
            }

            @Override
            public void onFailure(BannerPresenter instance, AdError error) {
                setBanner(null);
                if (BannerAdView.this.adListener != null) {
                    BannerAdView.this.adListener.onBannerFailedToLoad(BannerAdView.this, error);
                }
                // A failure may come after loading has already been cleared. Checking the flag
                // keeps a second refresh from being scheduled for the same request.
                if (loading) {
                    loading = false;
                    scheduleRefresh(instance);
                }
            }

            @Override
            public void onShown() {
                if (BannerAdView.this.adListener != null) {
                    BannerAdView.this.adListener.onBannerBeginAction(BannerAdView.this);
                }
            }

            @Override
            public void onClosed() {
                if (BannerAdView.this.adListener != null) {
                    BannerAdView.this.adListener.onBannerFinishAction(BannerAdView.this);
                }
            }

            @Override
            public void onClicked() {
                if (BannerAdView.this.adListener != null) {
                    BannerAdView.this.adListener.onBannerClick(BannerAdView.this);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyMeasuredSize(int maxComputedWidth, int maxComputedHeight,
            View view) {
        int finalMeasuredWidth;
        int finalMeasuredHeight;
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int childMeasuredState = view.getMeasuredState();
            // Merges the child's too-small state bits into the measured size. The height bits are
            // shifted into the width position first, as setMeasuredDimension expects.
            finalMeasuredWidth = maxComputedWidth | (childMeasuredState & MEASURED_STATE_MASK);
            finalMeasuredHeight = maxComputedHeight
                    | ((childMeasuredState << MEASURED_HEIGHT_STATE_SHIFT) & (MEASURED_STATE_MASK));
        } else {
            finalMeasuredWidth = maxComputedWidth;
            finalMeasuredHeight = maxComputedHeight;
        }
        setMeasuredDimension(finalMeasuredWidth, finalMeasuredHeight);
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxComputedWidth = 0;
        int maxComputedHeight = 0;
        View childMeasured = adView;
        if (childMeasured != null) {
            childMeasured.measure(widthMeasureSpec, heightMeasureSpec);
            maxComputedWidth = childMeasured.getMeasuredWidth();
            maxComputedHeight = childMeasured.getMeasuredHeight();
        }
        maxComputedWidth = Math.max(maxComputedWidth, getSuggestedMinimumWidth());
        maxComputedHeight = Math.max(maxComputedHeight, getSuggestedMinimumHeight());
        applyMeasuredSize(maxComputedWidth, maxComputedHeight, childMeasured);
    }

    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View childMeasured = adView;
        if (childMeasured != null) {
            // The single ad view fills the whole area of this view, in local coordinates.
            childMeasured.layout(0, 0, right - left, bottom - top);
        }
    }

}
