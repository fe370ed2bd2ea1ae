package com.garrorel.android.internal;

import com.garrorel.android.FeedbackCommand;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the feedback screens: sends the user's messages and reports a cancel.
 */
abstract class FeedbackCommandBase extends CommandHolder<FeedbackCommand> {

    FeedbackCommandBase(GarroRelBaseActivity activity, FeedbackCommand command) {
        super(activity, command);
    }

    /**
     * Sends the message as a Feedback event; from, when given, goes with it as the sender.
     */
    void sendFeedbackEvent(String message, String from, FeedbackStore.SendCallback callback) {
        // Without a sender, meta stays null, so no "from" key is sent.
        Map<String, Object> meta = null;
        if (from != null) {
            // singletonMap is immutable, so the store cannot add keys to it.
            meta = Collections.<String, Object>singletonMap("from", from);
        }
        GarroRelCore.getFeedbackStore(getContext()).sendMessage(message, meta, callback);
    }

    /**
     * Logs a canceled Feedback event and completes the command, if there is one.
     */
    void sendFeedbackCanceledEvent() {
        // The cancel is logged even without a command, as on the customer support screen.
        GarroRelCore.submitEvent(getContext(), new Event(Event.EventType.Feedback, "canceled", null));
        if (command != null) {
            command.complete();
        }
    }
}
