/*
 * Drives a banner whose creative loads mraid.js, playing the script's part without a browser
 * engine. call builds the ap-jsbridge URL that the script would load and hands it to the banner
 * web view's client; the SDK answers by loading javascript: URLs, which script reads back as the
 * last loaded URL. served asks the same client for a script file, as the engine would for a script
 * tag. The banner comes from BannerAdTest.App, and the Engine shadow from that class records the
 * pages that the expanded web views open.
 */
package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garrorel.example.BannerAdTest.App;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 20: a banner's creative served mraid.js and calling MraidController through the bridge, as its script does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BannerAdTest.Engine.class)
public class MraidTest {

    private App opened;

    @After
    public void closeApp() throws Exception {
        if (opened != null) {
            opened.close();
        }
    }

    /** The example app's banner loaded with an MRAID creative, whose mraid.js has sent its init call. */
    private App mraidBanner() throws Exception {
        // The init call names "__mraidBridge" as the script's object, so the SDK's later answers
        // and failure callbacks are addressed to it.
        App app = opened = new App(BannerAdTest.spec("<script src=\"mraid.js\"></script>Ad")).load();
        call(app, "init", "__mraidBridge");
        return app;
    }

    /** A bridge call as mraid.js sends it (ap-jsbridge://mraid/<method>?<JSON>), handled on the main thread. */
    static void call(App app, String method, Object arg) throws Exception {
        // The JSON carries the method again as "action" and the name of the page's failure
        // callback; "arg" is left out for methods called without one.
        JSONObject params = new JSONObject().put("action", method).put("error", "__mraidBridge.callFailed");
        if (arg != null) {
            params.put("arg", arg);
        }
        // The JSON is percent-encoded as the query, so characters such as braces and quotes are
        // sent as escapes.
        String url = "ap-jsbridge://mraid/" + method + "?" + Uri.encode(params.toString());
        // True means the SDK took the bridge URL for itself rather than letting the page load it.
        assertTrue(shadowOf(app.web).getWebViewClient().shouldOverrideUrlLoading(app.web, url));
        // The SDK handles the call on the main thread, so the looper is idled before a test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The script that the page last ran. */
    static String script(App app) {
        // The SDK answers the page by loading javascript: URLs, so the last loaded URL is the last
        // script run, such as the ready call checked after init.
        return shadowOf(app.web).getLastLoadedUrl();
    }

    /** What the web view client serves for the page's request of {@code url}, as the engine asks for it. */
    static String served(WebView web, String url) throws Exception {
        // A GET that is not for the main frame and has no gesture, as a script tag's request would
        // be.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Fails unless the client served JavaScript; a null response would fail here as well.
        assertEquals("text/javascript", response.getMimeType());
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The cast fails if the view's background is not a plain colour.
     */
    static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void scriptsAreServedAndCloseUnloadsTheBanner() throws Exception {
        App app = opened = new App(BannerAdTest.spec("<script src=\"mraid.js\"></script>"
                + "<script src=\"_apresource://handlebars.runtime-v2.0.0.js\"></script>Ad")).load();
        assertTrue(served(app.web, "http://ads.example/mraid.js").contains("ap-jsbridge://mraid/"));
        assertTrue(served(app.web, "http://ads.example/_apresource://handlebars.runtime-v2.0.0.js").contains("handlebars v2.0.0"));

        call(app, "init", "__mraidBridge");
        // Init is answered by calling ready with "inline", "default" and true on the named bridge
        // object.
        assertEquals("javascript:__mraidBridge.ready('inline','default',true)", script(app));
        // hide unloads the banner: the listener hears the AdUnloaded failure, the banner is no
        // longer loaded, and its web view is destroyed.
        call(app, "hide", null);
        assertEquals("failed AdUnloaded", app.heard.await("failed AdUnloaded"));
        assertFalse(app.banner.isLoaded());
        assertTrue(shadowOf(app.web).wasDestroyCalled());
    }

    @Test
    public void expandAndOpenNeedAUserGesture() throws Exception {
        App app = mraidBanner();
        // Without a tap, both expand and open end in the page's failure callback, and neither
        // shows a dialog nor starts an activity.
        call(app, "expand", null);
        assertTrue(script(app).contains("\"__mraidBridge.callFailed\""));
        call(app, "open", "https://example.com/offer");
        assertTrue(script(app).contains("\"__mraidBridge.callFailed\""));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app.app.get()).getNextStartedActivity());

        app.tap();
        call(app, "open", "https://example.com/offer");
        // The open after the tap is reported as a single click and starts the browser with the
        // URL.
        assertEquals(Arrays.asList("loaded", "click"), app.heard.calls);
        Intent browser = shadowOf(app.app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/offer", browser.getDataString());
        // A second open after the same tap starts nothing, so one tap allows only one open.
        call(app, "open", "https://example.com/offer");
        assertNull(shadowOf(app.app.get()).getNextStartedActivity());
    }

    @Test
    public void expandShowsItsPageAndCollapseIsHeardAsFinish() throws Exception {
        App app = mraidBanner();
        app.tap();
        // After a tap, expand shows a dialog with its own web view, which the Engine shadow
        // records as opening the given URL.
        call(app, "expand", "https://example.com/expanded");
        Dialog expanded = ShadowDialog.getLatestDialog();
        assertTrue(expanded.isShowing());
        WebView page = TestHost.find(expanded.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/expanded", BannerAdTest.Engine.pages.get(page));

        call(app, "collapse", null);
        assertFalse(expanded.isShowing());
        // The listener hears expand as "begin" and collapse as "finish", and no click is reported
        // for the expand.
        assertEquals(Arrays.asList("loaded", "begin", "finish"), app.heard.calls);
    }

    @Test
    public void propertySettersReachTheContainer() throws Exception {
        App app = mraidBanner();
        Activity activity = app.app.get();
        // The banner's container is the web view's grandparent.
        View container = (View) app.web.getParent().getParent();
        call(app, "setContainerAttributes", new JSONObject().put("backgroundColor", "#336699"));
        // "#336699" has no alpha, so it is read as opaque: 0xff336699.
        assertEquals(0xff336699, color(container));
        call(app, "setOrientationProperties", new JSONObject().put("allowOrientationChange", true)
                .put("forceOrientation", "landscape"));
        // The orientation and expand properties change nothing at once; they apply only when the
        // banner expands below.
        call(app, "setExpandProperties", new JSONObject().put("backgroundColor", "#112233"));

        app.tap();
        call(app, "expand", "https://example.com/expanded");
        // With forceOrientation landscape, expand asks the activity for USER_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        View backdrop = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xff112233, color(backdrop));
        call(app, "collapse", null);
        // Collapse gives the activity back an unspecified orientation and leaves the container's
        // colour as it was set before the expand.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0xff336699, color(container));
    }

}
