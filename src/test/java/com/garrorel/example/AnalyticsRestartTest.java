package com.garrorel.example;

import static com.garrorel.example.AnalyticsTest.commandForTag;
import static com.garrorel.example.AnalyticsTest.count;
import static com.garrorel.example.AnalyticsTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.garrorel.android.GarroRel;
import com.garrorel.android.PayloadCommand;
import com.garrorel.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 5 and EventCache across a restart of the SDK, and the server's opt-out, which the user can't undo: this class
 * asks for a fresh SDK (its own configuration, so its own sandbox). Its tests run in name order: the first starts
 * the SDK on what an earlier run of it left, the last leaves it opted out by the server (which nothing undoes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrorel.example.AnalyticsRestartTest")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalyticsRestartTest {

    /** A record as EventCache writes it: u32 LE length, u8 type, i64 LE time, fields {1, u16 LE key, u16 LE value}. */
    private static byte[] record(int type, long timestamp, String... keyValues) {
        // Each key begins with a 1 byte. Keys and values alike go as a u16 LE length followed by
        // their UTF-8 bytes.
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        for (int i = 0; i < keyValues.length; i++) {
            if (i % 2 == 0) {
                fields.write(1);
            }
            byte[] text = keyValues[i].getBytes(StandardCharsets.UTF_8);
            // Low byte, then high byte. write keeps only the low 8 bits, so a text of 65536 bytes
            // or more would get a wrong length.
            fields.write(text.length & 0xff);
            fields.write(text.length >> 8);
            fields.write(text, 0, text.length);
        }
        // 13 header bytes: 4 for the length, 1 for the type, 8 for the time. The length counts
        // what follows it, so a record with no fields is 13 bytes with length 9.
        return ByteBuffer.allocate(13 + fields.size()).order(ByteOrder.LITTLE_ENDIAN).putInt(9 + fields.size())
                .put((byte) type).putLong(timestamp).put(fields.toByteArray()).array();
    }

    /**
     * An earlier run left the opt-out that setOptedOut commits to the "com.garrorel" preferences, and a feedback file
     * that EventCache had moved to its analytics folder (no_backup/com.garrorel/analytics) and not yet uploaded.
     */
    @Test
    public void restartedSdkKeepsTheOptOutAndUploadsQueuedFeedback() throws Exception {
        StandInServer server = TestHost.server();
        Application application = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = application.getSharedPreferences("com.garrorel", Context.MODE_PRIVATE);
        // commit writes the value before the SDK starts and reads the preferences.
        preferences.edit().putBoolean("optOut", true).commit();
        String id = UUID.randomUUID().toString();
        long written = System.currentTimeMillis() - 60000;
        // The low 48 bits of the time as 12 uppercase hex digits, then "0".
        File queued = new File(application.getNoBackupFilesDir(),
                String.format("com.garrorel/analytics/%012X0.dat", written & 0xFFFFFFFFFFFFL));
        // mkdirs gives false for an existing folder, so this needs the class's fresh sandbox.
        assertTrue(queued.getParentFile().mkdirs());
        Files.write(queued.toPath(), record(0x12, written, "message", "queued-" + id, "sync_id", id));

        ActivityController<MainActivity> app = TestHost.startApp();
        try {
            assertTrue(GarroRel.isOptedOut());
            GarroRel.addEvent("out-" + id);
            GarroRel.flush();
            // The queued feedback file still uploads while the user is opted out.
            assertNotNull(event(server, "Feedback", "message", "queued-" + id));

            GarroRel.setOptedOut(false);
            GarroRel.addEvent("in-" + id);
            GarroRel.flush();
            assertNotNull(event(server, "Custom", "@name", "in-" + id));
            // "out-" was added before "in-" arrived, so a zero here means it was dropped.
            assertEquals(0, count(server, e -> ("out-" + id).equals(e.name())));
            // The default of true makes a missing value fail as well.
            assertFalse(preferences.getBoolean("optOut", true));
        } finally {
            GarroRel.setOptedOut(false);
            TestHost.stopApp(app);
        }
    }

    /** After an upload answer with config.opt_out the user can't opt in: custom events stop, a command report goes. */
    @Test
    public void serverOptOutInAnUploadAnswerOverridesTheUser() throws Exception {
        StandInServer server = TestHost.server();
        ActivityController<MainActivity> app = TestHost.startApp();
        String id = UUID.randomUUID().toString();
        // Fetched before the server opts out, so the command can still report.
        PayloadCommand command = (PayloadCommand) commandForTag(server, app.get(), "tag-" + id);
        assertNotNull(command);
        try {
            synchronized (server) {
                server.data().put("config", new JSONObject().put("opt_out", true));
            }
            GarroRel.addEvent("answered-" + id);
            GarroRel.flush();
            assertNotNull(event(server, "Custom", "@name", "answered-" + id));
            // The upload answer carries the config, and the opt-out is applied after that answer.
            assertNotNull(TestHost.await(() -> GarroRel.isOptedOut() ? id : null, 10000));

            GarroRel.setOptedOut(false);
            // The user's opt-in no longer takes effect.
            assertTrue(GarroRel.isOptedOut());
            GarroRel.addEvent("out-" + id);
            command.complete();
            GarroRel.flush();
            assertNotNull(event(server, "Command", "command_id", command.commandId));
            assertEquals(0, count(server, e -> ("out-" + id).equals(e.name())));
        } finally {
            synchronized (server) {
                // Removing the config does not undo the opt-out. Name order ("r" before "s") runs
                // this test last.
                server.data().remove("config");
            }
            // Completed here only when the test stopped before completing it.
            if (!command.isComplete()) {
                command.complete();
            }
            TestHost.stopApp(app);
        }
    }
}
