package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.garrorel.android.AdError;
import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.InterstitialAd;
import com.garrorel.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 18 and 19: interstitial ads that the app creates, and INTERSTITIAL commands, shown in GarroRelActivity with the
 * stand-in ad server's spec. Robolectric runs no browser engine: a test plays the engine's part on the web view's
 * registered clients (page finished, a link followed after a tap).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private static final String LANDING = "https://landing.example/offer";

    /** An interstitial spec as the ad server answers it. */
    private static JSONObject spec() throws Exception {
        return new JSONObject().put("type", "fragment").put("base_url", "https://ads.example/")
                .put("content", "<a href=\"" + LANDING + "\">Offer</a>");
    }

    /** Puts the interstitial spec that the stand-in's ad server answers. */
    private static StandInServer serverWithAd(JSONObject spec) throws Exception {
        StandInServer server = TestHost.server();
        synchronized (server) {
            server.data().put("ads", new JSONObject().put("interstitial", spec));
        }
        return server;
    }

    /** The listener's calls, in order. */
    private static final class Heard implements InterstitialAd.AdListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onInterstitialLoaded(InterstitialAd interstitial) {
            calls.add("loaded");
        }

        @Override
        public void onInterstitialFailedToLoad(InterstitialAd interstitial, AdError error) {
            calls.add("failed " + error);
        }

        @Override
        public void onInterstitialShown(InterstitialAd interstitial) {
            calls.add("shown");
        }

        @Override
        public void onInterstitialDismissed(InterstitialAd interstitial) {
            calls.add("dismissed");
        }

        @Override
        public void onInterstitialClick(InterstitialAd interstitial) {
            calls.add("click");
        }

        void await(String call) throws Exception {
            String heard = TestHost.await(() -> calls.contains(call) ? call : null, 10000);
            assertNotNull(calls + " has no " + call, heard);
        }
    }

    /** A new InterstitialAd of the app, loaded. */
    private static InterstitialAd loaded(Activity app, Heard heard) throws Exception {
        InterstitialAd ad = new InterstitialAd(app);
        ad.setAdListener(heard);
        heard.await("loaded");
        return ad;
    }

    /** The next interstitial started, or null. */
    private static Intent nextInterstitial() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if ("interstitial".equals(i.getStringExtra("com.garrorel.android.PresentType"))) {
                return i;
            }
        }
        return null;
    }

    /** The interstitial that was started, created as the system would. */
    private static ActivityController<GarroRelActivity> presented() throws Exception {
        Intent intent = TestHost.await(InterstitialAdTest::nextInterstitial, 10000);
        assertNotNull("no interstitial started", intent);
        assertEquals(GarroRelActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GarroRelActivity.class, intent).setup();
    }

    /** The AdContainerView that InterstitialActivity set as content. */
    private static ViewGroup container(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The close button tapped; the activity finishes and goes away as the system would. */
    private static void close(ActivityController<GarroRelActivity> shown) throws Exception {
        find(container(shown.get()), ImageButton.class).performClick();
        assertNotNull(TestHost.await(() -> shown.get().isFinishing() ? true : null, 5000));
        shown.pause().stop().destroy();
    }

    /** A tap on the ad, then the link that the engine follows: the web view's client is asked to load it. */
    private static void clickLink(ActivityController<GarroRelActivity> shown) throws Exception {
        ViewGroup container = container(shown.get());
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        WebView web = find(container, WebView.class);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LANDING));
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
    }

    @Test
    public void interstitialLoadsShowsClosesAndThenASecondShows() throws Exception {
        serverWithAd(spec());
        ActivityController<MainActivity> app = TestHost.startApp();
        Heard first = new Heard();
        Heard second = new Heard();
        InterstitialAd ad = loaded(app.get(), first);
        InterstitialAd next = loaded(app.get(), second);

        assertTrue(ad.show());
        ActivityController<GarroRelActivity> shown = presented();
        first.await("shown");
        assertFalse("a second interstitial while one shows", next.show());

        close(shown);
        first.await("dismissed");
        assertEquals(List.of("loaded", "shown", "dismissed"), first.calls);

        assertTrue(next.show());
        ActivityController<GarroRelActivity> shownNext = presented();
        second.await("shown");
        close(shownNext);
        second.await("dismissed");
        app.pause().stop().destroy();
    }
}
