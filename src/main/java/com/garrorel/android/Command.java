package com.garrorel.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.BridgeCommand;
import com.garrorel.android.internal.CommandArgs;
import com.garrorel.android.internal.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command<T extends Command.Response> extends BridgeCommand<T> {

    /**
     * This enum defines the different command types.
     */
    public static enum Type {
        /**
         * This is a web-view command, which will present a web page that was
         * specified with the command.
         */
        WEB,

        /**
         * This is a system alert (dialog) command, which will present the user
         * with a native Android dialog.
         */
        ALERT,

        /**
         * This is a pure payload command, which has no other native
         * (on-device) handling.
         */
        PAYLOAD,

        /**
         * This is an interstitial command, which will present the user with a
         * full screen ad.
         */
        INTERSTITIAL,

        /**
         * This is a feedback command, which will present the user with a screen
         * that allows them to rate and give feedback on your app.
         */
        FEEDBACK,
    }

    /**
     * This class is the base class for every response to a {@link Command} instance.
     */
    public abstract static class Response extends BridgeCommand.ResponseBase implements Parcelable {

        /**
         * This property specifies the identifier of the response.
         */
        public final String responseId;

        /**
         * This property specifies the URL to open for this response, taken
         * from "open_url" or the first usable "alt_open_url" entry. It is
         * <code>null</code> if no URL was specified.
         */
        public final String url;

        /**
         * This property specifies the command that follows this response, or
         * <code>null</code> if there is none.
         */
        public final Command<?> command;

        /**
         * The response id is combined with the parent's pending id, as "pendingId-responseId", to
         * build the pending id for a nested command.
         */
        Response(Context context, JSONObject data, Command<?> parentCommand, CommandArgs args) throws JSONException {
            super(BridgeCommand.ResponseBase.nextId(args.pendingId));

            responseId = JsonUtils.getString(data, "id");
            url = resolveUrl(context, data);

            JSONObject rawCommand = data.optJSONObject("command");
            if (rawCommand != null) {
                // The nested command is built with parentCommand, so its getMessenger falls back
                // to the parent's messenger.
                this.command = Command.createCommand(context, parseParams(rawCommand, args.pendingId + "-" + responseId), parentCommand);
            } else {
                this.command = null;
            }
        }

        Response(Parcel in) {
            super(in);
            responseId = in.readString();
            url = in.readString();
            // Must read fields in the same order that writeToParcel writes them.
            command = in.readParcelable(getClass().getClassLoader());
        }

        @Override
        public int hashCode() {
            // Responses with equal ids are equal, and their hashes match. Without an id,
            // comparison falls back to the superclass.
            return responseId == null ? super.hashCode() : responseId.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Response)) {
                return false;
            }

            Response other = (Response) o;
            if (responseId == null && other.responseId == null) {
                return super.equals(o);
            } else {
                return responseId != null && responseId.equals(other.responseId);
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(responseId);
            out.writeString(url);
            // Assumes each concrete command also implements Parcelable. If one does not, this cast
            // throws ClassCastException.
            out.writeParcelable((Parcelable) command, 0);
        }

        static String resolveUrl(Context context, JSONObject data) {
            return Command.resolveOpenUrl(context, data);
        }
    }

    /**
     * This property is the type of command that was received.
     */
    public final Type type;

    /**
     * This property is the parent command that initiated this one. If this
     * property is <code>null</code> then this command was not initiated by
     * another command.
     */
    public final Command<?> parentCommand;

    /**
     * This property specifies the identifier of the command.
     */
    public final String commandId;

    /**
     * This property specifies if this command was received as a test.
     */
    public final boolean test;

    /**
     * This property specifies the set of tags which were defined for a command.
     */
    public final Set<String> tags;

    /**
     * This property specifies the first tag requested by the client that is
     * also defined for this command.
     */
    public final String requestedTag;

    /**
     * This property specifies the set of key-value data pairs specified for the
     * entire command.
     * <p>
     * Each piece of data is a key-value pair. The key is always a String, and
     * the value can be of any supported JSON data type (see
     * {@linkplain JSONObject} for more details). This property will
     * contain <code>null</code> if no data has been set.
     */
    public final JSONObject data;

    /**
     * A nested command sends through its top-level parent's messenger when the parent has one.
     */
    @Override
    protected final Messenger getMessenger() {
        // First try parent command
        Messenger parentMessenger = parentCommand != null ? parentCommand.getMessenger() : null;
        if (parentMessenger == null) {
            // Next try the client
            return super.getMessenger();
        } else {
            return parentMessenger;
        }
    }

    @Override
    public void complete(T response) {
        super.complete(response);
    }

    @Override
    public boolean isComplete() {
        return super.isComplete();
    }

    Command(CommandArgs args, Command<?> parentCommand) throws JSONException {
        super(args);
        JSONObject data = args.data;

        this.parentCommand = parentCommand;
        this.commandId = JsonUtils.getString(data, "id");
        // Throws JSONException if "type" is missing, and IllegalArgumentException if it is not one
        // of the enum names, written in capitals.
        this.type = Type.valueOf(data.getString("type"));
        this.test = data.optBoolean("test", false);
        this.data = data.optJSONObject("data");

        // Extract available tags
        JSONArray rawTags = data.optJSONArray("tags");
        if (rawTags != null) {
            // A LinkedHashSet keeps the server's tag order and drops duplicate tags.
            Set<String> tagsBuffer = new LinkedHashSet<String>();
            for (int index = 0; index < rawTags.length(); ++index) {
                String tag = rawTags.getString(index);
                tagsBuffer.add(tag);
            }
            this.tags = Collections.unmodifiableSet(tagsBuffer);

            String requestedTag = null;
            if (args.tags != null && !args.tags.isEmpty()) {
                // Tags are checked in the client's requested order, so the first requested tag
                // that this command defines wins.
                for (String tag : args.tags) {
                    if (tags.contains(tag)) {
                        requestedTag = tag;
                        break;
                    }
                }
            }
            this.requestedTag = requestedTag;
        } else {
            this.tags = Collections.emptySet();
            this.requestedTag = null;
        }
    }

    Command(Parcel in) {
        super(in);
        this.type = Type.valueOf(in.readString());
        // Always reads null, matching writeToParcel, so a command rebuilt from a Parcel has no
        // parent.
        this.parentCommand = in.readParcelable(getClass().getClassLoader());
        this.commandId = in.readString();
        this.test = in.readByte() != 0;
        this.requestedTag = in.readString();
        this.data = JsonUtils.parseJson(in.readString());

        ArrayList<String> rawTags = in.createStringArrayList();
        if (rawTags != null) {
            this.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(rawTags));
        } else {
            this.tags = Collections.emptySet();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(type.name());
        // The parent command is not written
        out.writeParcelable(null, 0);
        out.writeString(commandId);
        out.writeByte((byte) (test ? 1 : 0));
        out.writeString(requestedTag);
        out.writeString(JsonUtils.toJsonString(data));
        out.writeStringList(new ArrayList<String>(tags));
    }

    private static boolean isUsableUri(PackageManager packageManager, String uri) {
        if (uri == null) {
            return false;
        } else {
            try {
                Intent parsed = Intent.parseUri(uri, 0);
                // An entry counts as usable only if some installed activity can handle it. Parse
                // errors count as unusable.
                return parsed.resolveActivity(packageManager) != null;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    private static String resolveOpenUrl(Context context, JSONObject data) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        String url = JsonUtils.getString(data, "open_url");
        if (isUsableUri(packageManager, url)) {
            return url;
        }

        JSONArray altUrls = data.optJSONArray("alt_open_url");
        if (altUrls != null && altUrls.length() != 0) {
            int size = altUrls.length();
            for (int index = 0; index < size; ++index) {
                url = JsonUtils.getStringAt(altUrls, index);
                if (url != null && isUsableUri(packageManager, url)) {
                    return url;
                }
            }
            // Alternatives were given but none can be opened, so building the response fails
            // rather than returning no URL.
            throw new IllegalArgumentException("Could not find a usable URL");
        }

        // An "open_url" that cannot be opened, with no alternatives, is an error. Only a missing
        // URL returns null.
        if (url != null) {
            throw new IllegalArgumentException("Could not find a usable URL");
        } else {
            return null;
        }
    }

    /**
     * Creates a command from the given parameters.
     *
     * @param context the context used to resolve URLs
     * @param args parameters for the command
     * @return the new command
     * @throws JSONException if the parameters are missing needed data
     */
    public static Command<?> valueOf(Context context, CommandArgs args) throws JSONException {
        return createCommand(context, args, null);
    }

    private static Command<?> createCommand(Context context, CommandArgs args, Command<?> parentCommand) throws JSONException {
        Type type = Type.valueOf(args.data.getString("type"));
        switch (type) {
            case WEB:
                return new WebCommand(args, parentCommand);
            case ALERT:
                return new AlertCommand(context, args, parentCommand);
            case PAYLOAD:
                return new PayloadCommand(args, parentCommand);
            case INTERSTITIAL:
                return new InterstitialCommand(context, args, parentCommand);
            case FEEDBACK:
                return new FeedbackCommand(args, parentCommand);
            default:
                throw new IllegalArgumentException();
        }
    }
}
