package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrorel.stubs.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Job 14 (ADM registration) and the rules of the registration on the server, in a fresh SDK: its own configuration
 * (so its own sandbox) instruments the SDK, so that the SDK's clock (System.currentTimeMillis) is Robolectric's
 * (ShadowSystem) and a test can let days pass.
 * The fresh SDK also makes ADM's first registration this class's own (the ADM client lives as long as the SDK).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrorel.android")
public class PushRegistrationTest {
    private ActivityController<MainActivity> main;

    @After
    public void stopApp() throws Exception {
        if (main != null) {
            TestHost.stopApp(main);
        }
    }

    @Test
    public void admRegistersAtSessionStartAndBecomesRegisterPushEvent() throws Exception {
        StandInServer server = TestHost.server();
        main = TestHost.startApp();
        // Runs the session start's registration. ADM's REGISTRATION start then follows, carrying
        // the token that must reach the server.
        PushTest.run(PushTest.waitStill(() -> PushTest.started(PushTest.START_REGISTER)));

        Intent registration = PushTest.waitStill(
                () -> PushTest.started("com.amazon.device.messaging.intent.REGISTRATION"));
        PushTest.run(registration);
        StandInServer.Event event = PushTest.awaitEvent(server, "RegisterPush", "token",
                registration.getStringExtra("registration_id"));
        assertEquals("adm", event.get("service"));
        assertEquals("com.garrorel.example", event.get("package"));
    }

    /** The same token is sent again only once 7 days have passed, or when the app's version has changed. */
    @Test
    public void registrationIsKeptSevenDaysAndDroppedOnAnAppVersionChange() throws Exception {
        StandInServer server = TestHost.server();
        // A new token each run, so events from earlier runs cannot match.
        String token = "gcm-" + UUID.randomUUID();
        List<Long> sentAt = new ArrayList<>();
        // Robolectric's clock starts over with each test, the SDK's last upload time does not: the SDK sends no
        // file before that time has passed (EventCache's throttle), so this test starts an hour later.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        sentAt.add(ShadowSystem.currentTimeMillis());
        PushTest.deliver(PushTest.GCM_REGISTRATION, "registration_id", token);
        registeredOnServer(server, token, 1);
        // One minute short of 7 days, so this delivery is not sent. Deliveries fall at T, T+7d-1m
        // (kept back) and T+7d+1m (sent), which makes two events, not three.
        ShadowSystemClock.advanceBy(Duration.ofDays(7).minusMinutes(1));
        PushTest.deliver(PushTest.GCM_REGISTRATION, "registration_id", token);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        sentAt.add(ShadowSystem.currentTimeMillis());
        PushTest.deliver(PushTest.GCM_REGISTRATION, "registration_id", token);
        registeredOnServer(server, token, 2);

        // A minute later the app was updated: its registration was stored under the version before.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        SharedPreferences push = RuntimeEnvironment.getApplication().getSharedPreferences("com.garrorel.push",
                Context.MODE_PRIVATE);
        // A stored version one below the app's reads as an update, so the same token is sent again
        // after only a minute.
        push.edit().putInt("gcm.app_version", push.getInt("gcm.app_version", 0) - 1).commit();
        sentAt.add(ShadowSystem.currentTimeMillis());
        PushTest.deliver(PushTest.GCM_REGISTRATION, "registration_id", token);

        List<Long> at = new ArrayList<>();
        for (StandInServer.Event e : registeredOnServer(server, token, 3)) {
            at.add(e.timestamp);
        }
        // Event timestamps are the SDK clock at each send; they match exactly because that clock
        // stands still while a delivery runs.
        assertEquals(sentAt, at);
    }

    /** The first {@code count} RegisterPush events of the token that reached the server. */
    private static List<StandInServer.Event> registeredOnServer(StandInServer server, String token, int count)
            throws Exception {
        // Polls until exactly count such events are found.
        List<StandInServer.Event> events = TestHost.await(() -> {
            List<StandInServer.Event> found = server.awaitEvents(
                    e -> "RegisterPush".equals(e.typeName) && token.equals(e.get("token")), count, 0);
            return found.size() == count ? found : null;
        }, 10000);
        assertNotNull(events);
        // The upload's end is noted on the SDK's clock: it has to be behind us before the test moves the clock on.
        TestHost.quiet();
        return events;
    }
}
