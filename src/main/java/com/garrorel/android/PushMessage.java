/*
 * Reads a push intent's "_ap" extra as JSON and exposes its fields. The public constructor throws
 * IllegalArgumentException when that extra is absent, and the package constructor takes JSON that
 * was already parsed. Missing strings stay null, priority defaults to 0, and data is null unless
 * "data" is a JSON object.
 */
package com.garrorel.android;

import android.content.Intent;

import com.garrorel.android.internal.JsonUtils;
import com.garrorel.android.internal.ServerItem;

import org.json.JSONObject;

public class PushMessage extends ServerItem {

	private static final String KEY_AP = "_ap";

	public final Intent intent;

	public final String from;
	public final String id;

	public final CharSequence contentTitle;
	public final CharSequence contentText;
	public final int priority;
	public final String uri;
	public final String sound;
	public final JSONObject data;

	private static JSONObject extractPushData(Intent intent) {
		String apData = intent.getStringExtra(KEY_AP);
		if (apData == null) {
			throw new IllegalArgumentException("Invalid GarroRel push intent");
		}
		return JsonUtils.parseJson(apData);
	}

	public PushMessage(Intent intent) {
		this(intent, extractPushData(intent));
	}

	PushMessage(Intent intent, JSONObject apData) {
		super(apData);
		this.intent = intent;

		from = intent.getStringExtra("from");
		id = JsonUtils.getString(apData, "id");

		contentTitle = JsonUtils.getString(apData, "title");
		contentText = JsonUtils.getString(apData, "text");
		sound = JsonUtils.getString(apData, "sound");
		uri = JsonUtils.getString(apData, "uri");
		priority = apData.optInt("priority", 0);
		data = apData.optJSONObject("data");
	}
}
