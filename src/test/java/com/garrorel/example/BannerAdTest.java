package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrorel.android.AdError;
import com.garrorel.android.BannerAdView;
import com.garrorel.android.GarroRel;
import com.garrorel.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Job 17: the example layout's BannerAdView against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerAdTest.Engine.class)
public class BannerAdTest {

    /**
     * The browser engine's part that Robolectric's web view lacks: it holds each web view that was given a page, with
     * the page's URL, as the engine does while the page loads (the banner attaches its web view only once the page has
     * finished); it gives the view the frame that its parent lays out, and takes the page's touches.
     */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * The map is static so the shadow can reach it. LinkedHashMap keeps insertion order, so
         * finish() takes the first web view that was given a page.
         */
        static final Map<WebView, String> pages = new LinkedHashMap<>();
        @RealObject
        private WebView web;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Records the base URL, which finish() later passes to onPageFinished as the page's
            // URL.
            pages.put(web, baseUrl);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // A javascript: URL runs script in the current page and loads no new one, so it must
            // not replace the recorded page URL.
            if (!url.startsWith("javascript:")) {
                pages.put(web, url);
            }
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame through the reflector's direct call, so the web view keeps
            // the bounds its parent lays out.
            return reflector(Frame.class, web).setFrame(left, top, right, bottom);
        }

        @Implementation(methodName = "onTouchEvent")
        public boolean takeTouch(MotionEvent event) {
            // Claiming the ACTION_DOWN makes Android deliver the rest of the gesture, including
            // the tap's ACTION_UP, to this view.
            return true;
        }

        @ForType(View.class)
        interface Frame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }
    }

    /** What the banner's listener heard, in order. */
    static final class Heard implements BannerAdView.AdListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onBannerLoaded(BannerAdView banner) { calls.add("loaded"); }
        @Override public void onBannerFailedToLoad(BannerAdView banner, AdError error) { calls.add("failed " + error); }
        @Override public void onBannerBeginAction(BannerAdView banner) { calls.add("begin"); }
        @Override public void onBannerFinishAction(BannerAdView banner) { calls.add("finish"); }
        @Override public void onBannerClick(BannerAdView banner) { calls.add("click"); }

        String await(String call) throws Exception {
            return TestHost.await(() -> calls.contains(call) ? call : null, 10000);
        }
    }

    /** The example app with its banner, the listener set on it, and the banner's web view once it was given its page. */
    static final class App {
        final StandInServer server;
        final ActivityController<MainActivity> app;
        final BannerAdView banner;
        final Heard heard = new Heard();
        WebView web;

        /** Starts the example app with the server answering {@code spec} (null: no banner) to ad requests. */
        App(JSONObject spec) throws Exception {
            server = TestHost.server();
            if (spec != null) {
                server.data().put("ads", new JSONObject().put("banner", spec));
            }
            // The map outlives each test. Without clearing it, finish() could pick up a web view
            // left over from an earlier test.
            Engine.pages.clear();
            // Set before the activity is built; close() clears it again.
            System.setProperty("robolectric.areWindowsMarkedVisible", "true");
            app = Robolectric.buildActivity(MainActivity.class).create();
            banner = app.get().findViewById(R.id.banner);
            // Set after create, once the layout's banner exists, and before the remaining
            // lifecycle steps run, so the listener hears everything from the first load on.
            banner.setAdListener(heard);
            app.start().postCreate(null).resume().visible();
        }

        /** Waits for the banner's page, then finishes it as the engine would. */
        App finish() throws Exception {
            web = TestHost.await(() -> Engine.pages.isEmpty() ? null : Engine.pages.keySet().iterator().next(), 10000);
            assertNotNull(web);
            // For a fragment ad the recorded URL is its base_url, as loadDataWithBaseURL was given
            // it.
            shadowOf(web).getWebViewClient().onPageFinished(web, Engine.pages.get(web));
            return this;
        }

        /** The page finished, and the listener heard that the banner loaded. */
        App load() throws Exception {
            finish();
            assertEquals("loaded", heard.await("loaded"));
            return this;
        }

        /** A tap on the banner, as the user's finger. */
        void tap() {
            long now = SystemClock.uptimeMillis();
            // The centre of the banner, so the touch lands on the web view inside it.
            float x = banner.getWidth() / 2f, y = banner.getHeight() / 2f;
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // The same point, 50 ms after the down event, makes this a tap and not a drag or long
            // press.
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }

        /** Destroys the banner and the app, and lets the SDK go quiet (see TestHost.stopApp). */
        void close() throws Exception {
            banner.destroy();
            TestHost.stopApp(app);
            System.clearProperty("robolectric.areWindowsMarkedVisible");
        }
    }

    private App opened;

    /** Starts the example app (see {@link App}); {@link #closeApp()} destroys it. */
    App open(JSONObject spec) throws Exception {
        // Kept so that closeApp destroys the app even when the test fails partway through.
        return opened = new App(spec);
    }

    @After
    public void closeApp() throws Exception {
        if (opened != null) {
            opened.close();
        }
    }

    static JSONObject spec(String content) throws Exception {
        return new JSONObject().put("type", "fragment").put("content", content).put("base_url", "http://ads.example/");
    }

    static boolean inside(View view, View parent) {
        // Starts at the view's parent, so a view is never counted as inside itself.
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == parent) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bannerLoadsIntoTheLayoutAndRefreshesAfterTheServersInterval() throws Exception {
        // The server is shared across the run, so requests made before this test are counted and
        // skipped.
        int seen = TestHost.server().requests().size();
        // A refresh interval of 1 lets the second ad request arrive well within the 10000 ms wait.
        App app = open(spec("<a href=\"https://example.com/landing\">Ad</a>").put("refresh_interval", 1));
        StandInServer.Request first = TestHost.await(() -> adRequest(app, seen, 0), 10000);
        assertEquals("banner", first.query.get("type"));
        app.load();
        assertTrue(app.banner.isLoaded());
        assertTrue(inside(app.web, app.banner));

        StandInServer.Request refresh = TestHost.await(() -> adRequest(app, seen, 1), 10000);
        assertEquals("banner", refresh.query.get("type"));
    }

    /** The ad request after the first {@code seen} requests of the run, skipping {@code skip} of them. */
    static StandInServer.Request adRequest(App app, int seen, int skip) {
        // First drops the run's earlier requests, then keeps only ad requests, then skips the
        // first skip of those. With skip 1 this returns the refresh.
        return app.server.requests().stream().skip(seen).filter(r -> StandInServer.ADS.equals(r.path))
                .skip(skip).findFirst().orElse(null);
    }

    @Test
    public void noAdIsHeardAsFailed() throws Exception {
        App app = open(null);
        // With no banner in the server's answer, the listener hears a ServerFailure and no page is
        // loaded.
        assertEquals("failed ServerFailure", app.heard.await("failed ServerFailure"));
        assertFalse(app.banner.isLoaded());
        assertTrue(Engine.pages.isEmpty());
    }

    @Test
    public void linkTappedByTheUserIsHeardAsClickAndOpened() throws Exception {
        App app = open(spec("<a href=\"https://example.com/landing\">Ad</a>")).load();
        WebViewClient client = shadowOf(app.web).getWebViewClient();
        // Before the user touches the banner, a navigation is not taken over; the web view follows
        // it itself.
        assertFalse(client.shouldOverrideUrlLoading(app.web, "https://example.com/redirect"));

        app.tap();
        assertTrue(client.shouldOverrideUrlLoading(app.web, "https://example.com/landing"));
        assertEquals(Arrays.asList("loaded", "click"), app.heard.calls);
        Intent opened = shadowOf(app.app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/landing", opened.getDataString());
    }

    @Test
    public void pauseResumeAndDestroyReachTheWebView() throws Exception {
        App app = open(spec("Ad")).load();
        app.banner.pause();
        assertTrue(shadowOf(app.web).wasOnPauseCalled());
        assertFalse(shadowOf(app.web).wasOnResumeCalled());
        app.banner.resume();
        assertTrue(shadowOf(app.web).wasOnResumeCalled());
        app.banner.destroy();
        assertTrue(shadowOf(app.web).wasDestroyCalled());
        assertFalse(app.banner.isLoaded());
    }

    @Test
    public void impressionIsReportedWhenTheBannerShows() throws Exception {
        App app = open(spec("Ad"));
        // Paused before the page finishes, so the impression has to wait for resume.
        app.banner.pause();
        String before = mark(app.server);
        app.load();
        String paused = mark(app.server);
        app.banner.resume();
        String shown = mark(app.server);
        assertEquals(0, impressions(app.server, before, paused));
        assertEquals(1, impressions(app.server, paused, shown));
    }

    @Test
    public void bannerPastItsTimeToLiveIsDropped() throws Exception {
        App app = open(spec("Ad").put("ttl", 1)).load();
        Thread.sleep(1000); // the ad's time to live passes on the clock the SDK reads ...
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // ... and on its main thread's
        assertEquals("failed AdUnloaded", app.heard.await("failed AdUnloaded"));
        assertFalse(app.banner.isLoaded());
        assertTrue(shadowOf(app.web).wasDestroyCalled());
    }

    @Test
    public void bannerExpiredWhenItsPageFinishesIsNotShown() throws Exception {
        // A time to live of 0.001 s runs out before finish() reports the page finished.
        App app = open(spec("Ad").put("ttl", 0.001)).finish();
        assertEquals("failed AdUnloaded", app.heard.await("failed AdUnloaded"));
        assertFalse(app.heard.calls.contains("loaded"));
        assertFalse(app.banner.isLoaded());
    }

    /** Uploads a uniquely named event and waits until the server has it: everything logged before is on the server. */
    static String mark(StandInServer server) throws Exception {
        String name = "mark-" + UUID.randomUUID();
        GarroRel.addEvent(name);
        // Flushed until it arrives: the event store skips a send in the same millisecond as the last (GAPS.md D).
        assertNotNull(TestHost.await(() -> {
            // Flushed inside the poll so that every retry sends again.
            GarroRel.flush();
            return server.awaitEvents(e -> name.equals(e.name()), 1, 0).stream().findFirst().orElse(null);
        }, 10000));
        return name;
    }

    /** The banner's AdImpression events that the server received between the two marks. */
    static long impressions(StandInServer server, String from, String to) {
        List<StandInServer.Event> events = server.events();
        int start = -1, end = -1;
        for (int i = 0; i < events.size(); i++) {
            // Marks are unique, so each name matches at most once. If a mark is absent its index
            // stays -1, and subList throws.
            start = from.equals(events.get(i).name()) ? i : start;
            end = to.equals(events.get(i).name()) ? i : end;
        }
        // The range includes from and excludes to. Marks are not AdImpression events, so they
        // never add to the count.
        return events.subList(start, end).stream()
                .filter(e -> "AdImpression".equals(e.typeName) && "banner".equals(e.name())).count();
    }
}
