package com.garrorel.android.internal;

import android.webkit.WebView;

/**
 * A handler for commands coming from a web view. {@link #requiresUserGesture(String)}
 * reports whether the named command needs a user gesture, and
 * {@link #handle(String, Object, WebView)} services it.
 */
interface BridgeHandler {

    /**
     * A plain Object sentinel, so it equals only itself and carries no data.
     */
    Object EMPTY_RESULT = new Object();

    /** Returns whether the named command may run only after a user gesture. */
    boolean requiresUserGesture(String commandName);

    /** Services the command identified by {@code token} carrying {@code body}. */
    Object handle(String token, Object body, WebView source);

}
