package com.garrorel.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garrorel.android.internal.AdLoader;
import com.garrorel.android.internal.GarroRelCore;
import com.garrorel.android.internal.BridgeCommand.CompletionReason;
import com.garrorel.android.internal.CommandScheduler;
import com.garrorel.android.internal.InterstitialAdInstance;
import com.garrorel.android.internal.InterstitialAdRequest;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * This class represents an interstitial ad which can overlap your app's UI.
 * <p>
 * Instances of this class are not set to automatically refresh after it is
 * loaded, and the same instance cannot be used to show multiple ads. If you
 * want to show additional ads, you must create a new instance each time. View
 * the {@link AdListener} methods to be notified of each event described above.
 * <p>
 * Parameters can be added to interstitial requests by calling
 * {@link #setParameters(Map)}.
 */
public final class InterstitialAd {

    // For tracking ad statuses
    private static final AtomicBoolean showing = new AtomicBoolean();
    private final Context context;
    private boolean shown = false;

    // Ad view
    private InterstitialAdInstance loadedAd;
    private AdListener adListener;
    private Map<String, String> parameters;

    // Command support
    private final InterstitialCommand command;

    /**
     * This interface defines callbacks for actions in an {@link
     * InterstitialAd} instance.
     */
    public static interface AdListener {

        /**
         * This callback is called when the ad has loaded.
         *
         * @param interstitial the interstitial which sent the callback.
         */
        void onInterstitialLoaded(InterstitialAd interstitial);

        /**
         * This callback is called when an ad has failed to load.
         *
         * @param interstitial the interstitial which sent the callback.
         * @param error contains the reason for the ad failing to load.
         */
        void onInterstitialFailedToLoad(InterstitialAd interstitial, AdError error);

        /**
         * This callback is called when the ad has been shown to the user.
         *
         * @param interstitial the interstitial which sent the callback.
         */
        void onInterstitialShown(InterstitialAd interstitial);

        /**
         * This callback is called when the interstitial is dismissed and the
         * user is returned to the app.
         *
         * @param interstitial the interstitial which sent the callback.
         */
        void onInterstitialDismissed(InterstitialAd interstitial);

        /**
         * This callback is called when the user clicks on the ad.
         *
         * @param interstitial the interstitial which sent the callback.
         */
        void onInterstitialClick(InterstitialAd interstitial);
    }

    /**
     * Creates an interstitial instance with the specified context.
     * <p>
     * Calling this constructor will start an ad request shortly after.
     *
     * @param context the context to use, usually the current activity.
     * @see #isLoaded()
     */
    public InterstitialAd(Context context) {
        this(context, null);
    }

    /**
     * When a command is given, the ad is shown as soon as it loads. The listener is set after the
     * fetch is posted, but before that fetch runs.
     */
    public InterstitialAd(Context context, final InterstitialCommand command) {
        this.context = context;
        this.command = command;

        // Fetch the ad after a short delay
        Handler handler = new Handler(context.getMainLooper());
        // The fetch is posted to the main looper after 100 ms, so a caller can set the listener
        // and parameters first.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    fetchAd();
                } catch (Exception e) {
                    // Specifically handle exceptions when fetching the ad
                    Log.e("GarroRel", "Error fetching interstitial", e);
                    if (adListener != null) {
                        adListener.onInterstitialFailedToLoad(InterstitialAd.this, AdError.Unknown);
                    }
                    if (command != null && !command.isComplete()) {
                        // A failed fetch completes the command here, so release finds it already
                        // complete and does not complete it twice.
                        command.complete(null);
                    }
                    release();
                }
            }
        }, 100);
        if (command != null) {
            setAdListener(new AdListener() {

                @Override
                public void onInterstitialLoaded(InterstitialAd interstitial) {
                    // If the ad loaded, show it immediately; a refused show releases it and
                    // completes the command
                    if (!show()) {
                        release();
                    }
                }

                @Override
                public void onInterstitialFailedToLoad(InterstitialAd interstitial, AdError error) {
                }

                @Override
                public void onInterstitialShown(InterstitialAd interstitial) {
                }

                @Override
                public void onInterstitialDismissed(InterstitialAd interstitial) {
                }

                @Override
                public void onInterstitialClick(InterstitialAd interstitial) {
                }
            });
        }
    }

    /**
     * Allow checking if the interstitial ad has loaded.
     * <p>
     * Please check if the ad has successfully loaded before trying to show it.
     *
     * @see #setAdListener(AdListener)
     */
    public boolean isLoaded() {
        return loadedAd != null && loadedAd.hasProvider();
    }

    /**
     * Sets the listener for this interstitial ad.
     *
     * @param listener the listener to set.
     */
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Returns the interstitial ad's current listener.
     *
     * @return the current listener.
     */
    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * Sets the optional parameters to be sent to the server.
     * <p>
     * This method can be used multiple times, with the parameters only being
     * sent with requests after they are set. To prevent sending parameters use
     * this method again with <code>null</code>.
     *
     * @param parameters the parameters to send to the server.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the parameters that will be used with requests to the server.
     * This returns the same map instance that was passed with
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
     * If the ad has been successfully loaded it will display the ad to the
     * user. If not, nothing will be done.
     * <p>
     * <strong>Note:</strong> Once an ad has been shown it can no longer be
     * shown. Additionally, no ad is shown while another interstitial ad is
     * displayed, while the app is not in the foreground, or after the ad has
     * expired.
     *
     * @return if the ad was shown.
     */
    public boolean show() {
        // Each instance can show an ad only once. After that, a new instance must be created.
        if (shown) {
            Log.w("GarroRel", "Cannot show interstitial ad, it has already been shown.");
            return false;
        }

        // Only show the ad if it's loaded and has not been dropped
        if (!isLoaded()) {
            Log.w("GarroRel", "Interstitial is not ready to be shown");
            return false;
        }

        // Support a single ad being shown at a time
        if (showing.get()) {
            Log.w("GarroRel", "Cannot present multiple interstitials at the same time.");
            return false;
        }

        // Don't show the ad if the app isn't in the foreground
        if (!GarroRelCore.hasActiveSession()) {
            Log.w("GarroRel", "Cannot present interstitial while not in the foreground");
            return false;
        }

        if (loadedAd != null) {
            // Check to make sure this ad has not expired
            if (loadedAd.isExpired()) {
                Log.w("GarroRel", "Interstitial is expired");
                return false;
            }

            // Show the ad
            if (loadedAd.tryExecute()) {
                // Only a successful show marks the instance as used. A refused show can be tried
                // again. The ad counts as showing from here, so a second show() is refused.
                shown = true;
                showing.set(true);
                return true;
            }
        }
        return false;
    }

    // Releases the ad and completes the command if it is still pending
    private void release() {
        // Remove ad references
        parameters = null;
        // The listener is cleared, so no callbacks reach the caller after release.
        adListener = null;

        // A pending command still needs to be completed
        if (command != null && !command.isComplete()) {
            CommandScheduler.completeCommand(command, null, CompletionReason.Unknown, null);
        }

        // Release the loaded ad
        if (loadedAd != null) {
            loadedAd.destroy();
        }
        loadedAd = null;
    }

    private void onAdLoaded(InterstitialAdInstance result) {
        // Keep the loaded ad
        loadedAd = result;

        // Notify the listener that the ad is ready
        if (adListener != null) {
            adListener.onInterstitialLoaded(this);
        }
    }

    private void fetchAd() throws JSONException {
        // Make sure ad starts loading
        InterstitialAdRequest request = new InterstitialAdRequest(command, parameters);
        GarroRelCore.getAdLoader(context).requestInterstitial(context, request, new AdLoader.AdLoadListener<InterstitialAdInstance>() {

            @Override
            public void onSuccess(InterstitialAdInstance result) {
                onAdLoaded(result);
            }

            @Override
            public void onFailure(InterstitialAdInstance instance, AdError error) {
                if (adListener != null) {
                    adListener.onInterstitialFailedToLoad(InterstitialAd.this, error);
                }
                if (command != null && !command.isComplete()) {
                    // The command is completed with an Error reason before release. Otherwise
                    // release would complete it with an Unknown reason.
                    CommandScheduler.completeCommand(command, null, CompletionReason.Error, error.toString());
                }
                release();
            }

            @Override
            public void onShown() {
                // Set by show() as well, and again from the ad's callback.
                showing.set(true);
                if (adListener != null) {
                    adListener.onInterstitialShown(InterstitialAd.this);
                }
            }

            @Override
            public void onClosed() {
                showing.set(false);
                if (command != null && !command.isComplete()) {
                    CommandScheduler.completeCommand(command, command.closeResponse, CompletionReason.Dismiss, null);
                }
                if (adListener != null) {
                    adListener.onInterstitialDismissed(InterstitialAd.this);
                }
                release();
            }

            @Override
            public void onClicked() {
                if (command != null) {
                    // A click completes the command with the click response. Later completions are
                    // skipped because they check isComplete.
                    CommandScheduler.completeCommand(command, command.clickResponse, CompletionReason.Click, null);
                }
                if (adListener != null) {
                    adListener.onInterstitialClick(InterstitialAd.this);
                }
            }
        });
    }
}
