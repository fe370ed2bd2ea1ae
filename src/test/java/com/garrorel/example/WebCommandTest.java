package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.WebCommand;
import com.garrorel.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 21: a WEB command shown in GarroRelActivity, closed by its toolbar's Done. */
@RunWith(RobolectricTestRunner.class)
public class WebCommandTest {

    /** The page's close completes the command (GAPS B), so the next tag request is fetched and answered again. */
    @Test
    public void webCommandLoadsItsPageAndDoneCompletesIt() throws Exception {
        StandInServer server = TestHost.server();
        String url = server.url("/web21-page");
        TagCommandsTest.serve(server, "web21", new JSONObject().put("id", "web21-cmd").put("type", "WEB")
                .put("tags", new JSONArray().put("web21")).put("url", url));
        ActivityController<MainActivity> app = TestHost.startApp();
        try {
            TagCommandsTest.await(TagCommandsTest.request(app.get(), "web21", false));
            // Robolectric does not start activities itself: the SDK's launch intent is queued on
            // the shadow application and polled here while the main looper runs.
            Intent intent = TestHost.await(
                    () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 10000);
            assertEquals(GarroRelActivity.class.getName(), intent.getComponent().getClassName());

            ActivityController<GarroRelActivity> page = Robolectric.buildActivity(GarroRelActivity.class, intent)
                    .create();
            WebView webView = find(page.get().findViewById(android.R.id.content), WebView.class, null);
            // Checked before layout: the bridge then sends the page its orientation as a javascript: load.
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
            // The remaining lifecycle steps attach and show the window, which isShown below needs.
            page.start().postCreate(null).resume().visible();
            // The WebView's direct parent is expected to be the toolbar that holds Done.
            ViewGroup toolbar = (ViewGroup) webView.getParent();
            assertEquals("WebToolbarView", toolbar.getClass().getSimpleName());
            Button done = find(toolbar, Button.class, "Done");
            assertTrue(done.isShown());

            done.performClick();
            assertTrue(page.get().isFinishing());
            // Finishing alone runs no callbacks under Robolectric, so the test drives the
            // teardown.
            page.pause().stop().destroy();
            assertNotNull(TestHost.await(() -> TagCommandsTest.completion(server, "web21-cmd", 1), 10000));

            // The same id coming back shows the tag was fetched and answered again after the
            // page's completion.
            TagCommandsTest.Answer again = TagCommandsTest.await(TagCommandsTest.request(app.get(), "web21", true));
            assertEquals("web21-cmd", again.command.commandId);
            ((WebCommand) again.command).complete();
            assertNotNull(TestHost.await(() -> TagCommandsTest.completion(server, "web21-cmd", 2), 10000));
        } finally {
            // Waits for the SDK to go quiet, so later tests in this sandbox still get uploads and
            // command answers.
            TestHost.stopApp(app);
        }
    }

    /** The first view of that class (a Button with that text, when text is given) in the tree, depth first. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A null text matches any view of the type; otherwise the view's text is compared as a
        // CharSequence.
        if (type.isInstance(view) && (text == null || text.contentEquals(((Button) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched in order, so the first match in depth-first order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
