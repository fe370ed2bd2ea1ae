package com.garrorel.android.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.garrorel.android.AdError;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Requests ads from the ad server. The request runs on one worker thread; the answer is loaded
 * into its provider, and every listener call is made, on the main thread.
 */
public final class AdLoader {

    /**
     * Result and user actions of an ad request, called on the main thread.
     */
    public interface AdLoadListener<T> {
        void onSuccess(T result);
        /** The result is null when the request failed before an ad was loaded. */
        void onFailure(T result, AdError error);
        void onShown();
        void onClosed();
        void onClicked();
    }

    /**
     * The parts of the server's answer beside the ad spec. "refresh_interval" and "ttl" are in
     * seconds; a missing or 0 refresh interval keeps the 60 s default, a missing or 0 ttl never
     * expires.
     */
    static final class AdResponse {
        private final Context context;
        private final String type;
        final long refreshIntervalMs;
        /** Time of expiry in milliseconds, or 0 for none. */
        final long expiresAt;

        AdResponse(Context context, String type, JSONObject spec) {
            this.context = context;
            this.type = type;
            // Seconds become milliseconds, so 1.5 gives 1500. A value of 0 or below gives the
            // 60000 ms default.
            long refresh = (long) (spec.optDouble("refresh_interval", 0) * 1000);
            this.refreshIntervalMs = refresh > 0 ? refresh : 60 * 1000;
            long ttl = (long) (spec.optDouble("ttl", 0) * 1000);
            // Expiry is fixed when the answer is parsed. For example, a ttl of 30 expires 30000 ms
            // after this line.
            this.expiresAt = ttl > 0 ? System.currentTimeMillis() + ttl : 0;
        }

        void reportImpression() {
            GarroRelCore.submitEvent(context, new Event(Event.EventType.AdImpression, type, null));
        }
    }

    /**
     * Receives the spec of an ad on the main thread.
     */
    private interface SpecCallback {
        void onSpec(JSONObject spec);
    }

    /**
     * Hands a provider's callbacks on to the listener with the presenter that wraps the provider.
     */
    private static final class ProviderCallback<P, T> implements AdProvider.AdProviderCallback<P> {
        private final T result;
        private final AdLoadListener<T> listener;

        ProviderCallback(T result, AdLoadListener<T> listener) {
            this.result = result;
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(P provider) {
            listener.onSuccess(result);
        }

        @Override
        public void onAdFailed(P provider, AdError error, Throwable cause) {
            Log.w("GarroRel", "Error loading ad: " + error, cause);
            listener.onFailure(result, error);
        }

        @Override
        public void onShown(P provider) {
            listener.onShown();
        }

        @Override
        public void onClosed(P provider) {
            listener.onClosed();
        }

        @Override
        public void onClicked(P provider) {
            listener.onClicked();
        }
    }

    private final Handler handler;
    private final ExecutorService executor;
    private final String serverUrl;

    AdLoader(Context context) {
        handler = new Handler(context.getMainLooper());
        // One background thread, as CommandScheduler does for its fetches.
        executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // The built-in URL is used only when no "ad.server" preference has been written.
        serverUrl = context.getSharedPreferences(GarroRelCore.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("ad.server", "https://ads.vendor.example/ad");
    }

    /**
     * The form body of command and ad requests: the user and device values, then the request's
     * own params. The two booleans keep it from ever being empty.
     */
    public static HashMap<String, Object> createRequestParams(Context context, RequestParams request) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("gender", GarroRelCore.getGender(context));
        params.put("age", GarroRelCore.getAge(context));
        params.put("large_screen", GarroRelCore.isLargeScreen(context));
        params.put("production", GarroRelCore.isProductionDevice(context));
        params.put("default_version", GarroRelCore.getDefaultVersionName(context));
        // Request params go in last, so a caller's key replaces the user or device value of the
        // same name.
        if (request != null && request.params != null) {
            params.putAll(request.params);
        }
        return params;
    }

    public void requestBanner(final Context context, final BannerRequest request, final AdLoadListener<BannerPresenter> listener) {
        // Locale.ROOT keeps the size name's lower case the same under every device locale.
        Uri uri = Uri.parse(serverUrl).buildUpon()
                .appendQueryParameter("type", "banner")
                .appendQueryParameter("size", request.adSize.name().toLowerCase(Locale.ROOT))
                .build();
        fetchSpec(context, uri, request, listener, new SpecCallback() {
            @Override
            public void onSpec(JSONObject spec) {
                InlineBannerAd ad = new InlineBannerAd();
                // The presenter exists before the load starts, so the listener receives it on
                // success and on a provider failure.
                BannerPresenter presenter = new BannerPresenter(ad, new AdResponse(context, "banner", spec));
                ad.load(context, request.adSize, spec, new ProviderCallback<BannerView, BannerPresenter>(presenter, listener));
            }
        });
    }

    public void requestInterstitial(final Context context, InterstitialAdRequest request, final AdLoadListener<InterstitialAdInstance> listener) {
        SpecCallback loader = new SpecCallback() {
            @Override
            public void onSpec(JSONObject spec) {
                InterstitialAd ad = new InterstitialAd();
                // As with banners, the instance is created before the request so the listener
                // receives it either way.
                InterstitialAdInstance instance = new InterstitialAdInstance(ad, new AdResponse(context, "interstitial", spec));
                ad.request(context, spec, new ProviderCallback<InterstitialAdProvider, InterstitialAdInstance>(instance, listener));
            }
        };
        if (request.data != null) {
            // A command's config.data is the spec itself, so no server request is made.
            loader.onSpec(request.data);
        } else {
            fetchSpec(context, Uri.parse(serverUrl).buildUpon().appendQueryParameter("type", "interstitial").build(),
                    request, listener, loader);
        }
    }

    /**
     * POSTs the request on the worker thread. A 2xx JSON answer goes to the callback on the main
     * thread; anything else fails the listener there with no result.
     */
    private void fetchSpec(final Context context, final Uri uri, final RequestParams request,
                           final AdLoadListener<?> listener, final SpecCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AdError error;
                try {
                    AdHttpClient.AdHttpResponse resp = AdHttpClient.doPost(context, new URL(uri.toString()), CommandScheduler.createHeaders(context),
                            createRequestParams(context, request));
                    // Integer division keeps the hundreds digit: 204 passes, while 302 and 500
                    // fail.
                    if (resp.statusCode / 100 != 2) {
                        Log.w("GarroRel", "Error requesting ad: " + resp.statusCode + " " + resp.statusMessage);
                        error = AdError.ServerFailure;
                    } else {
                        // A 2xx answer with a non-JSON content type counts as having no spec.
                        final JSONObject spec = JsonUtils.isJsonContentType(resp.contentType) ? JsonUtils.parseJson(resp.body) : null;
                        if (spec != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSpec(spec);
                                }
                            });
                            // Returning here skips the failure post below, so one fetch reaches
                            // either the callback or the listener's failure, never both.
                            return;
                        }
                        // A 2xx answer without a spec, such as 204, has no ad to give.
                        error = AdError.InventoryUnavailable;
                    }
                } catch (Exception x) {
                    Log.w("GarroRel", "Error requesting ad", x);
                    error = AdError.ServerFailure;
                }

                // A final copy, because the anonymous Runnable can only capture final locals.
                final AdError failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(null, failure);
                    }
                });
            }
        });
    }
}
