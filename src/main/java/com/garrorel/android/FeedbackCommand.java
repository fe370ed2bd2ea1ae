package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandArgs;

import org.json.JSONException;

/**
 * This class represents the Feedback command. It carries no response data.
 */
public final class FeedbackCommand extends Command<Command.Response> implements Parcelable {

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    /**
     * Marks this command as completed.
     *
     * <p>For <code>FeedbackCommand</code>, the method is equivalent to calling
     * {@link #complete(Command.Response)} with null.</p>
     *
     * @see #complete(Command.Response)
     */
    public void complete() {
        complete(null);
    }

    /** {@inheritDoc} */
    @Override
    protected Response parseResponse(String responseData) {
        // Feedback commands carry no response data, so any response text is ignored.
        return null;
    }

    FeedbackCommand(CommandArgs args, Command<?> parentCommand) throws JSONException {
        super(args, parentCommand);
    }

    private FeedbackCommand(Parcel in) {
        super(in);
    }

    /**
     * Rebuilt instances have no parent command, because Command never writes the parent.
     */
    public static final Parcelable.Creator<FeedbackCommand> CREATOR = new Parcelable.Creator<FeedbackCommand>() {

        @Override
        public FeedbackCommand createFromParcel(Parcel in) {
            return new FeedbackCommand(in);
        }

        @Override
        public FeedbackCommand[] newArray(int size) {
            return new FeedbackCommand[size];
        }

    };
}
