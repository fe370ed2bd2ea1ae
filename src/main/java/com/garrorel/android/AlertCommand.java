package com.garrorel.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.garrorel.android.internal.BridgeCommand;
import com.garrorel.android.internal.CommandArgs;
import com.garrorel.android.internal.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command object containing information about a native
 * alert dialog to display to a user. A dialog contains a title, a message and one or more buttons.
 * <p>
 * The button the user chose is indicated through the response passed back for this command.
 *
 * @see Command
 */
public final class AlertCommand extends Command implements Parcelable {
    /**
     * Defines the expected use of the alert dialog.
     */
    public enum AlertType {
        /**
         * Unknown/Miscellaneous dialog
         */
        UNKNOWN,
        /**
         * A store rating prompt.
         */
        RATING,
        /**
         * A simple message dialog.
         */
        MESSAGE,
        /**
         * A dialog that can lead into a feedback form or a rating prompt.
         */
        FEEDBACK_OR_RATING_INTRO;
    }

    /**
     * Represents a button in an alert dialog.
     */
    public static class Button extends Command.Response implements Parcelable {
        /**
         * Dialog button type
         */
        public enum Type {
            /**
             * Used for every button of a non-RATING alert and for RATING buttons whose id is not
             * yes, no or later.
             */
            OTHER,
            /**
             * Indicates that the user selected 'Yes' in a {@link AlertType#RATING} dialog
             */
            RATING_YES,
            /**
             * Indicates that the user selected 'No' in a {@link AlertType#RATING} dialog
             */
            RATING_NO,
            /**
             * Indicates that the user selected 'Later' in a {@link AlertType#RATING} dialog
             */
            RATING_REMINDME
        }

        /**
         * The text to display on the button
         */
        public CharSequence text;
        /**
         * Whether this is a cancel button.
         */
        public final boolean cancel;

        public final Type type;

        /**
         * The parent's alertType must already be assigned, because the RATING check below reads
         * it; AlertCommand sets it before it builds any buttons.
         */
        private Button(Context context, JSONObject responseData, AlertCommand parentCommand,
                       CommandArgs parameters, String textStyle) throws JSONException {
            super(context, responseData, parentCommand, parameters);
            // A missing "cancel" key means not a cancel button; a missing "title" makes getString
            // throw JSONException.
            this.cancel = responseData.optBoolean("cancel", false);
            this.text = applyTextStyle(textStyle, responseData.getString("title"));
            if (parentCommand.alertType == AlertType.RATING) {
                switch (this.responseId) {
                    case "yes" :
                        this.type = Type.RATING_YES;
                        break;
                    case "no" :
                        this.type = Type.RATING_NO;
                        break;
                    case "later" :
                        this.type = Type.RATING_REMINDME;
                        break;
                    default:
                        this.type = Type.OTHER;
                }
            } else {
                this.type = Type.OTHER;
            }
        }

        @Override
        public String toString() {
            return this.text.toString();
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: superclass data, type name,
         * cancel byte, then text. Changing either side alone corrupts the parcel.
         */
        private Button(Parcel in) {
            super(in);
            this.type = Type.valueOf(in.readString());
            this.cancel = in.readByte() == 1;
            this.text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        }

        @Override
        public boolean equals(Object o) {
            // Equality comes from Response, so a Button and a plain Response with the same data
            // never compare equal.
            return o instanceof Button && super.equals(o);
        }

        public static final Parcelable.Creator<Button> CREATOR
                = new Parcelable.Creator<Button>() {
            @Override
            public Button createFromParcel(Parcel in) {
                return new Button(in);
            }

            @Override
            public Button[] newArray(int size) {
                return new Button[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.type.name());
            dest.writeByte((byte) (this.cancel ? 1 : 0));
            TextUtils.writeToParcel(this.text, dest, flags);
        }
    }

    /**
     * The type of alert to show, determines how the command is used
     */
    public final AlertType alertType;
    /**
     * The language this command was written in
     */
    public String language;
    /**
     * The title of the displayed alert dialog
     */
    public CharSequence title;
    /**
     * The message in the displayed alert dialog
     */
    public CharSequence message;
    /**
     * An unmodifiable list of responses for this alert dialog.
     * See {@link Button}.
     */
    public final List<Button> buttons;

    /**
     * Throws JSONException when "buttons" is missing or an entry lacks a title. An
     * IllegalArgumentException from a RATING alert's buttons is rethrown as the store-URL message.
     */
    AlertCommand(Context context, CommandArgs params, Command<?> parentCommand) throws JSONException {
        super(params, parentCommand);

        JSONObject data = params.data;
        AlertType parsedType = AlertType.UNKNOWN;
        try {
            String alertType = JsonUtils.getString(data, "alert_type");
            // "LIKE" is accepted as another name for FEEDBACK_OR_RATING_INTRO.
            if ("LIKE".equals(alertType)) {
                alertType = AlertType.FEEDBACK_OR_RATING_INTRO.name();
            }
            // valueOf throws for null or unknown names, so the catch below leaves the type as
            // UNKNOWN.
            parsedType = AlertType.valueOf(alertType);
        } catch (Exception e) {
            // missing or unrecognized type, keep UNKNOWN
        }
        // Must be assigned before any Button is built, because the Button constructor reads
        // parentCommand.alertType.
        this.alertType = parsedType;
        String textStyle = JsonUtils.getString(data, "text_style");
        this.language = JsonUtils.getString(data, "lang");
        this.title = applyTextStyle(textStyle, JsonUtils.getString(data, "title"));
        this.message = applyTextStyle(textStyle, JsonUtils.getString(data, "message"));
        List<Button> buttons = new ArrayList<>();
        JSONArray buttonData = data.getJSONArray("buttons");
        try {
            // An empty array gives an alert with no buttons; nothing here requires at least one.
            for (int i = 0; i < buttonData.length(); i++) {
                JSONObject buttonEntry = buttonData.getJSONObject(i);
                buttons.add(new Button(context, buttonEntry, this, params, textStyle));
            }
        } catch (IllegalArgumentException e) {
            if (parsedType == AlertType.RATING) {
                throw new IllegalArgumentException("Can't show rating prompt, unable to find a usable store URL");
            } else {
                throw e;
            }
        }
        this.buttons = Collections.unmodifiableList(buttons);
    }

    /**
     * Must mirror writeToParcel: superclass data, type name, language, title, message, then
     * buttons.
     */
    private AlertCommand(Parcel in) {
        super(in);
        this.alertType = AlertType.valueOf(in.readString());
        this.language = in.readString();
        this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.message = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.buttons = Collections.unmodifiableList(in.createTypedArrayList(Button.CREATOR));
    }


    /**
     * Only "HTML", in any letter case, turns on HTML parsing; a null or any other style keeps the
     * text as plain. Null text stays null.
     */
    private static CharSequence applyTextStyle(String textStyle, String text) {
        if (text == null) {
            return null;
        }
        if ("HTML".equalsIgnoreCase(textStyle)) {
            return Html.fromHtml(text);
        } else {
            return text;
        }
    }

    public static final Parcelable.Creator<AlertCommand> CREATOR
            = new Parcelable.Creator<AlertCommand>() {
        @Override
        public AlertCommand createFromParcel(Parcel in) {
            return new AlertCommand(in);
        }

        @Override
        public AlertCommand[] newArray(int size) {
            return new AlertCommand[size];
        }
    };

    protected Button findButton(String responsePendingId) {
        return (Button) findResponse(this.buttons, responsePendingId);
    }

    protected Message createButtonMessage(Button button, BridgeCommand.CompletionReason reason, String message) {
        // Rejects a button from another command: it answers with an Error completion tagged
        // "wrong_response" in place of the button.
        if (button != null && !this.buttons.contains(button)) {
            Log.e("GarroRel", "Provided button does not belong to this command");
            return super.createMessage(null, BridgeCommand.CompletionReason.Error, "wrong_response");
        }
        Message msg = super.createMessage(button, reason, message);
        // A null button, such as a dismissal, gets no click event tags.
        if (button != null) {
            Bundle data = msg.getData();
            data.putString("event_name", "alert");
            data.putString("action", "click");
        }
        return msg;
    }

    @Override
    protected Message createMessage(Response response, BridgeCommand.CompletionReason reason, String message) {
        // This cast relies on every response of an AlertCommand being a Button.
        return createButtonMessage((Button) response, reason, message);
    }

    @Override
    protected Response parseResponse(String responsePendingId) {
        return findButton(responsePendingId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.alertType.name());
        dest.writeString(this.language);
        TextUtils.writeToParcel(this.title, dest, flags);
        TextUtils.writeToParcel(this.message, dest, flags);
        dest.writeTypedList(this.buttons);
    }
}
