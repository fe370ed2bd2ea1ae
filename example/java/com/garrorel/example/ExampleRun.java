package com.garrorel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.garrorel.android.GarroRel;
import com.garrorel.android.GarroRelActivity;
import com.garrorel.stubs.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example app run under Robolectric (see README): the stand-in server answers from example/server-data.json, the
 * app's activity goes through a session, and the run prints what the server received and what the app showed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new JSONObject(new String(
                Files.readAllBytes(Paths.get("example/server-data.json")), StandardCharsets.UTF_8)));
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the three URLs are stored before setup below starts the
        // session.
        app.getSharedPreferences("com.garrorel", Context.MODE_PRIVATE).edit()
                .putString("command.server", server.url(StandInServer.COMMANDS))
                .putString("event.server", server.url(StandInServer.EVENTS))
                .putString("ad.server", server.url(StandInServer.ADS))
                .commit();

        // Robolectric marks windows invisible unless asked, and a banner in an invisible window loads nothing.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // setup runs create, start and resume, so MainActivity.onStart opens the session here.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GarroRel.addEvent("example_opened");
        GarroRel.requestCommandsWithTag(main.get(), "shop",
                (tag, command) -> {
                    // command is null when nothing answered the tag; its data is printed
                    // otherwise.
                    System.out.println("app: tag " + tag + " answered " + (command == null ? null : command.data));
                    return true;
                });
        // Background fetches need real time to finish and post their results back to the main
        // looper, which run keeps draining.
        run(3000);

        // Robolectric records started activities without launching them, so the test builds the
        // SDK's activity itself from the same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && GarroRelActivity.class.getName().equals(started.getComponent().getClassName())) {
            ActivityController<GarroRelActivity> shown = Robolectric.buildActivity(GarroRelActivity.class, started).setup();
            // The latest dialog may be an older one, so it is used only if it is an AlertDialog
            // that is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                System.out.println("app: shows a dialog: " + message.getText() + "; the user taps " + ok.getText());
                ok.performClick();
            }
            run(500);
            shown.pause().stop().destroy();
        }

        // Stopping the main activity ends the session through MainActivity.onStop; the flush and
        // three seconds give queued events time to reach the server before destroy.
        main.pause().stop();
        GarroRel.flush();
        run(3000);
        main.destroy();

        for (StandInServer.Request request : server.requests()) {
            System.out.println("server: " + request.method + " " + request.path + " " + request.query);
        }
        for (StandInServer.Event event : server.events()) {
            System.out.println("server: event " + event);
        }
        server.stop();
    }

    /**
     * Each pass sleeps 20 ms of wall time, letting worker threads run, and idles the main looper
     * 20 ms, running the tasks posted by then; 3000 ms gives at most about 150 passes.
     */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
