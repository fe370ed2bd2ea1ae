package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;

import com.garrorel.android.Command;
import com.garrorel.android.GarroRel;
import com.garrorel.android.PayloadCommand;
import com.garrorel.stubs.StandInServer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 3, 4 and 5: custom and timed events, user data and opt-out, as the server decodes them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Fetched again before each test by startServer.
     */
    private StandInServer server;
    /**
     * Set only by the tests themselves, so it stays null for a test that fails before starting the
     * app, and stopApp then skips it.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void stopApp() throws Exception {
        if (app != null) {
            TestHost.stopApp(app);
        }
    }

    /** The first {@code count} events that match, once the server has them (null after 10 s). */
    static List<StandInServer.Event> events(StandInServer server, Predicate<StandInServer.Event> match, int count)
            throws Exception {
        // await keeps polling while the lambda returns null, so this gives up after 10 s with
        // null.
        return TestHost.await(() -> {
            List<StandInServer.Event> found = server.awaitEvents(match, count, 0);
            // The call succeeds only when exactly count matches are back; a partial list counts as
            // not yet arrived.
            return found.size() == count ? found : null;
        }, 10000);
    }

    static StandInServer.Event event(StandInServer server, String type, String key, String value) throws Exception {
        // Comparing with value on the left means an event that lacks the key is simply no match,
        // with no null check needed.
        List<StandInServer.Event> found = events(server, e -> type.equals(e.typeName) && value.equals(e.get(key)), 1);
        return found == null ? null : found.get(0);
    }

    static long count(StandInServer server, Predicate<StandInServer.Event> match) {
        // Takes a snapshot without waiting, so callers first wait for an event sent in the same
        // flush before asserting that a count is zero.
        return server.events().stream().filter(match).count();
    }

    /**
     * Asks for the tag's commands as an app does, until a fetch of its own has gone out and been answered, and returns
     * what the listener got. CommandScheduler answers null at once, without a request, while another fetch is under
     * way (the session's startup fetch); a fetch that a test leaves under way when Robolectric clears the main
     * looper never ends, and holds every later tag request of the sandbox at null.
     */
    static Command<?> askForTag(StandInServer server, Activity activity, String tag) throws Exception {
        // Null means no answer yet, and an empty Optional means the fetch was answered with no
        // command.
        AtomicReference<Optional<Command<?>>> answer = new AtomicReference<>();
        // Lets only one request be outstanding: a poll starts a new request only after the
        // previous one was judged to be a refusal.
        AtomicBoolean asking = new AtomicBoolean();
        Optional<Command<?>> got = TestHost.await(() -> {
            if (answer.get() == null && asking.compareAndSet(false, true)) {
                GarroRel.requestCommandsWithTag(activity, tag, (t, command) -> {
                    // A non-null command, or a null that follows a real COMMANDS request for this
                    // tag, is a genuine answer. A null with no such request is the scheduler's
                    // instant refusal while another fetch runs.
                    if (command != null || server.awaitRequest(StandInServer.COMMANDS,
                            r -> tag.equals(r.query.get("tag")), 0) != null) {
                        answer.set(Optional.ofNullable(command));
                    } else {
                        // Clearing the flag lets the next poll ask again, until the startup fetch
                        // has ended.
                        asking.set(false);
                    }
                    return true;
                });
            }
            // Stays null until a genuine answer arrives, which keeps await polling.
            return answer.get();
        }, 10000);
        // A null here means 10 s passed without any fetch of this tag being answered.
        assertNotNull("no fetch for " + tag, got);
        return got.orElse(null);
    }

    /** The PAYLOAD command that the server is given for the tag (id "cmd-" + tag), asked for as an app asks. */
    static Command<?> commandForTag(StandInServer server, Activity activity, String tag) throws Exception {
        synchronized (server) {
            server.data().put("commands", new JSONObject().put(tag,
                    new JSONArray().put(new JSONObject().put("id", "cmd-" + tag).put("type", "PAYLOAD")
                            .put("tags", new JSONArray().put(tag)))));
        }
        return askForTag(server, activity, tag);
    }

    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read two at a time, so an odd count of arguments throws
        // ArrayIndexOutOfBoundsException and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void customAndTimedEventsReachTheServer() throws Exception {
        app = TestHost.startApp();
        String id = UUID.randomUUID().toString();

        GarroRel.addEvent("plain-" + id);
        GarroRel.addEvent("with-" + id, params("level", "castle"));
        GarroRel.startTimedEvent("timed-" + id, params("from", "menu"));
        GarroRel.stopTimedEvent("timed-" + id, params("result", "won"));
        // Nothing is awaited until this flush has pushed the queued events to the server.
        GarroRel.flush();

        assertNotNull(event(server, "Custom", "@name", "plain-" + id));
        assertEquals("castle", event(server, "Custom", "@name", "with-" + id).get("level"));
        StandInServer.Event start = event(server, "CustomStart", "@name", "timed-" + id);
        StandInServer.Event stop = event(server, "CustomStop", "@name", "timed-" + id);
        assertEquals("menu", start.get("from"));
        assertEquals("won", stop.get("result"));
        // A stop carries only its own parameters; the start's "from" is not copied onto it.
        assertNull(stop.get("from"));
        assertNotNull(start.get("@event_id"));
        // The shared @event_id is what ties a stop to its start.
        assertEquals(start.get("@event_id"), stop.get("@event_id"));
    }

    @Test
    public void secondStartOfARunningNameIsIgnoredAndAStopOfAnUnknownNameOnlyLogs() throws Exception {
        app = TestHost.startApp();
        String name = "twice-" + UUID.randomUUID();

        GarroRel.startTimedEvent(name, params("try", "first"));
        // This second start is ignored while the name is running, so the event keeps "first" as
        // its value.
        GarroRel.startTimedEvent(name, params("try", "second"));
        GarroRel.stopTimedEvent(name);
        // After the first stop the name is no longer running, so this call only writes the log
        // line checked below.
        GarroRel.stopTimedEvent(name);
        GarroRel.addEvent("after-" + name);
        GarroRel.flush();

        // Waiting for this later event first means the counts below see every event from the same
        // flush.
        assertNotNull(event(server, "Custom", "@name", "after-" + name));
        assertEquals(1, count(server, e -> "CustomStart".equals(e.typeName) && name.equals(e.name())));
        assertEquals("first", event(server, "CustomStart", "@name", name).get("try"));
        assertEquals(1, count(server, e -> "CustomStop".equals(e.typeName) && name.equals(e.name())));
        assertTrue(ShadowLog.getLogsForTag("GarroRel").stream()
                .anyMatch(log -> log.msg.equals("Ignoring event stop " + name + ", it was not started")));
    }

    /** EventCache's field types and value forms: numbers with a dot whatever the locale, booleans as 1/0. */
    @Test
    public void eventFieldsReachTheServerWithTheirTypes() throws Exception {
        app = TestHost.startApp();
        String name = "typed-" + UUID.randomUUID();
        Location location = new Location("gps");
        location.setLatitude(48.25);
        location.setLongitude(-3.5);
        location.setAccuracy(12.5f);
        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma. The locale is swapped only around addEvent and
        // restored even if that call throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            GarroRel.addEvent(name, params("text", "Grüße", "int", 42, "long", 1L << 40, "double", 1.25,
                    "float", 0.5f, "yes", true, "no", false, "where", location, "nan", Double.NaN,
                    "infinite", Double.POSITIVE_INFINITY, "char", 'x', "nothing", null));
        } finally {
            Locale.setDefault(locale);
        }
        GarroRel.flush();

        StandInServer.Event e = event(server, "Custom", "@name", name);
        // The type codes observed are 100 for @name, 1 for text, 2 for numbers, 3 for booleans and
        // 4 for a location.
        assertEquals(Integer.valueOf(100), e.fieldTypes.get("@name"));
        assertEquals("Grüße", e.get("text"));
        assertEquals(Integer.valueOf(1), e.fieldTypes.get("text"));
        assertEquals("42", e.get("int"));
        assertEquals(Integer.valueOf(2), e.fieldTypes.get("int"));
        // 1L << 40 is 1,099,511,627,776, a value beyond the int range that arrives in full.
        assertEquals("1099511627776", e.get("long"));
        assertEquals(1.25, Double.parseDouble(e.get("double")), 0);
        assertEquals(Integer.valueOf(2), e.fieldTypes.get("double"));
        assertEquals(0.5, Double.parseDouble(e.get("float")), 0);
        assertEquals("1", e.get("yes"));
        assertEquals("0", e.get("no"));
        assertEquals(Integer.valueOf(3), e.fieldTypes.get("no"));
        // A location arrives as "latitude,longitude,accuracy", here 48.25, -3.5 and 12.5.
        String[] where = e.get("where").split(",");
        assertEquals(Integer.valueOf(4), e.fieldTypes.get("where"));
        assertEquals(48.25, Double.parseDouble(where[0]), 0);
        assertEquals(-3.5, Double.parseDouble(where[1]), 0);
        assertEquals(12.5, Double.parseDouble(where[2]), 0);
        // NaN, infinity, the char and the null value are all left out of the uploaded fields.
        assertEquals(Set.of("@name", "text", "int", "long", "double", "float", "yes", "no", "where"),
                e.fields.keySet());
    }

    @Test
    public void userDataReachesTheServer() throws Exception {
        app = TestHost.startApp();
        String id = UUID.randomUUID().toString();

        GarroRel.setGender("f");
        GarroRel.setAge(42);
        GarroRel.setUserName("name-" + id);
        GarroRel.setUserID("user-" + id);
        GarroRel.setEmail(id + "@example.com");
        GarroRel.flush();

        assertNotNull(event(server, "UserData", "email", id + "@example.com"));
        assertNotNull(event(server, "UserData", "username", "name-" + id));
        assertNotNull(event(server, "UserData", "userid", "user-" + id));
        assertEquals(Integer.valueOf(2), event(server, "UserData", "age", "42").fieldTypes.get("age"));
        // The gender passed as "f" arrives uppercased as "F".
        assertNotNull(event(server, "UserData", "gender", "F"));
    }

    @Test
    public void ageOutside0To150AndEmailWithoutAtOrDotAreDropped() throws Exception {
        app = TestHost.startApp();
        String id = UUID.randomUUID().toString();

        // Of the four ages, -1 and 151 fall outside the range and are dropped, while the bounds 0
        // and 150 are kept.
        GarroRel.setAge(-1);
        GarroRel.setAge(151);
        GarroRel.setAge(0);
        GarroRel.setAge(150);
        // An email without an @ and one without a dot after it are both dropped, and only the
        // third one is sent.
        GarroRel.setEmail(id + ".example.com");
        GarroRel.setEmail(id + "@example");
        GarroRel.setEmail(id + "@example.com");
        GarroRel.flush();

        assertNotNull(event(server, "UserData", "email", id + "@example.com"));
        assertNotNull(event(server, "UserData", "age", "0"));
        assertNotNull(event(server, "UserData", "age", "150"));
        assertEquals(0, count(server, e -> "-1".equals(e.get("age")) || "151".equals(e.get("age"))));
        // Exactly one email starting with this test's id reached the server.
        assertEquals(1, count(server, e -> e.get("email") != null && e.get("email").startsWith(id)));
    }

    /** The application name and version have no event of their own: they go with each command request and file. */
    @Test
    public void applicationNameAndVersionGoWithCommandRequestsAndNewFiles() throws Exception {
        app = TestHost.startApp();
        // The current values are saved so that finally can restore them for later tests.
        CharSequence name = GarroRel.getApplicationName();
        String version = GarroRel.getApplicationVersion();
        String id = UUID.randomUUID().toString();
        PayloadCommand command = null;
        try {
            GarroRel.setApplicationName("Name-" + id);
            GarroRel.setApplicationVersion("version-" + id);
            // The command request goes out after the new name and version are set, so its headers
            // must carry them.
            command = (PayloadCommand) commandForTag(server, app.get(), "tag-" + id);
            GarroRel.addEvent("old-file-" + id);
            GarroRel.flush();
            // The second event is added only after this upload is seen, and the check below reads
            // the second event's file.
            assertNotNull(event(server, "Custom", "@name", "old-file-" + id));
            GarroRel.addEvent("new-file-" + id);
            GarroRel.flush();

            StandInServer.Request request = server.awaitRequest(StandInServer.COMMANDS,
                    r -> ("tag-" + id).equals(r.query.get("tag")), 0);
            assertEquals("Name-" + id, request.headers.get("X-GarroRel-EAppName"));
            assertEquals("version-" + id, request.headers.get("X-GarroRel-AppVersion"));
            String file = event(server, "Custom", "@name", "new-file-" + id).fileId;
            // The version is read from the Environment event uploaded in the same file as
            // new-file, matched by fileId.
            assertEquals("version-" + id, events(server,
                    e -> "Environment".equals(e.typeName) && file.equals(e.fileId), 1).get(0).get("AppVersion"));
        } finally {
            GarroRel.setApplicationName(name);
            GarroRel.setApplicationVersion(version);
            if (command != null) {
                // Completing the command keeps it from staying open across later tests.
                command.complete();
            }
        }
    }

    @Test
    public void optedOutStopsCustomEventsUntilOptedIn() throws Exception {
        app = TestHost.startApp();
        String id = UUID.randomUUID().toString();
        try {
            GarroRel.setOptedOut(true);
            assertTrue(GarroRel.isOptedOut());
            GarroRel.addEvent("out-" + id);
            GarroRel.setOptedOut(false);
            assertFalse(GarroRel.isOptedOut());
            GarroRel.addEvent("in-" + id);
            // The event added while opted out is never sent, even after opting back in before the
            // flush.
            GarroRel.flush();

            assertNotNull(event(server, "Custom", "@name", "in-" + id));
            assertEquals(0, count(server, e -> ("out-" + id).equals(e.name())));
        } finally {
            GarroRel.setOptedOut(false);
        }
    }

    /** While opted out, a command's report (a type that EventCache keeps) still goes, a custom event doesn't. */
    @Test
    public void optedOutStillUploadsTheTypesThatEventCacheKeeps() throws Exception {
        app = TestHost.startApp();
        String id = UUID.randomUUID().toString();
        PayloadCommand command = (PayloadCommand) commandForTag(server, app.get(), "tag-" + id);
        assertNotNull(command);
        try {
            GarroRel.setOptedOut(true);
            GarroRel.addEvent("out-" + id);
            command.complete();
            GarroRel.flush();

            // The completion report arrives even though the user opted out.
            assertEquals("complete", event(server, "Command", "command_id", command.commandId).name());
            assertEquals(0, count(server, e -> ("out-" + id).equals(e.name())));
        } finally {
            GarroRel.setOptedOut(false);
            // If the test failed before completing the command, it is completed here so that it is
            // not left open.
            if (!command.isComplete()) {
                command.complete();
            }
        }
    }

    /** The analytics part of a config in the event server's answer is applied: the next file goes where it says. */
    @Test
    public void configInAnUploadAnswerIsApplied() throws Exception {
        app = TestHost.startApp();
        String id = UUID.randomUUID().toString();
        // The normal upload address is kept so finally can point the SDK back to it.
        String events = server.url(StandInServer.EVENTS);
        try {
            synchronized (server) {
                server.data().put("config", new JSONObject().put("analytics",
                        new JSONObject().put("server", events + "?via=" + id)));
            }
            GarroRel.addEvent("first-" + id);
            GarroRel.flush();
            // The answer to this upload carries the config, so only the next file goes to the
            // address with "?via=".
            assertNotNull(event(server, "Custom", "@name", "first-" + id));
            GarroRel.addEvent("second-" + id);
            GarroRel.flush();

            String file = event(server, "Custom", "@name", "second-" + id).fileId;
            // The PUT for the second event's file is found by its X-GarroRel-FileID header.
            StandInServer.Request put = server.awaitRequest(StandInServer.EVENTS,
                    r -> file.equals(r.headers.get("X-GarroRel-FileID")), 0);
            assertEquals(id, put.query.get("via"));
        } finally {
            synchronized (server) {
                // The SDK is pointed back through one more answered upload before the config is
                // removed; removing it alone would leave the "?via=" address in use.
                server.data().put("config", new JSONObject().put("analytics", new JSONObject().put("server", events)));
            }
            GarroRel.addEvent("back-" + id);
            GarroRel.flush();
            assertNotNull(event(server, "Custom", "@name", "back-" + id));
            synchronized (server) {
                server.data().remove("config");
            }
        }
    }

    @Test
    public void secondOnStartWithAnotherApiKeyThrows() throws Exception {
        app = TestHost.startApp();
        Activity other = Robolectric.buildActivity(Activity.class).create().get();
        boolean refused = false;
        try {
            // Starting again with a different API key is expected to throw
            // IllegalArgumentException.
            GarroRel.onStart(other, "another-api-key");
        } catch (IllegalArgumentException expected) {
            refused = true;
        }
        if (!refused) {
            // If no exception was thrown, this stop balances the unexpected start before the
            // assertion fails.
            GarroRel.onStop(other);
        }
        assertTrue(refused);
    }
}
