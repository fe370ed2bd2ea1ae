// Stands in for the three servers that the GarroRel SDK talks to: the event server (PUT /ac, the
// application/x-ap-analytic files that EventCache uploads), the command server (POST /cs, commands,
// tags, rating command, feedback config and the feedback thread sync that CommandScheduler and
// FeedbackStore read) and the ad server (POST /ad?type=banner|interstitial, the spec that the ad
// providers read). It runs on 127.0.0.1 for tests and the example, and answers only from its data.
package com.garrorel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A loopback HTTP server with the events, commands and ads endpoints of the SDK's servers.
 * <p>
 * Data (all keys optional): {@code {"commands": {"startup": [cmd...], "<tag>": [cmd...]},
 * "available_tags": [...], "rating_command": {...}, "feedback_config": {...}, "config": {...},
 * "ads": {"banner": {...}, "interstitial": {...}}}}. It is read on every request, so a test may
 * change {@link #data()} at run time (do it inside {@code synchronized (server)} when requests may
 * be in flight).
 * <p>
 * Every method is thread-safe; the await methods block the calling thread until a match arrives
 * or the timeout passes.
 */
public final class StandInServer {

    /** Path of the event server (EventCache's {@code event.server}). */
    public static final String EVENTS = "/ac";
    /** Path of the command server (CommandScheduler's {@code command.server}). */
    public static final String COMMANDS = "/cs";
    /** Path of the ad server. */
    public static final String ADS = "/ad";

    /** Code of Event.EventType.Feedback, the events that carry the customer support thread. */
    private static final int FEEDBACK_EVENT = 0x12;

    /** One HTTP request as it arrived. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Query parameters, URL-decoded; a repeated key holds its values joined with ",". */
        public final Map<String, String> query;
        /** Every value of each query parameter, in order (e.g. several {@code tag}s). */
        public final Map<String, List<String>> queryAll;
        /** The form body, URL-decoded; a repeated key holds its values joined with ",". */
        public final Map<String, String> form;
        public final Map<String, List<String>> formAll;
        /** Request headers (first value of each), looked up without regard to case. */
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, List<String>> queryAll,
                Map<String, List<String>> formAll, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.queryAll = queryAll;
            this.query = joined(queryAll);
            this.formAll = formAll;
            this.form = joined(formAll);
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " form=" + form;
        }
    }

    /** One event decoded from an uploaded event file. */
    public static final class Event {
        /** The event type code (Event.EventType's code). */
        public final int type;
        /** The name of the Event.EventType with that code, or null when that class is not loaded. */
        public final String typeName;
        public final long timestamp;
        /**
         * Field key to value. The fields that the SDK writes with an empty key (types 100-107)
         * are keyed "@name", "@instance_id", "@event_id", "@advertising_id",
         * "@limit_ad_tracking", "@session_id" (other types "@" + type).
         */
        public final Map<String, String> fields;
        /** Field key (as in {@link #fields}) to field type: 1 string, 2 number, 3 boolean, 4 location, 100+. */
        public final Map<String, Integer> fieldTypes;
        /** X-GarroRel-FileID of the upload that carried the event. */
        public final String fileId;

        Event(int type, long timestamp, Map<String, String> fields, Map<String, Integer> fieldTypes, String fileId) {
            this.type = type;
            this.typeName = typeName(type);
            this.timestamp = timestamp;
            this.fields = Collections.unmodifiableMap(fields);
            this.fieldTypes = Collections.unmodifiableMap(fieldTypes);
            this.fileId = fileId;
        }

        /** The event name (field type 100), or null. */
        public String name() {
            return fields.get("@name");
        }

        public String get(String key) {
            return fields.get(key);
        }

        @Override
        public String toString() {
            return (typeName != null ? typeName : Integer.toString(type)) + "@" + timestamp + " " + fields;
        }
    }

    /** A message of the feedback thread. {@code version} is the thread version of its last change. */
    private static final class Message {
        final String syncId;
        final long created;
        final boolean isReply;
        final String text;
        boolean isRead;
        long version;

        Message(String syncId, long created, boolean isReply, String text, long version) {
            this.syncId = syncId;
            this.created = created;
            this.isReply = isReply;
            this.text = text;
            this.version = version;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("sync_id", syncId).put("created", created)
                    .put("is_reply", isReply).put("message", text).put("is_read", isRead);
        }
    }

    private final JSONObject data;
    private HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Message> thread = new ArrayList<>();
    /** Bumped on every change of the thread; the sync token is its decimal form. */
    private long threadVersion;
    private long lastCreated;

    public StandInServer(JSONObject data) {
        this.data = data != null ? data : new JSONObject();
    }

    public JSONObject data() {
        return data;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port" + path, e.g. {@code url(StandInServer.EVENTS)}. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    // ---- feedback thread ----

    /** Adds a server reply to the feedback thread; returns the message as the sync sends it. */
    public synchronized JSONObject addReply(String text) {
        Message m = new Message(UUID.randomUUID().toString(), nextCreated(System.currentTimeMillis()), true, text,
                ++threadVersion);
        thread.add(m);
        notifyAll();
        try {
            return m.toJson();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The whole thread, oldest first, as the sync sends it. */
    public synchronized JSONArray thread() {
        return messagesAfter(-1);
    }

    /** The current sync token. */
    public synchronized String syncToken() {
        return Long.toString(threadVersion);
    }

    private long nextCreated(long at) {
        lastCreated = Math.max(at, lastCreated + 1);
        return lastCreated;
    }

    private JSONArray messagesAfter(long version) {
        JSONArray out = new JSONArray();
        try {
            for (Message m : thread) {
                if (m.version > version) {
                    out.put(m.toJson());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** A message that the user sent (FeedbackStore.postMessage), or a "read" mark (markRead). */
    private void onFeedbackEvent(Event e) {
        String text = e.get("message");
        String syncId = e.get("sync_id");
        if (e.name() == null && text != null && syncId != null) {
            for (Message m : thread) {
                if (m.syncId.equals(syncId)) {
                    return; // the same file uploaded again
                }
            }
            thread.add(new Message(syncId, nextCreated(e.timestamp), false, text, ++threadVersion));
        } else if ("read".equals(e.name()) && e.get("read_date") != null) {
            long readDate = (long) Double.parseDouble(e.get("read_date"));
            long version = threadVersion + 1;
            for (Message m : thread) {
                if (m.isReply && !m.isRead && m.created <= readDate) {
                    m.isRead = true;
                    m.version = version;
                    threadVersion = version;
                }
            }
        }
    }

    // ---- waiting ----

    /** The first event of that type name (Event.EventType name) received, or null after the timeout. */
    public Event awaitEvent(String typeName, long timeoutMs) {
        List<Event> found = awaitEvents(e -> typeName.equals(e.typeName), 1, timeoutMs);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first event of that type code received, or null after the timeout. */
    public Event awaitEvent(int type, long timeoutMs) {
        List<Event> found = awaitEvents(e -> e.type == type, 1, timeoutMs);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first {@code count} events that match, in order; fewer when the timeout passed first. */
    public synchronized List<Event> awaitEvents(Predicate<Event> match, int count, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        List<Event> found = matching(events, match, count);
        for (long left = timeoutMs; found.size() < count && left > 0; left = deadline - System.currentTimeMillis()) {
            waitFor(left);
            found = matching(events, match, count);
        }
        return found;
    }

    /** The first request to that path that matches ({@code match} may be null), or null after the timeout. */
    public synchronized Request awaitRequest(String path, Predicate<Request> match, long timeoutMs) {
        Predicate<Request> p = r -> r.path.equals(path) && (match == null || match.test(r));
        long deadline = System.currentTimeMillis() + timeoutMs;
        List<Request> found = matching(requests, p, 1);
        for (long left = timeoutMs; found.isEmpty() && left > 0; left = deadline - System.currentTimeMillis()) {
            waitFor(left);
            found = matching(requests, p, 1);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private void waitFor(long ms) {
        try {
            wait(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static <T> List<T> matching(List<T> items, Predicate<T> match, int count) {
        List<T> out = new ArrayList<>();
        for (T item : items) {
            if (out.size() < count && match.test(item)) {
                out.add(item);
            }
        }
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey(), h.getValue().get(0));
            }
            String contentType = headers.get("Content-Type");
            boolean isForm = contentType == null || contentType.startsWith("application/x-www-form-urlencoded");
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    parseForm(ex.getRequestURI().getRawQuery()),
                    isForm ? parseForm(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>(),
                    headers, body);
            int status;
            String answer;
            synchronized (this) {
                requests.add(req);
                notifyAll();
                if (EVENTS.equals(req.path) && "PUT".equals(req.method)) {
                    List<Event> decoded;
                    try {
                        decoded = decode(body, headers.get("X-GarroRel-FileID"));
                    } catch (RuntimeException e) {
                        decoded = null;
                    }
                    if (decoded == null) {
                        status = 400;
                        answer = new JSONObject().put("error", "malformed event file").toString();
                    } else {
                        for (Event e : decoded) {
                            events.add(e);
                            if (e.type == FEEDBACK_EVENT) {
                                onFeedbackEvent(e);
                            }
                        }
                        status = 200;
                        answer = data.has("config")
                                ? new JSONObject().put("config", data.get("config")).toString() : "{}";
                    }
                } else if (COMMANDS.equals(req.path) && "POST".equals(req.method)) {
                    status = 200;
                    answer = commandsAnswer(req).toString();
                } else if (ADS.equals(req.path) && "POST".equals(req.method)) {
                    JSONObject ads = data.optJSONObject("ads");
                    String type = req.query.get("type");
                    JSONObject spec = ads != null && type != null ? ads.optJSONObject(type) : null;
                    status = spec != null ? 200 : 404;
                    answer = spec != null ? spec.toString()
                            : new JSONObject().put("error", "no ad of type " + type).toString();
                } else {
                    status = 404;
                    answer = new JSONObject().put("error", "not found").toString();
                }
                notifyAll();
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (JSONException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The command server's answer, as CommandScheduler.fetchCommands reads it. */
    private JSONObject commandsAnswer(Request req) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONObject byTag = data.optJSONObject("commands");
        JSONArray commands = new JSONArray();
        List<String> keys = new ArrayList<>();
        if ("1".equals(req.query.get("startup"))) {
            keys.add("startup");
        }
        if (req.queryAll.containsKey("tag")) {
            keys.addAll(req.queryAll.get("tag"));
        }
        for (String key : keys) {
            JSONArray some = byTag != null ? byTag.optJSONArray(key) : null;
            for (int i = 0; some != null && i < some.length(); i++) {
                commands.put(some.get(i));
            }
        }
        answer.put("commands", commands);
        if (data.has("available_tags")) {
            answer.put("available_tags", data.get("available_tags"));
        }
        if ("1".equals(req.query.get("config"))) {
            if (data.has("rating_command")) {
                answer.put("rating_command", data.get("rating_command"));
            }
            if (data.has("feedback_config")) {
                answer.put("feedback_config", data.get("feedback_config"));
            }
        }
        if ("1".equals(req.query.get("fs"))) {
            // fst is the token that the client stored: "-" (none yet), "+" (sent, never synced) or
            // one of ours; for one of ours only the later changes are sent, else the whole thread.
            String fst = req.query.get("fst");
            long since = fst != null && fst.matches("\\d{1,18}") && Long.parseLong(fst) <= threadVersion
                    ? Long.parseLong(fst) : -1;
            answer.put("feedback", new JSONObject().put("sync_token", Long.toString(threadVersion))
                    .put("messages", messagesAfter(since)));
        }
        return answer;
    }

    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return out;
    }

    private static Map<String, String> joined(Map<String, List<String>> all) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            out.put(e.getKey(), String.join(",", e.getValue()));
        }
        return Collections.unmodifiableMap(out);
    }

    // ---- event file ----

    /**
     * Decodes an event file as EventCache.serialize writes it (no compression, no framing beyond
     * the records). Throws on a truncated or malformed file.
     */
    static List<Event> decode(byte[] file, String fileId) {
        List<Event> out = new ArrayList<>();
        ByteBuffer buf = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            int length = buf.getInt();
            if (length < 9 || length > buf.remaining()) {
                throw new IllegalArgumentException("bad record length " + length);
            }
            ByteBuffer rec = ByteBuffer.wrap(file, buf.position(), length).slice().order(ByteOrder.LITTLE_ENDIAN);
            buf.position(buf.position() + length);
            int type = rec.get() & 0xff;
            long timestamp = rec.getLong();
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, Integer> fieldTypes = new LinkedHashMap<>();
            while (rec.hasRemaining()) {
                int fieldType = rec.get() & 0xff;
                String key = readString(rec);
                String value = readString(rec);
                if (key.isEmpty()) {
                    key = specialKey(fieldType);
                }
                fields.put(key, value);
                fieldTypes.put(key, fieldType);
            }
            out.add(new Event(type, timestamp, fields, fieldTypes, fileId));
        }
        return out;
    }

    private static String readString(ByteBuffer rec) {
        int length = rec.getShort() & 0xffff;
        byte[] bytes = new byte[length];
        rec.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String specialKey(int fieldType) {
        switch (fieldType) {
            case 100: return "@name";
            case 101: return "@instance_id";
            case 102: return "@event_id";
            case 103: return "@advertising_id";
            case 104: return "@limit_ad_tracking";
            case 107: return "@session_id";
            default: return "@" + fieldType;
        }
    }

    private static Map<Integer, String> typeNames;

    /** The SDK's own names for the event codes (Event.EventType), when that class is loaded. */
    private static synchronized String typeName(int code) {
        if (typeNames == null) {
            typeNames = new HashMap<>();
            try {
                Class<?> c = Class.forName("com.garrorel.android.internal.Event$EventType", false,
                        StandInServer.class.getClassLoader());
                Method getCode = c.getMethod("getCode");
                getCode.setAccessible(true);
                for (Object constant : c.getEnumConstants()) {
                    typeNames.put(((Number) getCode.invoke(constant)).intValue() & 0xff, ((Enum<?>) constant).name());
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // The SDK is not on the class path: names stay null.
            }
        }
        return typeNames.get(code);
    }
}
