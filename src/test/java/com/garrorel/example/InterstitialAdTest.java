/*
 * Runs interstitial ads through GarroRelActivity, both as ads the app creates and as INTERSTITIAL
 * startup commands, against ad specs placed in the StandInServer's data. Each test fills the
 * server's data first, then starts the app, lets an InterstitialAd or a command load, and calls
 * show. presented then picks the started intent out of Robolectric's queue and builds the activity
 * from it, and close or clickLink ends it. Heard records the listener's callbacks in order, so a
 * test can wait for one of them and then compare the whole sequence. Results on the server side
 * are read back from the events and requests it received.
 */
package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.garrorel.android.AdError;
import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.InterstitialAd;
import com.garrorel.stubs.StandInServer;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 18 and 19: interstitial ads that the app creates, and INTERSTITIAL commands, shown in GarroRelActivity with the
 * stand-in ad server's spec. Robolectric runs no browser engine: a test plays the engine's part on the web view's
 * registered clients (page finished, a link followed after a tap).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * The only link in the spec's content: clickLink hands this URL to the web view client, and
     * the test checks that the opened ACTION_VIEW intent carries the same URL.
     */
    private static final String LANDING = "https://landing.example/offer";

    /** An interstitial spec as the ad server answers it. */
    private static JSONObject spec() throws Exception {
        // Each call builds a new object, so a test can put extra options (colour, delay, ttl) on
        // its own copy without touching another test's spec.
        return new JSONObject().put("type", "fragment").put("base_url", "https://ads.example/")
                .put("content", "<a href=\"" + LANDING + "\">Offer</a>");
    }

    /** Puts the interstitial spec that the stand-in's ad server answers. */
    private static StandInServer serverWithAd(JSONObject spec) throws Exception {
        StandInServer server = TestHost.server();
        // Locking the server keeps this write from running in the middle of other code that also
        // locks the server to use its data.
        synchronized (server) {
            // The whole "ads" object is replaced, so a later call overrides an earlier spec; the
            // expiry test relies on this to load a second ad without a ttl.
            server.data().put("ads", new JSONObject().put("interstitial", spec));
        }
        return server;
    }

    /** The listener's calls, in order. */
    private static final class Heard implements InterstitialAd.AdListener {
        /**
         * Filled in the order the SDK calls the listener; tests compare it to a whole list, so a
         * repeated or missing callback fails them.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onInterstitialLoaded(InterstitialAd interstitial) {
            calls.add("loaded");
        }

        @Override
        public void onInterstitialFailedToLoad(InterstitialAd interstitial, AdError error) {
            // The error's string form is appended, which is why a test waits for "failed
            // ServerFailure" as a single string.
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
            // Polls the list for up to 10000 ms; a null result means the call never arrived, and
            // the assertion then fails with every call that was heard.
            String heard = TestHost.await(() -> calls.contains(call) ? call : null, 10000);
            assertNotNull(calls + " has no " + call, heard);
        }
    }

    /** A new InterstitialAd of the app, loaded. */
    private static InterstitialAd loaded(Activity app, Heard heard) throws Exception {
        // No load method is called: constructing the ad is enough to lead to the "loaded" callback
        // that is awaited below.
        InterstitialAd ad = new InterstitialAd(app);
        ad.setAdListener(heard);
        heard.await("loaded");
        return ad;
    }

    /** The next interstitial started, or null. */
    private static Intent nextInterstitial() {
        // Drains the queue of started activities and returns the first intent whose PresentType
        // extra is "interstitial", dropping any others; it returns null once the queue is empty,
        // so TestHost.await can keep polling it.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if ("interstitial".equals(i.getStringExtra("com.garrorel.android.PresentType"))) {
                return i;
            }
        }
        return null;
    }

    /** The interstitial that was started, created as the system would. */
    private static ActivityController<GarroRelActivity> presented() throws Exception {
        // Waits up to 10 s for show to start the activity, then builds it with setup (create,
        // start, resume) from that same intent, as Android would.
        Intent intent = TestHost.await(InterstitialAdTest::nextInterstitial, 10000);
        assertNotNull("no interstitial started", intent);
        assertEquals(GarroRelActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GarroRelActivity.class, intent).setup();
    }

    /** The AdContainerView that InterstitialActivity set as content. */
    private static ViewGroup container(Activity activity) {
        // The container is the first child of the content frame; callers find the web view and the
        // close button inside it.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }


    /** The close button tapped; the activity finishes and goes away as the system would. */
    private static void close(ActivityController<GarroRelActivity> shown) throws Exception {
        // Taps the close button, waits up to 5 s for the activity to finish, and then drives
        // pause, stop and destroy itself, as the system would after finish.
        TestHost.find(container(shown.get()), ImageButton.class).performClick();
        assertNotNull(TestHost.await(() -> shown.get().isFinishing() ? true : null, 5000));
        shown.pause().stop().destroy();
    }

    /** A tap on the ad, then the link that the engine follows: the web view's client is asked to load it. */
    private static void clickLink(ActivityController<GarroRelActivity> shown) throws Exception {
        ViewGroup container = container(shown.get());
        // On a device the web view takes the gesture, so the framework shows each of its events to the container's
        // onInterceptTouchEvent; Robolectric's WebView takes none, so the test makes those calls.
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap; the container sees it only
        // through these intercept calls, and it makes the link load that follows count as a click.
        container.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        container.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        WebView web = TestHost.find(container, WebView.class);
        // True means the SDK takes the URL away from the page; the check that follows expects the
        // activity to be finishing at once, with no wait.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LANDING));
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
    }

    @Test
    public void interstitialLoadsShowsClosesAndThenASecondShows() throws Exception {
        StandInServer server = serverWithAd(spec());
        ActivityController<MainActivity> app = TestHost.startApp();
        Heard first = new Heard();
        Heard second = new Heard();
        // Both ads load before either is shown, so the second one is ready while the first is on
        // screen.
        InterstitialAd ad = loaded(app.get(), first);
        InterstitialAd next = loaded(app.get(), second);

        assertTrue(ad.show());
        ActivityController<GarroRelActivity> shown = presented();
        first.await("shown");
        // Only one interstitial can be on screen at a time: a loaded ad's show returns false while
        // another is presented, and the same ad shows later once the first has been dismissed.
        assertFalse("a second interstitial while one shows", next.show());

        close(shown);
        first.await("dismissed");
        // Exact order: no click is reported when the close button ends the ad.
        assertEquals(List.of("loaded", "shown", "dismissed"), first.calls);

        assertTrue(next.show());
        ActivityController<GarroRelActivity> shownNext = presented();
        second.await("shown");
        close(shownNext);
        second.await("dismissed");
        TestHost.stopApp(app);
    }

    @Test
    public void aTapThenALinkReportsTheClickAndOpensTheLink() throws Exception {
        StandInServer server = serverWithAd(spec());
        ActivityController<MainActivity> app = TestHost.startApp();
        Heard heard = new Heard();
        assertTrue(loaded(app.get(), heard).show());
        ActivityController<GarroRelActivity> shown = presented();
        WebView web = TestHost.find(container(shown.get()), WebView.class);
        // A load without a tap before it returns false, so the page loads the URL itself and the
        // activity stays open.
        assertFalse("a load without a tap stays in the page",
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ads.example/next"));
        assertFalse(shown.get().isFinishing());

        clickLink(shown);
        heard.await("dismissed");
        // The click is reported before the dismissal that the link load causes.
        assertEquals(List.of("loaded", "shown", "click", "dismissed"), heard.calls);
        // presented already took the interstitial's intent from the queue, so the next started
        // activity is the browser intent for the landing URL.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LANDING, opened.getDataString());
        TestHost.stopApp(app);
    }

    @Test
    public void specOptionsShapeTheInterstitialScreen() throws Exception {
        // Each option maps to a check below: the colour to the container's background, the delay
        // to the close image, the orientation to the requested orientation, and the status bar to
        // the window flags.
        StandInServer server = serverWithAd(spec().put("background_color", "#80336699").put("show_close_delay", 2000)
                .put("orientation", "landscape").put("show_status_bar", true));
        ActivityController<MainActivity> app = TestHost.startApp();
        assertTrue(loaded(app.get(), new Heard()).show());
        ActivityController<GarroRelActivity> shown = presented();
        ViewGroup container = container(shown.get());
        WebView web = TestHost.find(container, WebView.class);
        // Robolectric runs no page, so the test reports the page as finished, as the engine would,
        // before checking the screen.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://ads.example/");

        // "#80336699" is read as AARRGGBB, giving 0x80336699, a half-transparent background.
        assertEquals(0x80336699, ((ColorDrawable) container.getBackground()).getColor());
        // "landscape" is applied as USER_LANDSCAPE, so the user can still flip between the two
        // landscape sides.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, shown.get().getRequestedOrientation());
        // With show_status_bar true the window must not carry FLAG_FULLSCREEN.
        assertEquals(0, shown.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ImageButton close = TestHost.find(container, ImageButton.class);
        // The close button is in the layout from the start; only its drawable's level tells the
        // image apart: 0 while the delay runs, 1 after the 2000 ms of main-looper time idled
        // below.
        assertEquals("close image hidden during the delay", 0, close.getDrawable().getLevel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, close.getDrawable().getLevel());
        close(shown);
        TestHost.stopApp(app);
    }

    @Test
    public void progressAndWebViewFollowTheActivityLifecycle() throws Exception {
        StandInServer server = serverWithAd(spec());
        ActivityController<MainActivity> app = TestHost.startApp();
        Heard heard = new Heard();
        assertTrue(loaded(app.get(), heard).show());
        ActivityController<GarroRelActivity> shown = presented();
        WebView web = TestHost.find(container(shown.get()), WebView.class);
        // Progress 40 is short of complete, so the page still counts as loading; idling 500 ms
        // gives the progress dialog time to appear.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Stopping the activity pauses the web view, and restarting resumes it, while the progress
        // dialog stays up because the page is still loading.
        shown.pause().stop();
        assertTrue("web view paused on stop", shadowOf(web).wasOnPauseCalled());
        shown.restart().resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertTrue("still loading after a restart", progress.isShowing());

        // Finishing and destroying the activity dismisses the progress dialog and reports the ad
        // as dismissed.
        shown.get().finish();
        shown.pause().stop().destroy();
        assertFalse("progress dismissed with the activity", progress.isShowing());
        heard.await("dismissed");
        TestHost.stopApp(app);
    }

    @Test
    public void aShownAdReportsItsImpressionAndAnExpiredOneIsNotShown() throws Exception {
        // ttl 0.5 matches the 500 ms deadline below: the ad loaded now must not show once 500 ms
        // have passed.
        StandInServer server = serverWithAd(spec().put("ttl", 0.5));
        ActivityController<MainActivity> app = TestHost.startApp();
        InterstitialAd stale = loaded(app.get(), new Heard());
        long staleBy = System.currentTimeMillis() + 500;
        // Replaces the spec with one that has no ttl, so the second ad loaded does not expire
        // during this test.
        serverWithAd(spec());
        InterstitialAd fresh = loaded(app.get(), new Heard());

        // Taken before show, so the event filter below ignores impressions left on the server by
        // earlier tests.
        long before = System.currentTimeMillis();
        assertTrue(fresh.show());
        GarroRel.flush();
        assertNotNull(TestHost.await(() -> {
            // awaitEvents is given a zero last argument here, and the surrounding TestHost.await
            // does the polling for up to 10 s.
            List<StandInServer.Event> found = server.awaitEvents(e -> "AdImpression".equals(e.typeName)
                    && "interstitial".equals(e.name()) && e.timestamp >= before, 1, 0);
            return found.isEmpty() ? null : found;
        }, 10000));
        close(presented());

        // Waits until the stale ad's 500 ms are up; show must then return false and start no
        // activity.
        TestHost.await(() -> System.currentTimeMillis() > staleBy ? true : null, 5000);
        assertFalse(stale.show());
        assertNull(nextInterstitial());
        TestHost.stopApp(app);
    }

    /** An INTERSTITIAL command with two buttons: "&lt;id&gt;-visit" (the click) and "&lt;id&gt;-close" (cancel). */
    private static JSONObject interstitialCommand(String id) throws Exception {
        // Only the close button has cancel set; the tests expect it to be reported for a close and
        // the visit button for a click.
        return new JSONObject().put("id", id).put("type", "INTERSTITIAL").put("buttons", new JSONArray()
                .put(new JSONObject().put("id", id + "-visit").put("title", "Visit"))
                .put(new JSONObject().put("id", id + "-close").put("title", "Close").put("cancel", true)));
    }

    private static void startupCommand(StandInServer server, JSONObject command) throws Exception {
        // Replaces the server's commands with a startup list of one command; every test calls this
        // before TestHost.startApp.
        synchronized (server) {
            server.data().put("commands", new JSONObject().put("startup", new JSONArray().put(command)));
        }
    }

    /** The Command event that completed the command, as the server decoded it. */
    private static StandInServer.Event completion(StandInServer server, String commandId) throws Exception {
        // Polls for up to 10 s for a Command event whose command_id is this command's id, and
        // returns the first one found.
        List<StandInServer.Event> found = TestHost.await(() -> {
            List<StandInServer.Event> some = server.awaitEvents(e -> "Command".equals(e.typeName)
                    && commandId.equals(e.get("command_id")), 1, 0);
            return some.isEmpty() ? null : some;
        }, 10000);
        assertNotNull("no Command event for " + commandId, found);
        return found.get(0);
    }

    @Test
    public void startupCommandShowsTheAdGivenWithItAndCompletesWithClose() throws Exception {
        StandInServer server = TestHost.server();
        // The spec goes inside the command's config under "data", so the server holds no ads data
        // and the ad is shown without being fetched.
        startupCommand(server, interstitialCommand("ic-given").put("config", new JSONObject().put("data", spec())));
        ActivityController<MainActivity> app = TestHost.startApp();

        close(presented());
        StandInServer.Event done = completion(server, "ic-given");
        assertEquals("complete", done.name());
        assertEquals("ic-given-close", done.get("button_id"));
        // The close button's id and reason "3" are what a close sends back with the "complete"
        // event.
        assertEquals("3", done.get("reason"));
        TestHost.stopApp(app);
    }

    @Test
    public void commandFetchesItsAdWithItsParamsAndCompletesWithTheClick() throws Exception {
        StandInServer server = serverWithAd(spec());
        startupCommand(server, interstitialCommand("ic-fetched")
                .put("config", new JSONObject().put("params", new JSONObject().put("placement", "ic-level-end"))));
        ActivityController<MainActivity> app = TestHost.startApp();

        // The fetch must go to the ADS path with type=interstitial in the query and the command's
        // params, here placement, in the form body.
        assertNotNull(TestHost.await(() -> server.awaitRequest(StandInServer.ADS,
                r -> "interstitial".equals(r.query.get("type")) && "ic-level-end".equals(r.form.get("placement")), 0), 10000));
        // The tap and link end the command with the visit button and reason "4", unlike the close
        // in the test above.
        clickLink(presented());
        StandInServer.Event done = completion(server, "ic-fetched");
        assertEquals("ic-fetched-visit", done.get("button_id"));
        assertEquals("4", done.get("reason"));
        TestHost.stopApp(app);
    }

    @Test
    public void noAdFailsTheAppsLoadAndCompletesACommandWithAnError() throws Exception {
        StandInServer server = TestHost.server();
        // Neither the command nor the server carries an ad spec, so both the app's own load and
        // the command's fetch fail.
        startupCommand(server, interstitialCommand("ic-none"));
        ActivityController<MainActivity> app = TestHost.startApp();
        Heard heard = new Heard();
        InterstitialAd ad = new InterstitialAd(app.get());
        ad.setAdListener(heard);

        // The app's ad reports ServerFailure, and show then returns false and starts no activity.
        heard.await("failed ServerFailure");
        assertFalse(ad.show());
        StandInServer.Event done = completion(server, "ic-none");
        // The command completes with reason "5" and the same ServerFailure text as its message.
        assertEquals("5", done.get("reason"));
        assertEquals("ServerFailure", done.get("message"));
        assertNull(nextInterstitial());
        TestHost.stopApp(app);
    }
}
