/*
 * Builds the request parameters for an interstitial from an optional command. The caller's
 * parameters are merged with string values from the command config's "params" object, and the
 * config's "data" object is kept in the data field for later use.
 */
package com.garrorel.android.internal;

import com.garrorel.android.InterstitialCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class InterstitialAdRequest extends RequestParams {
    /*package*/ final JSONObject data;

    /**
     * Without a command, the caller's map is returned as is and may be null. Otherwise a new map
     * copies it, and config params override keys of the same name; for example, caller {zone: a}
     * plus config {zone: b} gives {zone: b}.
     */
    private static Map<String, String> mergeParams(InterstitialCommand cmd, Map<String, String> params) throws JSONException {
        if (cmd == null) return params;
        Map<String, String> ret = new HashMap<String, String>();
        if (params != null) {
            ret.putAll(params);
        }
        // The cast requires every command passed here to be a BridgeCommand; any other
        // implementation throws ClassCastException.
        final JSONObject config = ((BridgeCommand)cmd).config;
        final JSONObject paramsObj = config != null ? config.optJSONObject("params") : null;
        if (paramsObj != null) {
            final Iterator<String> keys = paramsObj.keys();
            while (keys.hasNext()) {
                final String name = keys.next();
                ret.put(name, paramsObj.getString(name));
            }
        }
        return ret;
    }

    public InterstitialAdRequest(InterstitialCommand cmd, Map<String, String> params) throws JSONException {
        super(mergeParams(cmd, params));
        // data is null when there is no command, no config, or no "data" object in the config.
        if (cmd != null) {
            final JSONObject config = ((BridgeCommand)cmd).config;
            if (config != null) {
                data = config.optJSONObject("data");
            } else {
                data = null;
            }
        } else {
            data = null;
        }
    }
}
