/*
 * Plays the push services' side for the SDK: deliver sends a REGISTRATION or RECEIVE broadcast to
 * the app, picks the PushService start that the app's receiver makes with started, and runs it
 * with run. waitStill polls while running main-thread work without moving the clock, so alarm
 * delays can be read exactly. Results are checked as posted notifications, started activities and
 * services, and events or requests that reached the StandInServer. PushRegistrationTest reuses the
 * package-level helpers and constants here, and the @After method removes any sender ids a test
 * registered.
 */
package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.android.PushService;
import com.garrorel.stubs.StandInServer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Jobs 13, 15 and 16 in the example app: GCM registration, push messages and feedback replies by push, and the
 * rules they rest on. The test plays GCM's part (its REGISTRATION and RECEIVE broadcasts, which it sends ordered)
 * and runs each PushService start of the SDK as Android would. Job 14 (ADM) is in PushRegistrationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The SDK's own action for starting a registration; the session start sends one without sender
     * ids, and another with them once ids are registered.
     */
    static final String START_REGISTER = "com.garrorel.android.push.intent.START_REGISTER";
    static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ADM_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    /**
     * Taken per test instance, since Robolectric gives each test a fresh application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private boolean senderIdsSet;

    @After
    public void stopApp() throws Exception {
        if (senderIdsSet) {
            // Called with no ids, so the SDK holds no GCM sender ids again.
            GarroRel.registerGCMSenderIDs(app); // none again, as the example's manifest has
        }
        if (main != null) {
            TestHost.stopApp(main);
        }
    }

    // ---- jobs ----

    @Test
    public void gcmRegistrationBecomesRegisterPushEvent() throws Exception {
        StandInServer server = TestHost.server();
        main = TestHost.startApp();
        String sender = "sender-" + UUID.randomUUID();
        GarroRel.registerGCMSenderIDs(app, sender);
        senderIdsSet = true;
        Intent start;
        // Each waitStill consumes the started services it passes, so the loop skips the
        // registration start without sender ids and stops at the one that carries them.
        do { // the session start's own registration, without sender ids, comes first
            start = waitStill(() -> started(START_REGISTER));
        } while (start.getStringArrayExtra("gcm_sender_ids") == null);
        run(start);

        Intent register = waitStill(() -> started("com.google.android.c2dm.intent.REGISTER"));
        // The REGISTER request goes to package com.google.android.gsf and names the registered
        // sender.
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals(sender, register.getStringExtra("sender"));

        String token = "gcm-" + UUID.randomUUID();
        // The test answers as GCM with a new token, and the SDK must upload it as a RegisterPush
        // event with service "gcm".
        deliver(GCM_REGISTRATION, "registration_id", token);
        StandInServer.Event event = awaitEvent(server, "RegisterPush", "token", token);
        assertEquals("gcm", event.get("service"));
        assertEquals("com.garrorel.example", event.get("package"));
    }

    @Test
    public void pushToEitherReceiverIsNotifiedAndItsOpenAndDismissAreReported() throws Exception {
        StandInServer server = TestHost.server();
        main = TestHost.startApp();
        String gcmId = "p-" + UUID.randomUUID();
        String admId = "p-" + UUID.randomUUID();
        // The GCM push has a title and a uri; the ADM push has neither, which checks that both
        // receivers end in the same "ap"-tagged notification.
        deliver(GCM_RECEIVE, "_ap", new JSONObject().put("id", gcmId).put("title", "Sale")
                .put("text", "Half price " + gcmId).put("uri", "https://shop.example.org/sale").toString());
        deliver(ADM_RECEIVE, "_ap", new JSONObject().put("id", admId).put("text", "News " + admId).toString());

        Notification gcm = notification("ap", "Half price " + gcmId);
        assertEquals("Sale", gcm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification adm = notification("ap", "News " + admId);

        // Opening a push that has a uri starts an ACTION_VIEW for that uri.
        gcm.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example.org/sale", opened.getDataString());
        // Deleting the notification counts as a dismissal, which reaches the server as
        // DismissedPush.
        adm.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        main.pause().stop().destroy(); // the app goes to the background: its session's end uploads the events
        main = null;
        awaitEvent(server, "OpenedPush", "id", gcmId);
        awaitEvent(server, "DismissedPush", "id", admId);
    }

    @Test
    public void feedbackReplyByPushIsStoredSyncedAndItsNotificationOpensTheThread() throws Exception {
        StandInServer server = TestHost.server();
        // The number of requests before the push, so the search below looks only at requests made
        // after it.
        int before = server.requests().size();
        String syncId = "fb-" + UUID.randomUUID();
        String reply = "We fixed it " + syncId;
        // Given as the reply's fb_date, and expected back as the item id of the reply's row in the
        // thread screen.
        long fbDate = 1700000000000L;
        deliver(GCM_RECEIVE, "_ap", new JSONObject().put("id", "fb").put("sync_id", syncId).put("fb_date", fbDate)
                .put("text", "Support: " + reply).put("mr", "9." + reply.length()).toString());

        // Feedback replies are posted under the tag "ap_fb", not under "ap" as other pushes are.
        Notification posted = notification("ap_fb", "Support: " + reply);
        assertNotNull(TestHost.await(() -> {
            List<StandInServer.Request> requests = server.requests();
            for (StandInServer.Request r : requests.subList(before, requests.size())) {
                // Only a commands request with fs=1 and neither startup nor tag in its query
                // counts, so the sync that the reply triggers is found among the other commands
                // requests.
                if (StandInServer.COMMANDS.equals(r.path) && "1".equals(r.query.get("fs"))
                        && !r.query.containsKey("startup") && !r.query.containsKey("tag")) {
                    return r;
                }
            }
            return null;
        }, 10000));

        posted.contentIntent.send();
        // Opening the notification first starts PushService with FEEDBACK_OPEN, and that start
        // launches GarroRelActivity with the thread.
        run(waitStill(() -> started("com.garrorel.android.push.intent.FEEDBACK_OPEN")));
        Intent thread = shadowOf(app).getNextStartedActivity();
        assertEquals(GarroRelActivity.class.getName(), thread.getComponent().getClassName());
        ActivityController<GarroRelActivity> screen = Robolectric.buildActivity(GarroRelActivity.class, thread).setup();
        // Building the thread screen starts CS_OPEN, and destroying it starts CS_CLOSE; both
        // starts are run so the service does its work for each.
        run(waitStill(() -> started("com.garrorel.android.push.intent.CS_OPEN")));
        ListView list = TestHost.find(screen.get().getWindow().getDecorView(), ListView.class);
        assertEquals(fbDate, list.getAdapter().getItemId(awaitRow(list, reply)));
        screen.pause().stop().destroy();
        run(waitStill(() -> started("com.garrorel.android.push.intent.CS_CLOSE")));
    }

    // ---- rules ----

    /** A push's title falls back to the app's label; its sound rule; opening one without a uri starts the app. */
    @Test
    public void notificationTitleSoundAndOpenFollowThePush() throws Exception {
        TestHost.server();
        String id = "p-" + UUID.randomUUID();
        deliver(GCM_RECEIVE, "_ap", new JSONObject().put("id", id).put("text", "default " + id)
                .put("sound", "default").toString());
        deliver(GCM_RECEIVE, "_ap", new JSONObject().put("text", "custom " + id)
                .put("sound", "content://media/internal/audio/media/7").toString());
        deliver(GCM_RECEIVE, "_ap", new JSONObject().put("text", "silent " + id).toString());

        Notification byDefault = notification("ap", "default " + id);
        // With no title in the push, the notification takes the app's label.
        assertEquals("GarroRel Example", byDefault.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sound "default" keeps every default; any other sound, or none, drops DEFAULT_SOUND from
        // the defaults.
        assertEquals(Notification.DEFAULT_ALL, byDefault.defaults);
        Notification custom = notification("ap", "custom " + id);
        assertEquals(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND, custom.defaults);
        // A sound given as a uri is set as the notification's sound; a push without a sound has
        // none.
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), custom.sound);
        Notification silent = notification("ap", "silent " + id);
        assertEquals(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND, silent.defaults);
        assertNull(silent.sound);

        byDefault.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // A push without a uri opens MainActivity, passing the push's JSON in the "_ap" extra.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("_ap").contains(id));
    }

    /** While customer support is open, a reply by push is listed there and no notification is posted. */
    @Test
    public void feedbackPushWhileSupportIsOpenIsListedWithoutNotification() throws Exception {
        TestHost.server();
        // The started intent is taken from the queue and built with setup, as Android would start
        // the screen; CS_OPEN follows.
        GarroRelActivity.startCustomerSupportActivity(app, null);
        ActivityController<GarroRelActivity> screen = Robolectric.buildActivity(GarroRelActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        run(waitStill(() -> started("com.garrorel.android.push.intent.CS_OPEN")));
        try {
            String syncId = "fb-" + UUID.randomUUID();
            deliver(GCM_RECEIVE, "_ap", new JSONObject().put("id", "fb").put("sync_id", syncId)
                    .put("fb_date", System.currentTimeMillis()).put("text", "Support: thanks " + syncId)
                    .put("mr", "9").toString());
            awaitRow(TestHost.find(screen.get().getWindow().getDecorView(), ListView.class), "thanks " + syncId);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The reply shows up in the open thread, and no notification is posted at all.
            assertEquals(0, shadowOf(nm).getActiveNotifications().length);
        } finally {
            // Closes the screen and runs CS_CLOSE even when an assertion fails.
            screen.pause().stop().destroy();
            run(waitStill(() -> started("com.garrorel.android.push.intent.CS_CLOSE")));
        }
    }

    /**
     * SERVICE_NOT_AVAILABLE schedules a retry alarm at half to one and a half times the backoff, which starts at
     * 3 s and doubles until it has passed the 1 h cap; a registration starts it over.
     */
    @Test
    public void gcmRetryBacksOffDoublingUpToItsCapAndRegistrationResetsIt() throws Exception {
        TestHost.server();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fourteen errors: the backoff runs 3000, 6000 and so on up to 3000 << 10 = 3,072,000 ms,
        // still below the 3,600,000 ms cap; at n = 11 it reaches 6,144,000 ms, past the cap, and n
        // = 12 and 13 stay there.
        for (int n = 0; n <= 13; n++) {
            deliver(GCM_REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
            assertRetryWithin(alarms.getNextScheduledAlarm(), 3000L << Math.min(n, 11));
        }
        // A successful registration resets the backoff, so the next error schedules a retry around
        // 3000 ms again.
        deliver(GCM_REGISTRATION, "registration_id", "gcm-" + UUID.randomUUID());
        deliver(GCM_REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
        assertRetryWithin(alarms.getNextScheduledAlarm(), 3000);
    }

    private static void assertRetryWithin(ShadowAlarmManager.ScheduledAlarm alarm, long backoff) {
        // The clock stands still while waitStill runs, so this difference is exactly the delay
        // that was scheduled.
        long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        // For a backoff of 3000 the delay must fall between 1500 inclusive and 4500 exclusive.
        assertTrue("delay " + delay + " for backoff " + backoff, delay >= backoff / 2 && delay < backoff * 3 / 2);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The alarm's operation must resend GCM_RETRY to the example's package.
        Intent retry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.garrorel.android.intent.GCM_RETRY", retry.getAction());
        assertEquals("com.garrorel.example", retry.getPackage());
    }

    // ---- helpers ----

    /** The next service start with that action, the others before it dropped; null when none. */
    static Intent started(String action) {
        // Non-matching starts are consumed and lost, so callers wait for one action at a time, in
        // the order the starts occur.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Waits for the probe while delivering what is posted to the main thread, with the clock standing still (so
     * the alarms' delays can be read).
     */
    static <T> T waitStill(Callable<T> probe) throws Exception {
        // The 10000 ms limit is measured on the system clock; idle runs only main-thread work that
        // is already due, so SystemClock does not move while waiting.
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = probe.call()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the SDK's background threads time to work between probes.
            Thread.sleep(10);
        }
        // After 10 s without a result the wait fails rather than returning null.
        assertNotNull(result);
        return result;
    }

    /** Runs PushService for one start, as Android does, until it stops itself after its work. */
    static void run(Intent intent) throws Exception {
        // Creates the service and delivers the start with flags 0 and start id 1, as a fresh start
        // would.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, intent).create()
                .startCommand(0, 1);
        // The service is done once it has stopped itself; the looper is then idled so its posted
        // work runs before the service is destroyed.
        waitStill(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    /** A broadcast as GCM (ordered) or ADM sends it to the app's receiver, and the PushService start it makes. */
    static void deliver(String action, String extra, String value) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Addressed to the app's package with the package name as category, and carrying the one
        // extra the caller gives.
        Intent intent = new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra(extra, value);
        // GCM broadcasts (com.google actions) are sent ordered; ADM's are sent as normal
        // broadcasts.
        if (action.startsWith("com.google.")) {
            app.sendOrderedBroadcast(intent, null);
        } else {
            app.sendBroadcast(intent);
        }
        // The receiver's work happens in the PushService start it makes, so the delivery is
        // finished only after that start has run.
        run(waitStill(() -> started(action)));
    }

    static StandInServer.Event awaitEvent(StandInServer server, String type, String key, String value)
            throws Exception {
        StandInServer.Event event = TestHost.await(() -> {
            // awaitEvents is given a zero last argument here, and the surrounding TestHost.await
            // polls for up to 10 s for the first event of that type whose key has that value.
            List<StandInServer.Event> found = server.awaitEvents(
                    e -> type.equals(e.typeName) && value.equals(e.get(key)), 1, 0);
            return found.isEmpty() ? null : found.get(0);
        }, 10000);
        assertNotNull(type + " " + key + "=" + value, event);
        return event;
    }

    /** The posted notification with that tag and text. */
    private Notification notification(String tag, String text) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return waitStill(() -> {
            // Matches on both tag and EXTRA_TEXT; String.valueOf turns a missing text into "null"
            // instead of throwing.
            for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
                if (tag.equals(n.getTag()) && text.equals(String.valueOf(
                        n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return n.getNotification();
                }
            }
            return null;
        });
    }

    /** The row of the thread screen's list that shows the text, once listed. */
    private static int awaitRow(ListView list, String text) throws Exception {
        Integer row = TestHost.await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // getView with no recycled view builds each row anew, and the index of the first
                // row whose views show the text is returned.
                if (findText(list.getAdapter().getView(i, null, list), text)) {
                    return i;
                }
            }
            return null;
        }, 10000);
        assertNotNull("listed: " + text, row);
        return row;
    }


    private static boolean findText(View root, String text) {
        // A depth-first search that needs one TextView whose text equals the given text exactly,
        // not one that only contains it.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (findText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
