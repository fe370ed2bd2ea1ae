/*
 * Each test seeds server.data() with commands keyed by tag, or with available_tags, then starts
 * the example activity and asks GarroRel for commands by tag through an Answer listener. It then
 * polls the server's recorded requests and events to see what was fetched and reported. Every kept
 * PayloadCommand is completed before the test ends, because while one is outstanding further tag
 * requests are answered null without a fetch. The activity is stopped in finally so that a failed
 * assertion still pairs the start with a stop.
 */
package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garrorel.android.Command;
import com.garrorel.android.GarroRel;
import com.garrorel.android.PayloadCommand;
import com.garrorel.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 7: commands by tag through {@code GarroRel.requestCommandsWithTag} in the example app, and the rules of
 * CommandScheduler that it rests on (announced tag patterns, coalescing, one outstanding command, parse errors).
 */
@RunWith(RobolectricTestRunner.class)
public class TagCommandsTest {

    /**
     * A served tag yields its command with the requested tag and its data, and a TagRequest event
     * is logged; after completion, a tag with nothing served gets null after exactly one fetch.
     */
    @Test
    public void tagRequestIsLoggedAndGetsTheTagsCommandOrNull() throws Exception {
        StandInServer server = TestHost.server();
        serve(server, "t7-level", payload("t7-cmd", "t7-level").put("data", new JSONObject().put("coins", 5)));
        ActivityController<MainActivity> app = TestHost.startApp();
        try {
            Answer answer = await(request(app.get(), "t7-level", true));
            assertEquals("t7-cmd", answer.command.commandId);
            assertEquals(Command.Type.PAYLOAD, answer.command.type);
            assertEquals("t7-level", answer.command.requestedTag);
            assertEquals(5, answer.command.data.getInt("coins"));
            // Flush first, or the TagRequest event may still sit queued on the client while
            // first() polls.
            GarroRel.flush();
            assertNotNull(TestHost.await(() -> first(server, "TagRequest", "@name", "t7-level"), 10000));

            // Completing frees the outstanding slot; without it the t7-empty request would be
            // answered null with no fetch, and askedFor would be 0.
            complete(server, (PayloadCommand) answer.command, 1);
            Answer none = await(request(app.get(), "t7-empty", true));
            assertNull(none.command);
            assertEquals(1, askedFor(server, "t7-empty"));
        } finally {
            TestHost.stopApp(app);
        }
    }

    /** Tags outside available_tags ("*" any run, "?" one character, "\" escapes) get null with no request. */
    @Test
    public void tagsOutsideTheAnnouncedPatternsAreAnsweredNullWithoutARequest() throws Exception {
        StandInServer server = TestHost.server();
        synchronized (server) {
            // "odd\\*" is the pattern odd\* once Java unescapes it. Traced: lvl* takes lvl42, b?ss
            // takes boss but not bss (? needs exactly one character), odd\* takes only the literal
            // odd* and not oddX, and other matches none.
            server.data().put("available_tags", new JSONArray().put("lvl*").put("b?ss").put("odd\\*"));
        }
        ActivityController<MainActivity> app = TestHost.startApp();
        try {
            await(request(app.get(), "lvl0", true)); // its answer announces the patterns

            Map<String, Answer> answers = new LinkedHashMap<>();
            for (String tag : Arrays.asList("lvl42", "boss", "bss", "odd*", "oddX", "other")) {
                // All six requests go out before any answer is awaited, and every answer is
                // asserted null, so the split shows only in which tags reached the server.
                answers.put(tag, request(app.get(), tag, true));
            }
            for (Answer answer : answers.values()) {
                assertNull(await(answer).command);
            }
            Set<String> asked = new HashSet<>();
            for (String tag : answers.keySet()) {
                if (askedFor(server, tag) > 0) {
                    asked.add(tag);
                }
            }
            // The three admitted tags each reached the server; the other three were refused
            // locally.
            assertEquals(new HashSet<>(Arrays.asList("lvl42", "boss", "odd*")), asked);
        } finally {
            // Dropped in finally so later tests in this sandbox do not inherit the patterns.
            synchronized (server) {
                server.data().remove("available_tags");
            }
            await(request(app.get(), "lvl-reset", true)); // an answer without available_tags drops the patterns
            TestHost.stopApp(app);
        }
    }

    @Test
    public void requestsWithinTheCoalesceDelayShareOneFetchAndEachGetsItsCommand() throws Exception {
        StandInServer server = TestHost.server();
        synchronized (server) {
            server.data().put("commands", new JSONObject()
                    .put("co-a", new JSONArray().put(payload("co-cmd-a", "co-a")))
                    .put("co-b", new JSONArray().put(payload("co-cmd-b", "co-b"))));
        }
        ActivityController<MainActivity> app = TestHost.startApp();
        try {
            Answer a = request(app.get(), "co-a", true);
            shadowOf(Looper.getMainLooper()).idle(); // the scheduler takes "co-a"; its clock stands still
            Answer b = request(app.get(), "co-b", true);
            assertEquals("co-cmd-a", await(a).command.commandId);
            assertEquals("co-cmd-b", await(b).command.commandId);

            List<StandInServer.Request> fetches = commandRequests(server, "co-a");
            // A single fetch names co-a and also lists co-b among its repeated tag parameters, and
            // co-b appears in no other fetch, so the two requests were merged.
            assertEquals(1, fetches.size());
            assertTrue(fetches.get(0).queryAll.get("tag").contains("co-b"));
            assertEquals(1, askedFor(server, "co-b"));
            // Both are completed so neither is left outstanding to null out a later test's tag
            // requests.
            complete(server, (PayloadCommand) a.command, 1);
            complete(server, (PayloadCommand) b.command, 1);
        } finally {
            TestHost.stopApp(app);
        }
    }

    @Test
    public void whileACommandIsOutstandingTagRequestsAreAnsweredNull() throws Exception {
        StandInServer server = TestHost.server();
        serve(server, "one-tag", payload("one-cmd", "one-tag"));
        ActivityController<MainActivity> app = TestHost.startApp();
        try {
            Answer held = await(request(app.get(), "one-tag", true));
            assertNotNull(held.command);

            // The first command is still held, so this request is answered null and no second
            // fetch is made, which keeps the count at 1.
            assertNull(await(request(app.get(), "one-tag", true)).command);
            assertEquals(1, askedFor(server, "one-tag"));

            // Once the command is released, the same tag is fetched again and gets the same
            // command. Completion events accumulate per command id, so the second completion is
            // awaited with nth 2.
            complete(server, (PayloadCommand) held.command, 1);
            Answer again = await(request(app.get(), "one-tag", true));
            assertEquals("one-cmd", again.command.commandId);
            complete(server, (PayloadCommand) again.command, 2);
        } finally {
            TestHost.stopApp(app);
        }
    }

    @Test
    public void aCommandThatDoesNotParseIsReportedUnprocessed() throws Exception {
        StandInServer server = TestHost.server();
        // A WEB command without its url.
        serve(server, "pe-tag", new JSONObject().put("id", "pe-cmd").put("type", "WEB")
                .put("tags", new JSONArray().put("pe-tag")));
        ActivityController<MainActivity> app = TestHost.startApp();
        try {
            // The listener is still called, with null, and the server receives an unprocessed
            // Command event whose reason is parse_error.
            assertNull(await(request(app.get(), "pe-tag", true)).command);
            StandInServer.Event report = TestHost.await(() -> first(server, "Command", "command_id", "pe-cmd"), 10000);
            assertNotNull(report);
            assertEquals("unprocessed", report.name());
            assertEquals("parse_error", report.get("reason"));
        } finally {
            TestHost.stopApp(app);
        }
    }

    // ---- helpers ----


    /** A tag listener that keeps the answer; it handles (keeps) a command when asked to. */
    static final class Answer implements GarroRel.OnTagCommandListener {
        /**
         * Returned from onTagCommand; true means the app keeps the command, so it stays
         * outstanding until completed.
         */
        private final boolean handle;
        /**
         * command is written before called, and both are volatile, so a poller that sees called
         * true also sees the command.
         */
        volatile boolean called;
        volatile Command<?> command;

        Answer(boolean handle) {
            this.handle = handle;
        }

        @Override
        public boolean onTagCommand(String tag, Command<?> command) {
            this.command = command;
            called = true;
            return handle;
        }
    }

    /**
     * Returns before the answer arrives; pass the result to await to block until the listener
     * runs.
     */
    static Answer request(Context context, String tag, boolean handle) {
        Answer answer = new Answer(handle);
        GarroRel.requestCommandsWithTag(context, tag, answer);
        return answer;
    }

    static Answer await(Answer answer) throws Exception {
        // Fails with "no answer" if the listener was not called within 10000 ms.
        assertNotNull("no answer", TestHost.await(() -> answer.called ? answer : null, 10000));
        return answer;
    }

    static JSONObject payload(String id, String tag) throws Exception {
        // For example, payload("t7-cmd", "t7-level") gives
        // {"id":"t7-cmd","type":"PAYLOAD","tags":["t7-level"]}.
        return new JSONObject().put("id", id).put("type", "PAYLOAD").put("tags", new JSONArray().put(tag));
    }

    static void serve(StandInServer server, String tag, JSONObject command) throws Exception {
        synchronized (server) {
            // Replaces the whole commands object, so only this tag has commands until the next
            // write.
            server.data().put("commands", new JSONObject().put(tag, new JSONArray().put(command)));
        }
    }

    /** Completes a kept command, then awaits its nth Command event "complete" (the scheduler has let it go then). */
    private static void complete(StandInServer server, PayloadCommand command, int nth) throws Exception {
        command.complete();
        // Awaiting the completion event ensures the scheduler has released the command before the
        // caller sends another tag request.
        assertNotNull(TestHost.await(() -> completion(server, command.commandId, nth), 10000));
    }

    /** The nth Command event "complete" of that command id, or null. */
    static StandInServer.Event completion(StandInServer server, String commandId, int nth) {
        // With timeout 0, awaitEvents returns whatever is recorded now, so a short list means null
        // and TestHost.await keeps polling. For example, nth 2 with one completion recorded gives
        // size 1, and so null.
        List<StandInServer.Event> found = server.awaitEvents(e -> "Command".equals(e.typeName)
                && "complete".equals(e.name()) && commandId.equals(e.get("command_id")), nth, 0);
        return found.size() < nth ? null : found.get(nth - 1);
    }

    static StandInServer.Event first(StandInServer server, String type, String key, String value) {
        // Same no-wait scan as completion, taking the first event of that type whose key equals
        // the value.
        List<StandInServer.Event> found = server.awaitEvents(
                e -> type.equals(e.typeName) && value.equals(e.get(key)), 1, 0);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<StandInServer.Request> commandRequests(StandInServer server, String tag) {
        List<StandInServer.Request> out = new ArrayList<>();
        for (StandInServer.Request r : server.requests()) {
            // Requests without any tag parameter, such as a plain startup fetch, give null here
            // and are skipped.
            List<String> tags = r.queryAll.get("tag");
            if (StandInServer.COMMANDS.equals(r.path) && tags != null && tags.contains(tag)) {
                out.add(r);
            }
        }
        return out;
    }

    static int askedFor(StandInServer server, String tag) {
        // Counts every commands fetch that named the tag, whether alone or coalesced with others.
        return commandRequests(server, tag).size();
    }
}
