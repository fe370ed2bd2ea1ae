/*
 * A command that carries one "url" argument and offers no responses. parseResponse returns null
 * for every id, and complete() finishes the command with a null response. The url is written to
 * the parcel after the Command fields and read back in the same order.
 */
package com.garrorel.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrorel.android.internal.CommandArgs;

import org.json.JSONException;

public final class WebCommand extends Command<Command.Response> implements Parcelable {

	@Override
	protected Response parseResponse(String responsePendingId) {
		return null;
	}

	public final String url;

	WebCommand(CommandArgs params, Command<?> parent) throws JSONException {
		super(params, parent);
		// getString throws JSONException when "url" is missing, so the command cannot be built
		// without it.
		this.url = params.data.getString("url");
	}

	public void complete() {
		complete(null);
	}

	private WebCommand(Parcel parcel) {
		super(parcel);
		this.url = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(url);
	}

	public static final Parcelable.Creator<WebCommand> CREATOR = new Parcelable.Creator<WebCommand>() {

		@Override
		public WebCommand createFromParcel(Parcel in) {
			return new WebCommand(in);
		}

		@Override
		public WebCommand[] newArray(int size) {
			return new WebCommand[size];
		}
	};

}
