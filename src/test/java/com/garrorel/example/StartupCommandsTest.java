package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.garrorel.android.AlertCommand;
import com.garrorel.android.Command;
import com.garrorel.android.FeedbackCommand;
import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.WebCommand;
import com.garrorel.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 6, 8 and 9: the server's startup commands shown when the example app starts, the command and response
 * listeners with the Command events they upload, and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupCommandsTest {
    /**
     * A configuration of its own: a sandbox with a fresh SDK for the tests that need one. Tests run by name, so there
     * nestedCommandRunsAndOpenUrlIsStarted runs first, as it needs.
     */
    private static final String FRESH_SDK = "com.garrorel.example.startupcommands";
    /** An alert command: its id, and more fields of its first button. */
    private static final String ALERT = "{\"id\":\"%s\",\"type\":\"ALERT\",\"title\":\"Hello\","
            + "\"message\":\"From the server\",\"buttons\":[{\"id\":\"ok\",\"title\":\"OK\"%s},"
            + "{\"id\":\"cancel\",\"title\":\"Cancel\",\"cancel\":true}]}";

    private StandInServer server;
    private ActivityController<MainActivity> app;
    /**
     * Commands in the order the command listener got them.
     */
    private final List<Command<?>> commands = new ArrayList<>();
    private final List<Command.Response> responses = new ArrayList<>();
    /**
     * Started intents already taken from the queue but not yet claimed by awaitStarted(Class).
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
    }

    @After
    public void tearDown() throws Exception {
        // The listeners are set on GarroRel itself, so clearing them keeps the next test's
        // commands out of these lists.
        GarroRel.setOnCommandListener(null);
        GarroRel.setOnCommandResponseListener(null);
        // The server's data is changed only while holding the server's lock, as every write in
        // these tests does.
        synchronized (server) {
            server.data().remove("commands");
            server.data().remove("rating_command");
        }
        if (app != null) {
            TestHost.stopApp(app);
        }
    }

    /** Job 6: every startup command type reaches its start; the alert's dialog stays up after start and resume. */
    @Test
    public void startupCommandsReachTheirScreens() throws Exception {
        // One startup command of each type, in this order; the listener indexes below rely on it.
        startup(String.format(ALERT, "j6-alert", ""),
                "{\"id\":\"j6-web\",\"type\":\"WEB\",\"url\":\"https://example.org/j6\"}",
                "{\"id\":\"j6-feedback\",\"type\":\"FEEDBACK\",\"config\":{\"input_type\":\"form\"}}",
                "{\"id\":\"j6-payload\",\"type\":\"PAYLOAD\",\"data\":{\"level\":\"7\"}}",
                "{\"id\":\"j6-ad\",\"type\":\"INTERSTITIAL\",\"config\":{\"params\":{\"placement\":\"j6\"}},"
                        + "\"buttons\":[{\"id\":\"go\",\"title\":\"Go\"},"
                        + "{\"id\":\"close\",\"title\":\"Close\",\"cancel\":true}]}");
        // add returns true, so "&& false" records the command yet leaves it unhandled, and
        // GarroRel goes on to present it.
        GarroRel.setOnCommandListener(command -> commands.add(command) && false);
        app = TestHost.startApp();

        Intent alertIntent = awaitStarted(AlertCommand.class);
        Intent web = awaitStarted(WebCommand.class);
        Intent feedback = awaitStarted(FeedbackCommand.class);
        assertEquals("command", web.getStringExtra("com.garrorel.android.PresentType"));
        WebCommand webCommand = web.getParcelableExtra("com.garrorel.android.Command");
        assertEquals("https://example.org/j6", webCommand.url);
        ActivityController<GarroRelActivity> alert = show(alertIntent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("From the server", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The INTERSTITIAL command starts no activity here; it shows up as an ads request that
        // carries its placement.
        StandInServer.Request ad = TestHost.await(() -> server.awaitRequest(StandInServer.ADS,
                r -> "interstitial".equals(r.query.get("type")) && "j6".equals(r.form.get("placement")), 0), 10000);
        assertNotNull(ad);
        // Index 3 is the PAYLOAD command, fourth in the startup array, so the listener saw the
        // commands in server order.
        assertEquals("PAYLOAD", commands.get(3).type.name());
        assertEquals("7", commands.get(3).data.getString("level"));
        assertNotNull(awaitCommandEvent("j6-payload"));

        // The negative button is the one marked cancel; the dialog is closed before its activity
        // is finished.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        finish(alert);
        finish(show(web));
        finish(show(feedback));
        // All five reached the listener, the interstitial included.
        assertEquals(5, commands.size());
        assertNotNull(awaitCommandEvent("j6-web"));
        assertNotNull(awaitCommandEvent("j6-feedback"));
        assertNotNull(awaitCommandEvent("j6-ad"));
    }

    /** Job 6: a startup command that arrives after the app stopped is not shown, and is reported unprocessed. */
    @Test
    public void startupCommandAfterStopIsDismissed() throws Exception {
        startup(String.format(ALERT, "j6-late", ""));
        // The activity is torn down at once, so the startup answer arrives only after the app has
        // stopped.
        TestHost.startApp().pause().stop().destroy();

        StandInServer.Event event = awaitCommandEvent("j6-late");
        assertEquals("unprocessed", event.name());
        // Nothing was started for the late alert.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Job 8: a click in the dialog reaches the response listener and is uploaded as an alert/click Command event. */
    @Test
    public void alertClickReachesResponseListenerAndIsReported() throws Exception {
        startup(String.format(ALERT, "j8-click", ""));
        GarroRel.setOnCommandResponseListener((command, response) -> responses.add(response));
        app = TestHost.startApp();

        ActivityController<GarroRelActivity> alert = show(awaitStarted(AlertCommand.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInServer.Event event = awaitCommandEvent("j8-click");

        assertEquals("ok", ((AlertCommand.Button) responses.get(0)).responseId);
        assertEquals("alert", event.name());
        assertEquals("click", event.get("action"));
        assertEquals("ok", event.get("button_id"));
        assertEquals("4", event.get("reason"));
        // A click finishes GarroRel's activity as well as answering the command.
        assertTrue(alert.get().isFinishing());
        finish(alert);
    }

    /** Job 8: a command that the app's listener handles is not shown; the app's completion is reported. */
    @Test
    public void handledCommandIsNotShown() throws Exception {
        startup(String.format(ALERT, "j8-handled", ""));
        // add returns true, so the listener handles the command and GarroRel shows nothing.
        GarroRel.setOnCommandListener(command -> commands.add(command));
        app = TestHost.startApp();

        // Waits until the listener has been called.
        TestHost.await(() -> commands.isEmpty() ? null : commands, 10000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertCommand alert = (AlertCommand) commands.get(0);
        // Button 1 is Cancel; completing with it reports that button's id.
        alert.complete(alert.buttons.get(1));
        assertEquals("cancel", awaitCommandEvent("j8-handled").get("button_id"));
    }

    /**
     * Job 8: a clicked button's nested command runs next and its open_url is started. GarroRel starts the URL from the
     * application it kept at its first onStart, so this test runs first in a fresh SDK, where that is its application.
     */
    @Test
    @Config(instrumentedPackages = FRESH_SDK)
    public void nestedCommandRunsAndOpenUrlIsStarted() throws Exception {
        // A browser that takes https VIEW intents lets open_url resolve and lets the event name
        // the browser's package.
        Application application = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // The second argument adds open_url and a nested PAYLOAD command to the OK button.
        startup(String.format(ALERT, "j8-parent", ",\"open_url\":\"https://example.org/j8\","
                + "\"command\":{\"id\":\"j8-nested\",\"type\":\"PAYLOAD\"}"));
        GarroRel.setOnCommandListener(command -> commands.add(command) && false);
        app = TestHost.startApp();

        ActivityController<GarroRelActivity> alert = show(awaitStarted(AlertCommand.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the click, the next started activity is the browser intent, not another command
        // activity.
        Intent opened = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/j8", opened.getDataString());
        assertEquals("org.example.browser", awaitCommandEvent("j8-parent").get("package_name"));
        assertNotNull(awaitCommandEvent("j8-nested"));
        assertEquals("j8-nested", commands.get(1).commandId);
        // The nested command's parent is the very object the listener got first.
        assertSame(commands.get(0), commands.get(1).parentCommand);
        finish(alert);
    }

    /** GAPS C, AlertCommandFragment save/restore: a recreated activity shows the alert again; its click completes. */
    @Test
    public void alertSurvivesRecreation() throws Exception {
        startup(String.format(ALERT, "j6-recreated", ""));
        app = TestHost.startApp();

        ActivityController<GarroRelActivity> alert = show(awaitStarted(AlertCommand.class));
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        // recreate destroys the activity and builds a new one from its saved state.
        alert.recreate();
        AlertDialog after = (AlertDialog) ShadowDialog.getLatestDialog();

        // The new activity shows a dialog of its own, and the old dialog is gone.
        assertTrue(after != before && after.isShowing());
        assertFalse(before.isShowing());
        after.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("ok", awaitCommandEvent("j6-recreated").get("button_id"));
        finish(alert);
    }

    /**
     * Job 9: after the server sent rating_command (asked with config=1), the rating prompt can be and is shown. In the
     * fresh SDK: the command server is asked for config only until a rating command or feedback config came, so in the
     * shared one this would depend on the tests before it, and stop the tests after it from getting a feedback config.
     */
    @Test
    @Config(instrumentedPackages = FRESH_SDK)
    public void ratingPromptAfterServerSentRatingCommand() throws Exception {
        synchronized (server) {
            // rating_command is served in the answer to the config request.
            server.data().put("rating_command", new JSONObject("{\"id\":\"j9-rating\",\"type\":\"ALERT\","
                    + "\"alert_type\":\"RATING\",\"title\":\"Rate us\","
                    + "\"buttons\":[{\"id\":\"yes\",\"title\":\"Rate now\"},"
                    + "{\"id\":\"no\",\"title\":\"No thanks\"},{\"id\":\"later\",\"title\":\"Later\"}]}"));
        }
        app = TestHost.startApp();
        // False until the config answer carrying rating_command has arrived.
        assertFalse(GarroRel.canShowRatingPrompt(app.get()));
        assertNotNull(TestHost.await(() -> server.awaitRequest(StandInServer.COMMANDS,
                r -> "1".equals(r.query.get("config")), 0), 10000));
        // Waits until the rating prompt is allowed.
        assertNotNull(TestHost.await(() -> GarroRel.canShowRatingPrompt(app.get()) ? true : null, 10000));

        assertTrue(GarroRel.showRatingPrompt(app.get()));
        ActivityController<GarroRelActivity> prompt = show(awaitStarted(AlertCommand.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The three buttons map to positive, negative and neutral in server order.
        assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No thanks", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("later", awaitCommandEvent("j9-rating").get("button_id"));
        finish(prompt);
    }

    /**
     * Replaces any earlier startup list on the server; tearDown removes it.
     */
    private void startup(String... commandJson) throws Exception {
        JSONArray startup = new JSONArray();
        for (String json : commandJson) {
            startup.put(new JSONObject(json));
        }
        synchronized (server) {
            server.data().put("commands", new JSONObject().put("startup", startup));
        }
    }

    /** The next started activity's intent; null after the timeout. */
    private static Intent awaitStarted() throws Exception {
        return TestHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 10000);
    }

    /** The started intent that carries a command of that class (intents come latest first, so the others are kept). */
    private Intent awaitStarted(Class<?> commandClass) throws Exception {
        // Loops until a matching intent is found, or fails when no further activity is started
        // within the wait.
        while (true) {
            for (Intent intent : started) {
                // Intents without a command give null, which is never an instance, so they are
                // kept for later calls.
                if (commandClass.isInstance(intent.getParcelableExtra("com.garrorel.android.Command"))) {
                    // Removing during the for-each is fine only because the method returns at
                    // once.
                    started.remove(intent);
                    return intent;
                }
            }
            Intent next = awaitStarted();
            assertNotNull("no activity for a " + commandClass.getSimpleName(), next);
            started.add(next);
        }
    }

    private StandInServer.Event awaitCommandEvent(String commandId) throws Exception {
        // Flush first, so queued Command events are uploaded before the server is searched.
        GarroRel.flush();
        // TestHost.await repeats the search, which gives null until a matching event is there.
        List<StandInServer.Event> found = TestHost.await(() -> {
            List<StandInServer.Event> events = server.awaitEvents(
                    e -> "Command".equals(e.typeName) && commandId.equals(e.get("command_id")), 1, 0);
            return events.isEmpty() ? null : events;
        }, 10000);
        assertNotNull("no Command event for " + commandId, found);
        return found.get(0);
    }

    /** The activity that GarroRel started, created, started and resumed. */
    private static ActivityController<GarroRelActivity> show(Intent intent) {
        return Robolectric.buildActivity(GarroRelActivity.class, intent).setup();
    }

    private static void finish(ActivityController<GarroRelActivity> controller) throws Exception {
        // finish first, so the activity is finishing when the lifecycle is driven down.
        controller.get().finish();
        controller.pause().stop().destroy();
        TestHost.idle(0);
    }
}
