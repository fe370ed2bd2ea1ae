package com.garrorel.android.internal;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerItem {
	protected final String syncId;
	protected final Long fbDate;
	protected final Integer mrStart;
	protected final Integer mrLength;

	/**
	 * Malformed fields are left null rather than failing the whole item.
	 */
	protected ServerItem(JSONObject json) {
		syncId = JsonUtils.getString(json, "sync_id");
		Long fbDate = null;
		if (json.has("fb_date")) {
			try {
				fbDate = json.getLong("fb_date");
			} catch (JSONException e) { }
		}
		this.fbDate = fbDate;
		Integer mrStart = null;
		Integer mrLength = null;
		try {
			String mr = JsonUtils.getString(json, "mr");
			if (mr != null) {
				// Splits on any non-digit, e.g. "3.12" gives start 3 and length 12; "3" gives only
				// start 3; an empty first part makes both stay null.
				String[] parts = mr.split("[^0-9]");
				if (parts.length > 0) mrStart = Integer.valueOf(parts[0]);
				if (parts.length > 1) mrLength = Integer.valueOf(parts[1]);
			}
		} catch (Exception e) { }
		this.mrStart = mrStart;
		this.mrLength = mrLength;
	}
}
