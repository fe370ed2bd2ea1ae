package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.android.Command;
import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.internal.FeedbackSyncTest;
import com.garrorel.stubs.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 10, 11 and 12: the customer support thread, the feedback form and the unread count, through GarroRel in the
 * example app. The stand-in server keeps the thread; the thread screen's start asks for the sync (fs=1, fst).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The header shown as the thread's first row when no config sets one.
     */
    private static final String DEFAULT_HEADER = "Please tell us what you think about this App. Thank you!";

    @Test
    public void threadListsSendsAndReceivesTheReply() throws Exception {
        StandInServer server = TestHost.server();
        int before = server.requests().size();
        // The controllers close at the end of the try, and finally quiets the SDK even when an
        // assertion fails.
        try (ActivityController<MainActivity> app = TestHost.startApp();
             ActivityController<GarroRelActivity> thread = openThread(app)) {
            // The screen's start syncs the thread, even as the session's own command request goes out.
            ListView list = find(thread.get(), ListView.class);
            awaitSynced(server, before, list);
            // Row 0 of the list is the header, not a message.
            assertEquals(DEFAULT_HEADER, ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
            EditText editor = find(thread.get(), EditText.class);
            Button send = find(thread.get(), Button.class);
            // Send stays disabled while the editor is empty.
            assertFalse(send.isEnabled());

            String text = "thread-" + UUID.randomUUID();
            editor.setText(text);
            assertTrue(send.isEnabled());
            send.performClick();
            assertNotNull(TestHost.await(() -> feedback(server, "message", text), 10000));
            // Polled because delivery finishes asynchronously; the state is read by reflection.
            assertNotNull(TestHost.await(() -> "Delivered".equals(state(item(list, text))) ? true : null, 10000));

            // The user leaves and comes back: the screen's start syncs the thread from the stored token.
            String reply = "reply-" + UUID.randomUUID();
            server.addReply(reply);
            int left = server.requests().size();
            // Restarting runs the screen's start again, and that asks for a new sync.
            thread.pause().stop().restart().start().resume();
            awaitSynced(server, left, list);
            // A sync that carries fst was sent with the token stored by the earlier sync.
            assertNotNull(syncAfter(server, left).query.get("fst"));

            // Request and reply bubbles: the MessageBubblePng nine-patch, the reply's mirrored, each with the text
            // colour of its tint.
            TextView request = bubbleText(list, text);
            TextView answer = bubbleText(list, reply);
            // getCurrent unwraps a drawable container to the drawable it shows. The request bubble
            // is the nine-patch; the mirrored reply bubble is some other drawable.
            assertTrue(((View) request.getParent()).getBackground().getCurrent() instanceof NinePatchDrawable);
            assertFalse(((View) answer.getParent()).getBackground().getCurrent() instanceof NinePatchDrawable);
            assertNotEquals(request.getCurrentTextColor(), answer.getCurrentTextColor());
        } finally {
            TestHost.quiet();
        }
    }

    @Test
    public void formCommandSendsTheMessageWithItsSender() throws Exception {
        StandInServer server = TestHost.server();
        // Changed under the server's lock, because requests may be answered from another thread at
        // the same time.
        synchronized (server) {
            // A startup command is shown at session start; openCommand waits for the activity it
            // asks for.
            server.data().put("commands", new JSONObject().put("startup", new JSONArray().put(new JSONObject()
                    .put("id", "form-" + UUID.randomUUID()).put("type", "FEEDBACK")
                    .put("config", new JSONObject().put("input_type", "form")))));
        }
        try (ActivityController<MainActivity> app = TestHost.startApp();
             ActivityController<GarroRelActivity> form = openCommand()) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            assertFalse(send.isEnabled());

            String text = "form-message-" + UUID.randomUUID();
            // The form's email field is its AutoCompleteTextView.
            find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class).setText("user@example.com");
            messageField(dialog).setText(text);
            assertTrue(send.isEnabled());
            send.performClick();

            StandInServer.Event sent = TestHost.await(() -> feedback(server, "message", text), 10000);
            assertEquals("user@example.com", sent.get("from"));
            // The activity finishes once the message is sent.
            assertNotNull(TestHost.await(() -> form.get().isFinishing() ? true : null, 10000));
        } finally {
            TestHost.quiet();
        }
    }

    @Test
    public void replyRaisesTheUnreadCountAndTheOpenThreadReadsIt() throws Exception {
        StandInServer server = TestHost.server();
        int before = server.requests().size();
        List<Long> counts = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        // This reply is on the server before the app starts, so the first sync already lists it.
        server.addReply("earlier-" + UUID.randomUUID());
        try (ActivityController<MainActivity> app = TestHost.startApp();
             ActivityController<GarroRelActivity> thread = openThread(app)) {
            GarroRel.setOnUnreadFeedbackCountChangeListener(count -> {
                counts.add(count);
                // Records whether each call came on the main thread; the test requires that it
                // does.
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            });

            // The user reads the thread, which holds a reply, and writes in it: their own message is no unread reply.
            ListView list = find(thread.get(), ListView.class);
            awaitSynced(server, before, list);
            // Reading the thread, including the earlier reply, leaves no unread replies.
            assertNotNull(TestHost.await(() -> GarroRel.getUnreadFeedbackCount() == 0 ? true : null, 10000));
            String text = "mine-" + UUID.randomUUID();
            find(thread.get(), EditText.class).setText(text);
            find(thread.get(), Button.class).performClick();
            assertNotNull(TestHost.await(() -> "Delivered".equals(state(item(list, text))) ? true : null, 10000));
            thread.pause().stop();

            // A reply arrives while the thread is not on screen (its start asked for the sync, the user left at once).
            JSONObject reply = server.addReply("unread-" + UUID.randomUUID());
            // Calls counted before the reply arrives, so only calls from here on are checked.
            int calls = counts.size();
            // The screen's start asks for the sync, but the user leaves before the reply is shown,
            // so it counts as unread.
            thread.restart().start().resume().pause().stop();
            assertNotNull(TestHost.await(() -> counts.size() > calls ? true : null, 10000));
            assertEquals(Long.valueOf(1), counts.get(calls));
            assertEquals(Boolean.TRUE, onMain.get(calls));
            assertEquals(1, GarroRel.getUnreadFeedbackCount());

            // Opening the thread marks it read.
            int raised = counts.size();
            int back = server.requests().size();
            thread.restart().start().resume();
            assertNotNull(TestHost.await(() -> counts.subList(raised, counts.size()).contains(0L) ? true : null,
                    10000));
            assertEquals(0, GarroRel.getUnreadFeedbackCount());
            GarroRel.flush();
            // read_date may arrive as a decimal string, so it is parsed as a double and truncated
            // before comparing with the reply's created.
            long created = reply.getLong("created");
            assertNotNull(TestHost.await(() -> first(server.awaitEvents(e -> "Feedback".equals(e.typeName)
                    && "read".equals(e.name()) && (long) Double.parseDouble(e.get("read_date")) == created, 1, 0)),
                    10000));
            assertNotNull(TestHost.await(() -> syncAfter(server, back), 10000));
        } finally {
            // Cleared so that later tests do not write into this test's lists.
            GarroRel.setOnUnreadFeedbackCountChangeListener(null);
            TestHost.quiet();
        }
    }

    /**
     * Job 11 from the server's feedback_config: a FEEDBACK command without config shows the form (GAPS C,
     * FormFeedbackHandler:78), the texts and show_email come from the command's config, then the stored feedback
     * config, then the defaults, and Cancel reports the cancel. It needs an SDK that never got a config (see
     * FeedbackSyncTest.FIRST_CONTACT); it sends no message and syncs no thread there.
     */
    @Test
    @Config(instrumentedPackages = FeedbackSyncTest.FIRST_CONTACT)
    public void feedbackConfigGivesTheFormItsTextsAndCancelIsReported() throws Exception {
        StandInServer server = TestHost.server();
        synchronized (server) {
            server.data().put("feedback_config", new JSONObject().put("input_type", "form")
                    .put("header", "stored-header").put("send", "stored-send").put("show_email", false));
            server.data().put("commands", new JSONObject().put("startup", new JSONArray()
                    .put(new JSONObject().put("id", "bare-" + UUID.randomUUID()).put("type", "FEEDBACK"))
                    .put(new JSONObject().put("id", "configured-" + UUID.randomUUID()).put("type", "FEEDBACK")
                            .put("config", new JSONObject().put("input_type", "form")
                                    .put("header", "config-header")))));
        }
        try (ActivityController<MainActivity> app = TestHost.startApp();
             ActivityController<GarroRelActivity> one = openCommand();
             ActivityController<GarroRelActivity> two = openCommand()) {
            // The two commands can arrive in either order, so each dialog is picked by its command
            // id prefix.
            AlertDialog bare = dialogOf(commandId(one).startsWith("bare-") ? one : two);
            AlertDialog configured = dialogOf(commandId(one).startsWith("bare-") ? two : one);
            // The bare command takes the stored header; the configured command's own header
            // overrides the stored one.
            assertEquals("stored-header", header(bare));
            assertEquals("config-header", header(configured));
            for (AlertDialog dialog : new AlertDialog[] {bare, configured}) {
                // Neither command's config sets send, so both fall back to the stored text.
                assertEquals("stored-send", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
                assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
                // The stored show_email is false, so the form has no email field.
                assertNull(find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            assertNotNull(TestHost.await(() -> one.get().isFinishing() && two.get().isFinishing() ? true : null,
                    10000));
            GarroRel.flush();
            assertNotNull(TestHost.await(() -> server.awaitEvents(e -> "Feedback".equals(e.typeName)
                    && "canceled".equals(e.name()), 2, 0).size() == 2 ? true : null, 10000));
        } finally {
            TestHost.quiet();
        }
    }

    // ---- helpers ----

    /** The customer support screen, opened as an app does. */
    private static ActivityController<GarroRelActivity> openThread(ActivityController<MainActivity> app) {
        GarroRel.showCustomerSupport(app.get());
        // Robolectric records the started activity without launching it; the test builds it from
        // the recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GarroRelActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GarroRelActivity.class, intent).setup();
    }

    /** Waits for a thread sync after the first {@code from} requests and for the server's last message listed. */
    private static void awaitSynced(StandInServer server, int from, ListView list) throws Exception {
        assertNotNull(TestHost.await(() -> syncAfter(server, from), 10000));
        JSONArray all = server.thread();
        // An empty thread has no last message, so only the sync itself is awaited.
        if (all.length() > 0) {
            String last = all.getJSONObject(all.length() - 1).getString("message");
            assertNotNull(TestHost.await(() -> item(list, last), 10000));
        }
    }

    /** The activity that a command shown at session start asked for, set up. */
    private static ActivityController<GarroRelActivity> openCommand() throws Exception {
        // Polled because the command reaches the app only with the session's command response.
        Intent intent = TestHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
                10000);
        assertEquals(GarroRelActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GarroRelActivity.class, intent).setup();
    }

    /** The form dialog that the activity shows. */
    private static AlertDialog dialogOf(ActivityController<GarroRelActivity> activity) {
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may wrap the activity in one or more ContextWrappers, so it is
            // unwrapped until the activity is reached.
            while (context instanceof ContextWrapper && context != activity.get()) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity.get()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }


    /** The id of the command that the activity shows (the command travels in its intent). */
    private static String commandId(ActivityController<GarroRelActivity> activity) {
        Command<?> command = activity.getIntent().getParcelableExtra("com.garrorel.android.Command");
        return command.commandId;
    }

    /** The first thread sync (a command request with fs=1) among the requests after the first {@code from}. */
    private static StandInServer.Request syncAfter(StandInServer server, int from) {
        List<StandInServer.Request> all = server.requests();
        // Skips the first from requests, so only syncs made after that point count.
        for (StandInServer.Request r : all.subList(from, all.size())) {
            if (StandInServer.COMMANDS.equals(r.path) && "1".equals(r.query.get("fs"))) {
                return r;
            }
        }
        return null;
    }

    private static StandInServer.Event feedback(StandInServer server, String key, String value) {
        // Returns null while nothing matches, which keeps TestHost.await polling.
        return first(server.awaitEvents(e -> "Feedback".equals(e.typeName) && value.equals(e.get(key)), 1, 0));
    }

    private static <T> T first(List<T> found) {
        return found.isEmpty() ? null : found.get(0);
    }

    /** The listed message (a FeedbackMessage, whose text is its toString) with that text, or null. */
    private static Object item(ListView list, String text) {
        int position = position(list, text);
        return position < 0 ? null : list.getAdapter().getItem(position);
    }

    private static int position(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null && text.equals(item.toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The delivery state of a listed message (FeedbackMessage.state, a field of an SDK-internal class). */
    private static String state(Object message) throws Exception {
        if (message == null) {
            return null;
        }
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = message.getClass().getDeclaredField("state");
        field.setAccessible(true);
        // String.valueOf turns the state into text; a null state becomes "null".
        return String.valueOf(field.get(message));
    }

    /** The text view of the bubble that the list draws for the message with that text. */
    private static TextView bubbleText(ListView list, String text) {
        return list.getAdapter().getView(position(list, text), null, list).findViewWithTag("ap:text");
    }

    /** The form's message field: its one EditText that is not the email field. */
    private static EditText messageField(AlertDialog dialog) {
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (EditText field : fields) {
            // An AutoCompleteTextView is also an EditText, so the email field has to be skipped by
            // type.
            if (!(field instanceof AutoCompleteTextView)) {
                return field;
            }
        }
        return null;
    }

    /** The form's header: the first view of its content, above the fields. */
    private static String header(AlertDialog dialog) {
        // The message field's parent is the form content, and its first child is the header.
        ViewGroup content = (ViewGroup) messageField(dialog).getParent();
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * Depth-first, parent before children, so find returns the first match in that order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
