/*
 * Base for a command that carries a pending id, a JSON config and optional event data, can be
 * written to and rebuilt from a Parcel, and reports one outcome to a Messenger. complete, finish
 * and sendUnprocessed each check and set the shared completed flag, then build a Bundle holding
 * pendingId, an optional responsePendingId, a reason code and a message, and send it. Responses
 * extend ResponseBase and are matched by their own pendingId. Commands and responses are equal
 * exactly when their pendingId strings are equal.
 */
package com.garrorel.android.internal;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.garrorel.android.Command;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base class for commands that report their completion through a Messenger.
 * A command can be completed only once.
 */
public abstract class BridgeCommand<T extends Command.Response> {
    /**
     * The receiver gets the explicit code, not the ordinal, as the "reason" int, so reordering
     * constants does not change what is sent.
     */
    public enum CompletionReason {
        Unknown(0),
        Requested(1),
        Complete(2),
        Dismiss(3),
        Click(4),
        Error(5);

        final int code;

        CompletionReason(int code) {
            this.code = code;
        }
    }

    /**
     * Identity is pendingId alone: equals and hashCode ignore subclass fields and assume pendingId
     * is non-null.
     */
    public abstract static class ResponseBase {
        final String pendingId;

        protected ResponseBase(String pendingId) {
            this.pendingId = pendingId;
        }

        protected ResponseBase(Parcel in) {
            this.pendingId = in.readString();
        }

        protected void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.pendingId);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ResponseBase))
                return false;

            ResponseBase other = (ResponseBase)obj;
            return pendingId.equals(other.pendingId);
        }

        @Override
        public int hashCode() {
            return pendingId.hashCode();
        }

        private static long idCounter = 0;

        /**
         * The counter is static and shared by every command, so numbers are unique per process
         * rather than per command: "abc" gives "abc#1", and a later call with "xyz" gives "xyz#2".
         * Being synchronized, concurrent callers never get the same number.
         */
        public static synchronized String nextId(String commandPendingId) {
            return commandPendingId + "#" + (++idCounter);
        }

        protected static CommandArgs parseParams(JSONObject params, String pendingId) {
            return new CommandArgs(params, null, pendingId);
        }
    }

    final String pendingId;

    Messenger messenger;
    boolean completed;
    final JSONObject config;
    final HashMap<String, Object> eventData;

    protected Messenger getMessenger() {
        return this.messenger;
    }

    /**
     * optJSONObject yields null when "config" is absent. eventData is kept only when non-empty, so
     * it is either null or has entries. messenger stays null here and must be assigned before any
     * completion call sends.
     */
    protected BridgeCommand(CommandArgs args) {
        JSONObject params = args.data;
        this.pendingId = args.pendingId;
        this.config = params.optJSONObject("config");

        HashMap<String, Object> data = JsonUtils.toMap(params.optJSONObject("event_data"));
        if (data == null || data.isEmpty()) {
            this.eventData = null;
        }
        else {
            this.eventData = data;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one method must be
     * mirrored in the other.
     */
    protected BridgeCommand(Parcel in) {
        this.pendingId = in.readString();
        this.messenger = in.readParcelable(this.getClass().getClassLoader());
        completed = in.readByte() != 0;
        this.config = JsonUtils.parseJson(in.readString());
        eventData = in.readHashMap(this.getClass().getClassLoader());
    }

    protected void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pendingId);
        dest.writeParcelable(messenger, 0);
        dest.writeByte((byte)(completed ? 1 : 0));
        dest.writeString(JsonUtils.toJsonString(config));
        dest.writeMap(this.eventData);
    }

    @SuppressWarnings("unchecked")
    protected final T findResponse(Collection<T> responses, String pendingId) {
        if (responses == null || pendingId == null)
            return null;

        for (Command.Response response : responses) {
            if (response == null)
                continue;

            if (((ResponseBase)response).pendingId.equals(pendingId))
                return (T)response;
        }

        return null;
    }

    protected abstract T parseResponse(String responsePendingId);

    private Message buildMessage(T response, CompletionReason reason, String message) {
        // Replies use MSG_SEND_COMPLETION; sendUnprocessed changes this to MSG_DISMISS and adds
        // event_name.
        Bundle data = new Bundle(2);

        if (response != null)
            data.putString("responsePendingId", ((ResponseBase)response).pendingId);
        data.putString("pendingId", pendingId);

        if (reason != null)
            data.putInt("reason", reason.code);
        if (message != null)
            data.putString("message", message);

        Message reply = Message.obtain();
        reply.what = CommandScheduler.MSG_SEND_COMPLETION;
        reply.setData(data);

        return reply;
    }

    /**
     * Hook used by complete and finish; sendUnprocessed calls buildMessage directly, so an
     * override does not affect it.
     */
    protected Message createMessage(T response, CompletionReason reason, String message) {
        return buildMessage(response, reason, message);
    }

    /**
     * RemoteException is rethrown unchecked after completed is already true, so a failed send
     * cannot be retried.
     */
    private void sendMessage(T response, CompletionReason reason, String message) {
        Message reply = createMessage(response, reason, message);

        try {
            getMessenger().send(reply);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same single-completion rule as complete, but the message always carries no response.
     */
    final synchronized void sendUnprocessed(CompletionReason reason, String message) {
        if (completed)
            throw new IllegalStateException("Command has already been flagged as complete");
        completed = true;

        Message reply = buildMessage(null, reason, message);
        reply.getData().putString("event_name", "unprocessed");
        reply.what = CommandScheduler.MSG_DISMISS;

        try {
            getMessenger().send(reply);
        }
        catch(RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-null response is reported as Click and null as Requested, with no message text.
     */
    protected synchronized void complete(T response) {
        if (completed)
            throw new IllegalStateException("Command has already been flagged as complete");

        completed = true;

        CompletionReason reason;
        if (response != null) {
            reason = CompletionReason.Click;
        }
        else {
            reason = CompletionReason.Requested;
        }

        sendMessage(response, reason, null);
    }

    /**
     * Lets the caller pick any reason and message; it applies the same one-time completed check as
     * complete.
     */
    void finish(T response, CompletionReason reason, String message) {
        if (completed)
            throw new IllegalStateException("Command has already been flagged as complete");

        completed = true;
        sendMessage(response, reason, message);
    }

    protected synchronized boolean isComplete() {
        return this.completed;
    }

    /**
     * Kept consistent with equals, so commands with the same pendingId collide in hash
     * collections.
     */
    @Override
    public int hashCode() {
        return pendingId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BridgeCommand))
            return false;

        String otherId = ((BridgeCommand)o).pendingId;
        return pendingId.equals(otherId);
    }
}
