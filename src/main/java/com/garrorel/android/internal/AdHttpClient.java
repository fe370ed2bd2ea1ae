package com.garrorel.android.internal;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Centralizes the network requests used by the SDK: builds GET, form POST and
 * file PUT requests, attaches SDK headers, retries on EOF, and returns the
 * response status and body.
 */
final class AdHttpClient {

    /**
     * The result of a completed HTTP transaction. {@code body} holds the decoded
     * response payload; {@code contentType} retains the raw header string.
     */
    static class AdHttpResponse {
        int statusCode;
        String statusMessage;
        String contentType;
        String body;
    }

    /** Compares two possibly-null references for equality. */
    private static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && b != null && a.equals(b));
    }

    /**
     * Normalizes the scheme and host of a URI to lower case, leaving any other
     * components untouched.
     */
    static Uri normalizeUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null) scheme = scheme.toLowerCase(java.util.Locale.ROOT);
        String host = uri.getHost();
        if (host != null) host = host.toLowerCase(java.util.Locale.ROOT);

        // Returns the original instance when lower-casing changed nothing, so the common
        // already-normalized case skips a rebuild.
        if (equal(scheme, uri.getScheme()) && equal(host, uri.getHost())) {
            return uri;
        } else {
            Uri.Builder builder = uri.buildUpon();
            if (scheme != null) builder.scheme(scheme);
            if (host != null) {
                String authority = uri.getUserInfo();
                // Empty user info is treated like none, so no stray "@" is prepended.
                if (authority == null || authority.length() <= 0) {
                    authority = "";
                } else {
                    authority += "@";
                }
                authority += host;
                int port = uri.getPort();
                // getPort returns -1 when the URI names no port, and then no ":" suffix is added.
                if (port != -1) {
                    authority += ":" + port;
                }
                builder.authority(authority);
            }
            return builder.build();
        }
    }

    /** Copies all available bytes from {@code in} to {@code out}. */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        // read returns -1 only at end of stream; a zero-byte read just writes nothing and loops.
        for (int n; -1 != (n = in.read(buf)); ) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Reads an entire stream as text using the given charset.
     */
    private static String readText(InputStream in, String charset) throws IOException {
        Reader r = new InputStreamReader(in, charset);
        StringWriter buf = new StringWriter();
        char[] cbuf = new char[4 * 1024];
        for (int n; -1 != (n = r.read(cbuf)); ) {
            buf.write(cbuf, 0, n);
        }
        return buf.toString();
    }

    /**
     * Resolves the response charset from a Content-Type such as
     * {@code "application/json; charset=utf-8"}; defaults to UTF-8.
     */
    private static String parseCharset(String contentType) {
        String encoding = null;
        if (contentType != null) {
            // Every field is checked and the last charset wins; the prefix test ignores case but
            // the value keeps it, e.g. "text/html; Charset=ISO-8859-1" yields "ISO-8859-1".
            String[] fields = contentType.split(";");
            for (String field : fields) {
                field = field.trim();
                if (field.toLowerCase(java.util.Locale.ROOT).startsWith("charset=")) {
                    encoding = field.substring("charset=".length());
                }
            }
        }
        // A missing header and an empty "charset=" value both fall back to UTF-8.
        if (encoding == null || encoding.length() == 0) encoding = "UTF-8";
        return encoding;
    }

    /**
     * Applies the standard headers, optionally the SDK identification headers,
     * the locale header and any caller-supplied headers to the connection.
     */
    private static void applyHeaders(Context context, HttpURLConnection con, boolean includeIdHeaders, Map<String, String> headers) {
        // Redirects are not followed, so a 3xx status is returned to the caller as the response.
        con.setInstanceFollowRedirects(false);
        con.setUseCaches(false);
        con.setRequestProperty("User-Agent", GarroRelCore.getUserAgent(context));
        // The identification headers are optional only for GET; putFile and doPost always pass
        // true.
        if (includeIdHeaders) {
            con.setRequestProperty("X-GarroRel-LibraryVersion", GarroRelCore.VERSION);
            con.setRequestProperty("X-GarroRel-AppKey", GarroRelCore.getApiKey(context));
            con.setRequestProperty("X-GarroRel-DeviceID", GarroRelCore.getDeviceId(context));
            con.setRequestProperty("X-GarroRel-InstanceID", GarroRelCore.getInstanceId(context));
        }

        String locale = GarroRelCore.getLocale(context);
        if (locale != null) {
            con.setRequestProperty("Accept-Language", locale);
        }
        // Caller headers are applied last and override any same-named header set earlier,
        // including a Content-Type set by putFile.
        if (headers != null) {
            for (Map.Entry<String,String> h : headers.entrySet()) {
                con.setRequestProperty(h.getKey(), h.getValue());
            }
        }
    }

    /**
     * Reads the status, content type, and body of a completed connection. A
     * failure to open the input stream falls back to the error stream.
     */
    private static AdHttpResponse readResponse(HttpURLConnection con) throws IOException {
        AdHttpResponse ret = new AdHttpResponse();
        // Asking for the status sends the request; for error statuses getInputStream throws and
        // the body comes from the error stream instead.
        ret.statusCode = con.getResponseCode();
        ret.statusMessage = con.getResponseMessage();
        InputStream in = null;
        try {
            try {
                in = con.getInputStream();
            } catch (IOException e) {
                in = con.getErrorStream();
            }
            ret.contentType = con.getContentType();
            // An error answer without a body has no error stream.
            ret.body = in == null ? null : readText(in, parseCharset(ret.contentType));
        } finally {
            try {
                // Close failures are swallowed so they cannot replace the response or an exception
                // already in flight.
                if (in != null) in.close();
            } catch (Throwable t) {}
        }
        return ret;
    }

    /**
     * Performs a GET request, retrying up to three times when the response is
     * cut off before the end of the stream.
     */
    static AdHttpResponse doGet(Context context, URL url, boolean includeIdHeaders, Map<String, String> headers) throws IOException {
        EOFException ex = null;
        // Only EOFException is retried, each time on a new connection; other IOExceptions
        // propagate at once, and after three EOFs the last one is rethrown.
        for (int i = 0; i < 3; i++) {
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            try {
                applyHeaders(context, con, includeIdHeaders, headers);
                return readResponse(con);
            } catch (EOFException e) {
                ex = e;
                // retry
            } finally {
                try {
                    // Runs on every path, including a successful return, which has already read
                    // the whole body.
                    con.disconnect();
                } catch (Exception ignore) {
                    // ignore errors in disconnect
                }
            }
        }
        throw ex;
    }

    /**
     * Uploads a file with an HTTP PUT, retrying up to three times on EOF. The
     * Content-Type header is only set when a content type is given.
     */
    static AdHttpResponse putFile(Context context, URL url, Map<String, String> headers, File file, String contentType) throws IOException {
        EOFException ex = null;
        for (int i = 0; i < 3; i++) {
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            try {
                // Output mode and method must be set before getOutputStream opens the connection.
                con.setDoOutput(true);
                con.setRequestMethod("PUT");
                if (contentType != null) {
                    con.setRequestProperty("Content-Type", contentType);
                }
                applyHeaders(context, con, true, headers);
                // The declared length is taken from the file and must match the bytes copied
                // below.
                con.setFixedLengthStreamingMode((int)file.length());
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    OutputStream out = con.getOutputStream();
                    copyStream(in, out);

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignore) {
                            // ignore errors in close the file handler
                        }
                    }
                }
                return readResponse(con);
            } catch (EOFException e) {
                ex = e;
                // retry
            } finally {
                try {
                    con.disconnect();
                } catch (Exception ignore) {
                    // ignore errors in disconnect
                }
            }
        }
        throw ex;
    }

    /**
     * Encodes a bundle as a URL-encoded form body, flattening collection-valued
     * entries into repeated parameters.
     */
    private static byte[] encodeForm(Map<String, Object> params) throws IOException {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            // Collection values become repeated keys, e.g. {"id": [1, 2]} gives "id=1&id=2"; null
            // items and null values are dropped.
            if (value instanceof Collection<?>) {
                Collection<?> values = (Collection<?>)value;
                for (Object item : values) {
                    if (item != null) {
                        builder.appendQueryParameter(entry.getKey(), item.toString());
                    }
                }
            } else if (value != null) {
                builder.appendQueryParameter(entry.getKey(), value.toString());
            }
        }
        // Uri.Builder percent-encodes keys and values, so the encoded query serves directly as the
        // form body. With no values there is no query, and the body is empty.
        String query = builder.build().getEncodedQuery();
        return query == null ? new byte[0] : query.getBytes("UTF-8");
    }

    /**
     * Performs a form-encoded POST, retrying up to three times on EOF.
     */
    static AdHttpResponse doPost(Context context, URL url, Map<String, String> headers, Map<String, Object> bundle) throws IOException {
        EOFException ex = null;
        for (int i = 0; i < 3; i++) {
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            try {
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                applyHeaders(context, con, true, headers);
                // The body is re-encoded on every attempt, since each retry uses a fresh
                // connection.
                byte[] data = encodeForm(bundle);
                OutputStream out = con.getOutputStream();
                out.write(data);
                return readResponse(con);
            } catch (EOFException e) {
                ex = e;
                // retry
            } finally {
                try {
                    con.disconnect();
                } catch (Exception ignore) {
                    // ignore errors in disconnect
                }
            }
        }
        throw ex;
    }

}
