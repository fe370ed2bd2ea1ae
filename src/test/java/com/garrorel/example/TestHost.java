package com.garrorel.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garrorel.android.internal.CommandScheduler;
import com.garrorel.android.internal.EventCache;
import com.garrorel.android.internal.GarroRelCore;
import com.garrorel.stubs.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' host: one stand-in server for each Robolectric sandbox (the SDK's singletons live as long), and the
 * preferences that point the SDK at it, written before the SDK starts.
 */
public final class TestHost {
    /**
     * Static, so there is one server per Robolectric sandbox's class loader; it is started once
     * and never stopped here.
     */
    private static StandInServer server;

    private TestHost() {
    }

    /** The sandbox's server, with its data emptied, and the SDK's server settings in this test's application. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(new JSONObject());
            server.start();
        }
        // The data is emptied in place, not replaced: the server keeps this same object and reads
        // it on every request under its own lock.
        synchronized (server) {
            JSONObject data = server.data();
            // Only the data is emptied; requests and events recorded by earlier tests stay in the
            // server's lists.
            for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                keys.next();
                keys.remove();
            }
        }
        // commit, not apply, so the values are written before startApp lets the SDK read them;
        // each test gets a new application, so this runs for each.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.garrorel", Context.MODE_PRIVATE).edit()
                .putString("command.server", server.url(StandInServer.COMMANDS))
                .putString("event.server", server.url(StandInServer.EVENTS))
                .putString("ad.server", server.url(StandInServer.ADS))
                .commit();
        return server;
    }

    /** The example's activity, created, started and resumed: its onStart starts the session. */
    public static ActivityController<MainActivity> startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper (where the SDK's command scheduler and UI work), its clock moving with real time, until
     * the probe answers non-null, or null after the timeout. The SDK's own threads run meanwhile.
     */
    public static <T> T await(Callable<T> probe, long timeoutMillis) throws Exception {
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        while (true) {
            long now = System.currentTimeMillis();
            // The clock moves by the real time since the last pass, at least 1 ms: after a 20 ms
            // sleep, the looper runs what fell due in about those 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            T result = probe.call();
            // The probe is always called before the deadline check, so even a zero timeout gets
            // one answer.
            if (result != null || System.currentTimeMillis() > end) {
                return result;
            }
            Thread.sleep(20);
        }
    }

    /** Runs what was posted to the main thread, for as long as the SDK's threads post more, up to the timeout. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // One more pass runs what the SDK's threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops and destroys the app (its onStop stops the session), then waits until the SDK is quiet. */
    public static void stopApp(ActivityController<? extends Activity> app) throws Exception {
        // Activity lifecycle order; onStop ends the session, whose upload quiet then waits out.
        app.pause().stop().destroy();
        quiet();
    }

    /**
     * Waits until the SDK's event uploader is quiet, and no command or fetch is outstanding (one left so would answer
     * every later tag request null). Robolectric empties every looper's queue
     * (the SDK's "GarroRel" HandlerThread too) when a test ends: an upload's closing message dropped there would
     * leave EventCache "sending" for good, so nothing would be uploaded again in this sandbox.
     */
    public static void quiet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EventCache store = GarroRelCore.getAnalyticsStore(context);
        CommandScheduler commands = GarroRelCore.getCommandScheduler(context);
        Field sending = EventCache.class.getDeclaredField("sending");
        Field handler = EventCache.class.getDeclaredField("handler");
        Field outstanding = CommandScheduler.class.getDeclaredField("outstandingRequests");
        sending.setAccessible(true);
        handler.setAccessible(true);
        outstanding.setAccessible(true);
        // The looper of EventCache's handler; an upload's closing message still queued there
        // counts as not quiet.
        Looper looper = ((Handler) handler.get(store)).getLooper();
        assertNotNull("uploads still running", TestHost.await(
                () -> !sending.getBoolean(store) && shadowOf(looper).isIdle() ? true : null, 10000));
        // This is checked only after uploads settle; either wait fails the test after 10 s.
        assertNotNull("a command or fetch still outstanding", TestHost.await(
                () -> outstanding.getLong(commands) == 0 ? true : null, 10000));
    }

    /** The first view of the type in the tree under view (itself included), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A leaf view fails the instanceof test, so the loop never runs for it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
