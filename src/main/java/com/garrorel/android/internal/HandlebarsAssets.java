/*
 * Reads the Handlebars script from the webjar on the classpath into a new byte array on each call,
 * copying it with AdHttpClient.copyStream. An IOException is rethrown as an IllegalStateException.
 */
package com.garrorel.android.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Handlebars 2.0.0 script (compiler and runtime), read from the org.webjars:handlebars jar.
 */
final class HandlebarsAssets {

    static byte[] getScriptBytes() {
        try (InputStream in = HandlebarsAssets.class.getClassLoader()
                .getResourceAsStream("META-INF/resources/webjars/handlebars/2.0.0/handlebars.min.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AdHttpClient.copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("handlebars.min.js cannot be read", e);
        }
    }
}
