/*
 * A command that has no selectable responses: parseResponse returns null for any id, and
 * complete() finishes it by passing a null response. It adds no fields, so parceling only
 * delegates to Command.
 */
package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandArgs;

import org.json.JSONException;

public final class PayloadCommand extends Command<Command.Response> implements Parcelable {

	@Override
	protected Command.Response parseResponse(String responsePendingId) {
		return null;
	}

	PayloadCommand(CommandArgs params, Command<?> parent) throws JSONException {
		super(params, parent);
	}

	/**
	 * Lets callers finish the command without building a response, since there is none to choose.
	 */
	public void complete() {
		complete(null);
	}

	private PayloadCommand(Parcel parcel) {
		super(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
	}

	public static final Parcelable.Creator<PayloadCommand> CREATOR = new Parcelable.Creator<PayloadCommand>() {

		@Override
		public PayloadCommand createFromParcel(Parcel in) {
			return new PayloadCommand(in);
		}

		@Override
		public PayloadCommand[] newArray(int size) {
			return new PayloadCommand[size];
		}
	};

}
