package com.garrorel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.garrorel.android.GarroRel;
import com.garrorel.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: a session started and stopped by the example app's activity. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void startUploadsStartupAndEnvironmentAndAsksForStartupCommands() throws Exception {
        StandInServer server = TestHost.server();
        ActivityController<MainActivity> app = TestHost.startApp();
        // Flushing pushes queued events out, and each await then polls for up to 10000 ms and
        // gives null on timeout.
        GarroRel.flush();

        assertNotNull(TestHost.await(() -> server.awaitEvent("Startup", 0), 10000));
        assertNotNull(TestHost.await(() -> server.awaitEvent("Environment", 0), 10000));
        StandInServer.Request request = TestHost.await(() -> server.awaitRequest(StandInServer.COMMANDS,
                r -> "1".equals(r.query.get("startup")), 0), 10000);
        assertNotNull(request);
        assertEquals("example-api-key", request.headers.get("X-GarroRel-AppKey"));

        TestHost.stopApp(app);
        GarroRel.flush();
        assertNotNull(TestHost.await(() -> server.awaitEvent("Shutdown", 0), 10000));
        TestHost.quiet();
    }

    @Test
    public void unmatchedStopThrows() throws Exception {
        TestHost.server();
        ActivityController<MainActivity> app = TestHost.startApp();
        TestHost.stopApp(app);
        // stopApp already matched the one start, so this second onStop has none left.
        assertThrows(IllegalStateException.class, () -> GarroRel.onStop(app.get()));
    }
}
