package com.garrorel.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.garrorel.android.internal.FeedbackMessage.DeliveryState;
import com.garrorel.example.TestHost;
import com.garrorel.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules that the feedback jobs rest on, through the store as the SDK joins it: FeedbackStore from GarroRelCore,
 * messages sent as the feedback screens send them, syncs asked as the thread screen asks them (scheduleFetch), and
 * the stand-in server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSyncTest {

    /**
     * A configuration that only asks for a sandbox of its own (the package holds no class), for the tests that need
     * an SDK's first contact with the server: the sync token test here needs a store that never held a token, and
     * FeedbackTest's feedback_config test a command scheduler that never got a config (it asks for one only until
     * one has arrived). Neither test leaves what the other needs: this one gets no config (the stand-in's data is
     * emptied), that one sends no message and syncs no thread, so they pass in either order.
     */
    public static final String FIRST_CONTACT = "com.garrorel.firstcontact";

    /**
     * The sync token: "-" while none is stored, "+" once a message went out before any sync, then the server's,
     * sent back as fst. An answer with a new token and no messages stores it too (GAPS C, storeSyncedMessages; the
     * stand-in always sends a message list, so that answer is handed to the store as the scheduler hands it on).
     */
    @Test
    @Config(instrumentedPackages = FIRST_CONTACT)
    public void syncTokenGoesFromNoneToSentToTheServers() throws Exception {
        StandInServer server = TestHost.server();
        FeedbackStore store = GarroRelCore.getFeedbackStore(app());
        try {
            String first = "first-" + UUID.randomUUID();
            store.sendMessage(first, null, null);
            // This sandbox's store has never held a token, so the first feedback event carries
            // "-".
            assertEquals("-", awaitFeedback(server, first).get("sync_token"));
            // A message went out before any sync, so the first sync asks with "+" rather than "-".
            assertEquals("+", sync(server).query.get("fst"));

            // Wait until the server's token is stored; a message sent before then could still
            // carry "+".
            String token = server.syncToken();
            assertNotNull(TestHost.await(() -> token.equals(token(store)) ? true : null, 10000));
            String second = "second-" + UUID.randomUUID();
            store.sendMessage(second, null, null);
            assertEquals(token, awaitFeedback(server, second).get("sync_token"));
            assertEquals(token, sync(server).query.get("fst"));

            String latest = server.syncToken();
            assertNotNull(TestHost.await(() -> latest.equals(token(store)) ? true : null, 10000));
            String next = "next-" + UUID.randomUUID();
            // An answer with a token and no messages must still replace the stored token.
            store.onSyncResponse(new JSONObject().put("sync_token", next));
            assertNotNull(TestHost.await(() -> next.equals(token(store)) ? true : null, 10000));
            // The next sync sends that token as fst.
            assertEquals(next, sync(server).query.get("fst"));
        } finally {
            // In finally so a fetch left under way ends even when an assertion fails.
            settle();
        }
    }

    /**
     * A sent message is pending, turns delivered when its file is accepted even when a sync reopened the store
     * meanwhile (the stand-in is held while the sync is stored), and a later sync replaces it by its sync id with
     * the server's copy.
     */
    @Test
    public void sentMessageIsDeliveredThenReplacedBySyncId() throws Exception {
        StandInServer server = TestHost.server();
        FeedbackStore store = GarroRelCore.getFeedbackStore(app());
        try {
            String text = "sent-" + UUID.randomUUID();
            synchronized (server) {
                store.sendMessage(text, null, null);
                assertNotNull(TestHost.await(() -> state(store, text, DeliveryState.DeliveryPending), 10000));
                String token = server.syncToken();
                // The thread as it stands now, handed to the store as the scheduler would hand it
                // on.
                store.onSyncResponse(new JSONObject().put("sync_token", token).put("messages", server.thread()));
                assertNotNull(TestHost.await(() -> token.equals(token(store)) ? true : null, 10000));
            }
            // Only once the lock is released can the file be accepted and the message turn
            // delivered.
            assertNotNull(TestHost.await(() -> state(store, text, DeliveryState.Delivered), 10000));

            // The sync id sent with the feedback event is what the later sync matches the server's
            // copy by.
            String syncId = awaitFeedback(server, text).get("sync_id");
            sync(server);
            FeedbackMessage synced = TestHost.await(() -> state(store, text, DeliveryState.FromServer), 10000);
            assertNotNull(synced);
            // Replaced, not added: exactly one message with this text remains.
            assertEquals(1, withText(messages(store), text).size());
            long created = -1;
            // The server's copy must bring the thread entry's created time as its date, not the
            // local send time.
            JSONArray thread = server.thread();
            for (int i = 0; i < thread.length(); i++) {
                if (syncId.equals(thread.getJSONObject(i).getString("sync_id"))) {
                    created = thread.getJSONObject(i).getLong("created");
                }
            }
            assertEquals(created, synced.date.getTime());
        } finally {
            settle();
        }
    }

    /**
     * The read date comes from the replies that the server reports is_read: a reply read elsewhere (a `read` event
     * that did not come from this store) stops counting as unread at the next sync; the later reply still counts.
     */
    @Test
    public void syncTakesTheReadDateFromIsRead() throws Exception {
        StandInServer server = TestHost.server();
        Context app = app();
        FeedbackStore store = GarroRelCore.getFeedbackStore(app);
        try {
            String seen = "seen-" + UUID.randomUUID();
            server.addReply(seen);
            sync(server);
            // The reply must be stored before markRead, or it would arrive unread after it.
            assertNotNull(TestHost.await(() -> withText(messages(store), seen).isEmpty() ? null : true, 10000));
            store.markRead();
            assertNotNull(TestHost.await(() -> store.getUnreadCount() == 0 ? true : null, 10000));

            JSONObject readElsewhere = server.addReply("elsewhere-" + UUID.randomUUID());
            server.addReply("unread-" + UUID.randomUUID());
            sync(server);
            // Both new replies count as unread until the server reports one read.
            assertNotNull(TestHost.await(() -> store.getUnreadCount() == 2 ? true : null, 10000));

            long readDate = readElsewhere.getLong("created");
            // A read event that does not come from the store; its read_date is the first new
            // reply's created time.
            GarroRelCore.submitEvent(app, new Event(Event.EventType.Feedback, "read",
                    Collections.<String, Object>singletonMap("read_date", readDate)));
            GarroRelCore.getAnalyticsStore(app).flush();
            // read_date comes back as a decimal string. Wait until the server has it, so that the
            // next sync answer reports that reply is_read.
            assertNotNull(TestHost.await(() -> first(server.awaitEvents(e -> "read".equals(e.name())
                    && (long) Double.parseDouble(e.get("read_date")) == readDate, 1, 0)), 10000));
            sync(server);
            // Only the later reply still counts.
            assertNotNull(TestHost.await(() -> store.getUnreadCount() == 1 ? true : null, 10000));
        } finally {
            settle();
        }
    }

    // ---- helpers ----

    /**
     * Runs the main thread a while after the last sync: the command scheduler ends a fetch there, and the sandbox
     * drops what is left queued, so the next test would find the fetch still outstanding.
     */
    private static void settle() throws InterruptedException {
        TestHost.idle(200);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Asks for a sync as the thread screen does; returns the request once the stand-in got it. */
    private static StandInServer.Request sync(StandInServer server) throws Exception {
        // Only requests after this point count, so an earlier sync's request is never taken for
        // this one.
        int before = server.requests().size();
        GarroRelCore.getCommandScheduler(app()).scheduleFetch();
        StandInServer.Request request = TestHost.await(() -> {
            List<StandInServer.Request> all = server.requests();
            for (StandInServer.Request r : all.subList(before, all.size())) {
                // A commands request with fs=1 is the sync; other command fetches are skipped.
                if (StandInServer.COMMANDS.equals(r.path) && "1".equals(r.query.get("fs"))) {
                    return r;
                }
            }
            return null;
        }, 10000);
        assertNotNull(request);
        return request;
    }

    private static StandInServer.Event awaitFeedback(StandInServer server, String message) throws Exception {
        StandInServer.Event event = TestHost.await(() -> first(server.awaitEvents(
                e -> "Feedback".equals(e.typeName) && message.equals(e.get("message")), 1, 0)), 10000);
        assertNotNull(event);
        return event;
    }

    private static <T> T first(List<T> found) {
        // Null tells TestHost.await to keep waiting.
        return found.isEmpty() ? null : found.get(0);
    }

    private static String token(FeedbackStore store) throws InterruptedException {
        BlockingQueue<String> token = new LinkedBlockingQueue<>();
        // The token comes by callback; poll gives null after 10 s without one.
        store.fetchSyncToken(token::add);
        return token.poll(10, TimeUnit.SECONDS);
    }

    private static List<FeedbackMessage> messages(FeedbackStore store) throws InterruptedException {
        BlockingQueue<List<FeedbackMessage>> messages = new LinkedBlockingQueue<>();
        // A LinkedBlockingQueue refuses null, so a null list is queued as an empty one.
        store.fetchMessages(null, 1000, list -> messages.add(list != null ? list : new ArrayList<>()));
        return messages.poll(10, TimeUnit.SECONDS);
    }

    private static List<FeedbackMessage> withText(List<FeedbackMessage> messages, String text) {
        List<FeedbackMessage> out = new ArrayList<>();
        for (FeedbackMessage message : messages) {
            if (text.equals(message.message)) {
                out.add(message);
            }
        }
        return out;
    }

    /** The stored message with that text when it is in that state, else null. */
    private static FeedbackMessage state(FeedbackStore store, String text, DeliveryState state)
            throws InterruptedException {
        List<FeedbackMessage> found = withText(messages(store), text);
        // Only the first message with the text is checked.
        return !found.isEmpty() && found.get(0).state == state ? found.get(0) : null;
    }
}
