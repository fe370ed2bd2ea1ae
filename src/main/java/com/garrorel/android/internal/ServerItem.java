package com.garrorel.android.internal;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerItem {
	protected final String syncId;
	protected final Long fbDate;
	protected final Integer mrMajor;
	protected final Integer mrMinor;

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
		Integer mrMajor = null;
		Integer mrMinor = null;
		try {
			String mr = JsonUtils.getString(json, "mr");
			if (mr != null) {
				// Splits on any non-digit, e.g. "3.12" gives major 3 and minor 12; "3" gives only
				// major 3; an empty first part makes both stay null.
				String[] parts = mr.split("[^0-9]");
				if (parts.length > 0) mrMajor = Integer.valueOf(parts[0]);
				if (parts.length > 1) mrMinor = Integer.valueOf(parts[1]);
			}
		} catch (Exception e) { }
		this.mrMajor = mrMajor;
		this.mrMinor = mrMinor;
	}
}
