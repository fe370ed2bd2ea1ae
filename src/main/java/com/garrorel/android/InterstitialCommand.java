/*
 * Builds an interstitial command from JSON arguments that hold an optional alert type, a language
 * and a "buttons" array. From that array it keeps at most two responses: one cancel button as the
 * close response and one other button as the click response. parseResponse maps a response id back
 * to one of these two. createMessage rejects any response that is not one of them, and tags the
 * message as an alert click when the click response is chosen. Both the command and its Response
 * can be sent in a Parcel, so writeToParcel and the parcel constructor must read and write fields
 * in the same order.
 */
package com.garrorel.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garrorel.android.internal.BridgeCommand;
import com.garrorel.android.internal.CommandArgs;
import com.garrorel.android.internal.JsonUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InterstitialCommand extends Command<InterstitialCommand.Response> implements Parcelable {

	public static class Response extends Command.Response implements Parcelable {

		private Response(Context context, JSONObject response, Command<?> parent, CommandArgs parentParams) throws JSONException {
			super(context, response, parent, parentParams);
		}

		private Response(Parcel parcel) {
			super(parcel);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Response && super.equals(o);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {

			@Override
			public Response createFromParcel(Parcel parcel) {
				return new Response(parcel);
			}

			@Override
			public Response[] newArray(int size) {
				return new Response[size];
			}

		};
	}

	public final AlertCommand.AlertType alertType;
	public final String language;
	public final Response clickResponse;
	public final Response closeResponse;

	InterstitialCommand(Context context, CommandArgs parameters, Command<?> parent) throws JSONException {
		super(parameters, parent);
		AlertCommand.AlertType alertType = null;
		// When "alert_type" is absent, alertType stays null, and createMessage then never adds the
		// alert click fields.
		if (JsonUtils.getString(parameters.data, "alert_type") != null) {
			try {
				// valueOf throws for any name that is not an enum constant, so an unrecognised
				// type such as "FOO" becomes UNKNOWN instead of failing construction.
				alertType = AlertCommand.AlertType.valueOf(JsonUtils.getString(parameters.data, "alert_type"));
			} catch (Exception ex) {
				alertType = AlertCommand.AlertType.UNKNOWN;
			}
		}
		this.alertType = alertType;
		this.language = JsonUtils.getString(parameters.data, "lang");

		Response click = null;
		Response close = null;
		// getJSONArray throws JSONException when "buttons" is missing, so the command cannot be
		// built without that array.
		JSONArray buttons = parameters.data.getJSONArray("buttons");
		for (int idx = 0; idx < buttons.length(); idx++) {
			JSONObject button = buttons.getJSONObject(idx);
			// Only the first cancel button becomes close. A later cancel button can still fill
			// click, so with [cancel, cancel], close is the first button and click is the second.
			if (button.optBoolean("cancel", false) && close == null) {
				close = new Response(context, button, this, parameters);
			} else if (click == null) {
				click = new Response(context, button, this, parameters);
			}
			// Stops as soon as both slots are filled. With [ok, cancel, other], the loop ends at
			// index 1 and "other" is never parsed.
			if (click != null && close != null) break;
		}
		// Either response can stay null, for example click when every button is a cancel button.
		this.clickResponse = click;
		this.closeResponse = close;
	}

	@Override
	protected Response parseResponse(String response) {
		return responseById(response);
	}

	protected Response responseById(String id) {
		// The list can hold null entries when one of the two buttons was not present.
		return super.findResponse(Arrays.asList(clickResponse, closeResponse), id);
	}

	@Override
	protected Message createMessage(Response response, BridgeCommand.CompletionReason reason, String info) {

		// Sanity checks
		if (response != null) {
			// Response.equals also requires the other object to be a Response, so responses from
			// other command types fail this check.
			if (!response.equals(clickResponse) && !response.equals(closeResponse)) {
				Log.e("GarroRel", "Provided response does not belong to this command");
				// Returns an Error message with info "wrong_response" instead of the caller's
				// reason.
				return super.createMessage(null, BridgeCommand.CompletionReason.Error, "wrong_response");
			}
		}
		Message msg = super.createMessage(response, reason, info);

		// Report an alert click when the click response is chosen
		if (alertType != null && response != null && response.equals(clickResponse)) {
			// Message.getData creates the Bundle if needed and returns the message's own Bundle,
			// so the putString calls below change msg itself.
			Bundle data = msg.getData();
			data.putString("event_name", "alert");
			data.putString("action", "click");
		}

		return msg;
	}

	private InterstitialCommand(Parcel parcel) {
		super(parcel);
		String type = parcel.readString();
		// Reads back the enum name written by writeToParcel, keeping a null type as null.
		this.alertType = type == null ? null : AlertCommand.AlertType.valueOf(type);
		this.language = parcel.readString();
		this.clickResponse = parcel.readParcelable(Response.class.getClassLoader());
		this.closeResponse = parcel.readParcelable(Response.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// The order must match the parcel constructor: Command fields, then alert type name,
		// language, click, close.
		out.writeString(alertType == null ? null : alertType.name());
		out.writeString(language);
		out.writeParcelable(clickResponse, 0);
		out.writeParcelable(closeResponse, 0);
	}

	public static final Parcelable.Creator<InterstitialCommand> CREATOR = new Parcelable.Creator<InterstitialCommand>() {

		@Override
		public InterstitialCommand createFromParcel(Parcel in) {
			return new InterstitialCommand(in);
		}

		@Override
		public InterstitialCommand[] newArray(int size) {
			return new InterstitialCommand[size];
		}
	};

}
