package com.garrorel.android.internal;

import java.util.Set;

import org.json.JSONObject;

/**
 * A simple struct used to pass parameters to the {@link Command#valueOf(Context, CommandArgs)}
 * method.
 */
public final class CommandArgs {
    /**
     * The command's JSON. The constructor asserts that it is not null.
     */
    public final JSONObject data;
    public final Set<String> tags;
    public final String pendingId;

    /**
     * Tags may be null, as they are for the rating command.
     */
    CommandArgs(JSONObject data, Set<String> tags, String pendingId) {
        assert data != null;
        assert pendingId != null;

        this.data = data;
        this.tags = tags;
        this.pendingId = pendingId;
    }
}
