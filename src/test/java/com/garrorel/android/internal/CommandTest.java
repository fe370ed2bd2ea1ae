/*
 * Builds an ALERT command from server JSON through Command.valueOf and checks the fields it
 * parsed. It then gives the command a Messenger on the main looper that records every message.
 * Finally it completes the command with its first button and checks the recorded message's code,
 * pending ids, reason, event name and action.
 */
package com.garrorel.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import com.garrorel.android.AlertCommand;
import com.garrorel.android.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    @Test
    public void alertFromServerJsonHasItsButtonsAndReportsTheClick() throws Exception {
        JSONObject json = new JSONObject("{\"id\":\"c1\",\"type\":\"ALERT\",\"alert_type\":\"RATING\",\"title\":\"Rate\","
                + "\"message\":\"Like it?\",\"tags\":[\"level\"],\"buttons\":[{\"id\":\"yes\",\"title\":\"Yes\"},"
                + "{\"id\":\"no\",\"title\":\"No\",\"cancel\":true}]}");
        // The tag set supplies requestedTag "level", and "p1" is the command's pending id, which
        // the completion message carries back as "pendingId".
        Command<?> command = Command.valueOf(RuntimeEnvironment.getApplication(),
                new CommandArgs(json, java.util.Collections.singleton("level"), "p1"));

        AlertCommand alert = (AlertCommand) command;
        assertEquals(Command.Type.ALERT, alert.type);
        assertEquals("c1", alert.commandId);
        assertEquals("level", alert.requestedTag);
        assertEquals(AlertCommand.AlertType.RATING, alert.alertType);
        assertEquals(2, alert.buttons.size());
        assertEquals("No", alert.buttons.get(1).text.toString());
        assertTrue(alert.buttons.get(1).cancel);

        final List<Message> sent = new ArrayList<>();
        ((BridgeCommand<?>) alert).messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept.
                sent.add(Message.obtain(msg));
            }
        });
        alert.complete(alert.buttons.get(0));
        // Delivery goes through the main looper's queue, so nothing is recorded until idle runs
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        Message click = sent.get(0);
        assertEquals(7, click.what);
        assertEquals("p1", click.getData().getString("pendingId"));
        // Each button carries its own pending id, which the message reports as "responsePendingId"
        // beside the command's.
        assertEquals(((BridgeCommand.ResponseBase) alert.buttons.get(0)).pendingId, click.getData().getString("responsePendingId"));
        assertEquals(BridgeCommand.CompletionReason.Click.code, click.getData().getInt("reason"));
        assertEquals("alert", click.getData().getString("event_name"));
        assertEquals("click", click.getData().getString("action"));
        assertTrue(alert.isComplete());
    }
}
