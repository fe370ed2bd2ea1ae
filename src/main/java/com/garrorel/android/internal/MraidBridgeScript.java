package com.garrorel.android.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The mraid.js served to creatives, read from the resource file beside this class. It speaks the
 * ap-jsbridge://mraid/ calls that MraidController handles.
 */
final class MraidBridgeScript {

    static String getScriptText() {
        // Each call reads and decodes the resource again; nothing is cached.
        return new String(getScriptBytes(), Charset.forName("UTF-8"));
    }

    static byte[] getScriptBytes() {
        // The name is relative to this class's package, so mraid.js must be packaged beside it.
        try (InputStream in = MraidBridgeScript.class.getResourceAsStream("mraid.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AdHttpClient.copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("mraid.js cannot be read", e);
        }
    }
}
