/*
 * Fetches commands from a server for named tags and for app startup, hands each one to the
 * listener that asked for its tag, and records how shown commands complete. Callers post messages
 * to the handler; requestCommandsForTag gathers listeners per tag and schedules a send after
 * coalesceDelay. sendPendingRequests then takes a snapshot of them, gets a sync token and calls
 * fetchCommands, which runs the HTTP request on a one-thread executor. postResult brings the
 * outcome back to the handler thread for dispatchCommands. outstandingRequests, the tag cache and
 * the pending listener map are used on the handler thread, pendingCommands is guarded by its own
 * monitor, and the cached rating command by lock.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garrorel.android.Command;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommandScheduler implements SharedPreferences.OnSharedPreferenceChangeListener,
        Handler.Callback {
    /**
     * Called on the handler thread from processCompletion, and only for completions that are not
     * dismissals; resp may be null, and data carries whichever of button_id, action, command_id,
     * reason and message were present.
     */
    public interface CompletionListener {
        void onComplete(Command<?> cmd, Command.Response resp, HashMap<String, Object> data);
    }

    /**
     * Receives either a command for the tag or null when there is none; the tag is null for a
     * startup request. Listeners are called from dispatchCommands and directly from
     * requestCommandsForTag when a request is refused.
     */
    public interface TagListener {
        void onTagCommands(String tag, Command<?> command);
    }

    private static final int MSG_REQUEST_COMMANDS = 1;
    private static final int MSG_REQUEST_STARTUP_COMMANDS = 2;
    private static final int MSG_SEND = 3;
    private static final int MSG_SEND_STARTUP = 4;
    private static final int MSG_INCREMENT = 5;
    private static final int MSG_DECREMENT = 6;
    /**
     * These two codes are package-visible, unlike the others, and handleMessage routes them to
     * processCompletion as a completion and as a dismissal.
     */
    static final int MSG_SEND_COMPLETION = 7;
    static final int MSG_DISMISS = 8;

    private final Context context;
    private final SharedPreferences preferences;
    private final ExecutorService executor;
    private final Handler handler;
    private final Messenger messenger;
    /**
     * Guards ratingCommand, which the preference listener and the rating methods touch from their
     * callers' threads.
     */
    private final Object lock = new Object();

    /**
     * While this is above zero, requestCommandsForTag refuses new tag requests at once. It goes up
     * once per fetch in sendPendingRequests and once per pending command through MSG_INCREMENT. It
     * goes down in postResult and when processCompletion finds a completion listener.
     */
    private long outstandingRequests;
    /**
     * Starts at 0, so the first send always passes the frequency check: now minus 0 is far larger
     * than any configured limit.
     */
    private long lastRequestTime;

    /**
     * Keyed by tag, with the null key for startup. The insertion order of LinkedHashSet makes the
     * first listener registered for a tag the one that receives its commands. sendPendingRequests
     * replaces the whole map, so later requests start a new batch.
     */
    private HashMap<String, LinkedHashSet<TagListener>> pendingTagListeners = new HashMap<>();
    private boolean startupRequested = false;

    /**
     * Loaded from preferences in the constructor and replaced by updateConfig; the four timing
     * values are in milliseconds.
     */
    private String serverUrl;
    private long maxRequestFrequency;
    private long maxTagRequestFrequency;
    private long coalesceDelay;
    private long tagCacheAge;

    /**
     * Written on the executor thread once a response carries a rating command or feedback config;
     * after that, fetches stop adding config=1.
     */
    private boolean configReceived;
    /**
     * Wall-clock time in milliseconds until which tagPatterns is used to refuse tags that match no
     * pattern. While tagPatterns is null, tags are not filtered.
     */
    private long tagCacheExpiry;
    private ArrayList<Pattern> tagPatterns;

    /**
     * Cached result of parsing the stored rating command; cleared on every preference change and
     * by takeRatingCommand.
     */
    private Command<?> ratingCommand;

    /**
     * Both maps are keyed by the command's pendingId and are changed only while holding the
     * pendingCommands monitor, because addPendingCommand may run on any thread.
     */
    private final HashMap<String, CompletionListener> completionListeners = new HashMap<>();
    private final HashMap<String, Command<?>> pendingCommands = new HashMap<>();

    CommandScheduler(Context context, Looper looper, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        // Use an executor service to process the network requests for commands.
        // Performing this in a single background thread ensures they are processed in order
        // and keeps the network work off the handler's thread.
        executor = new ThreadPoolExecutor(0, /* corePoolSize */
                1, /* maximumPoolSize */
                10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        // And call back to our message handlers on the given looper.
        handler = new Handler(looper, this);
        // Wraps the handler so that commands given this messenger in addPendingCommand can post
        // their completion messages back to it.
        messenger = new Messenger(handler);

        // updateConfig drops the stored key when the server equals this default, so the stored
        // preference only ever holds a non-default URL.
        serverUrl = preferences.getString("command.server", "https://cs.vendor.example/cs");
        maxRequestFrequency = preferences.getLong("command.max_request_frequency", 0);
        maxTagRequestFrequency = preferences.getLong("command.max_tag_request_frequency", 0);
        // The defaults are 50 ms for coalescing and 300000 ms (five minutes) for the tag cache;
        // updateConfig uses the same defaults to decide whether to remove the stored key.
        coalesceDelay = preferences.getLong("command.coalesce_delay", 50);
        tagCacheAge = preferences.getLong("command.tag_cache_age", 300000L);

        // Any preference write, including the rating.command write in fetchCommands, clears the
        // cached rating command so it is parsed again from storage.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is not checked; any change drops the cache.
        synchronized (lock) {
            ratingCommand = null;
        }
    }

    /**
     * Parses the stored rating.command JSON into a command only when nothing is cached. A missing
     * or unparsable value, or a failing Command.valueOf, leaves the cache null and the result
     * false. A ClassCastException from getString means the key holds another type, and the key is
     * then removed.
     */
    public boolean hasRatingCommand() {
        synchronized (lock) {
            if (ratingCommand == null) {
                try {
                    String ratingCommandData = preferences.getString("rating.command", null);
                    if (ratingCommandData == null) {
                        return false;
                    }

                    JSONObject ratingCommandJson = JsonUtils.parseJson(ratingCommandData);
                    if (ratingCommandJson == null) {
                        return false;
                    }

                    // Each time the command is rebuilt it gets a new random pendingId, so a rating
                    // command taken earlier and one rebuilt later never share an id.
                    String pendingId = UUID.randomUUID().toString();
                    try {
                        ratingCommand = Command.valueOf(context, new CommandArgs(ratingCommandJson,
                                null, pendingId));
                    } catch (Exception x) {
                        ratingCommand = null;
                        Log.d("FeedbackSdk", "Error processing received rating command", x);
                    }
                } catch (ClassCastException x) {
                    // The stored rating command has an incompatible type; discard it.
                    preferences.edit().remove("rating.command").apply();
                }
            }
        }

        return ratingCommand != null;
    }

    public Command<?> takeRatingCommand() {
        synchronized (lock) {
            // Java monitors are reentrant, so calling hasRatingCommand while holding lock does not
            // block.
            if (!hasRatingCommand()) {
                return null;
            }

            Command<?> cmd = ratingCommand;
            // Clearing the cache while the stored JSON stays in preferences means the next call
            // rebuilds an equal command with a new pendingId.
            ratingCommand = null;
            return cmd;
        }
    }

    /**
     * The increment is posted as a message so the counter changes only on the handler thread. cmd
     * must be a BridgeCommand, or the casts throw. A second command with the same pendingId
     * replaces both map entries of the first.
     */
    public void addPendingCommand(Command<?> cmd, CompletionListener listener) {
        Message.obtain(handler, MSG_INCREMENT).sendToTarget();
        synchronized (pendingCommands) {
            ((BridgeCommand<?>) cmd).messenger = messenger;
            pendingCommands.put(((BridgeCommand<?>) cmd).pendingId, cmd);
            completionListeners.put(((BridgeCommand<?>) cmd).pendingId, listener);
        }
    }

    /**
     * Turns a glob-style tag filter into a regex: an unescaped star becomes .*, an unescaped ?
     * becomes one any-character, and a backslash makes the next star, ? or backslash literal.
     * Example: a\*b? gives the regex a\*b. and matches a*bx.
     */
    private static Pattern compileTagPattern(String tagFilter) {
        int filterLength = tagFilter.length();
        StringBuilder sb = new StringBuilder(filterLength);
        boolean needsEscape = false;

        for (char c : tagFilter.toCharArray()) {
            switch (c) {
                // A backslash escapes the following wildcard or backslash.
                case '\\':
                    if (needsEscape) {
                        sb.append("\\\\");
                    }
                    // continue skips the reset below, so the flag survives only into the next
                    // character. Two backslashes in a row append one escaped backslash and leave
                    // the flag false.
                    needsEscape = !needsEscape;
                    continue;

                case '*':
                    if (needsEscape) {
                        sb.append("\\*");
                    } else {
                        sb.append(".*");
                    }
                    break;

                case '?':
                    if (needsEscape) {
                        sb.append("\\?");
                    } else {
                        sb.append('.');
                    }
                    break;

                // Characters with a special meaning in a regex are escaped.
                case '(':
                case ')':
                case '{':
                case '}':
                case '+':
                case '$':
                case '.':
                case '@':
                case '^':
                case '|':
                case '%':
                    sb.append('\\').append(c);
                    break;

                // Everything else is copied as is.
                default:
                    sb.append(c);
                    break;
            }

            // An escape before any character other than star, ? or backslash is dropped, and the
            // character is handled as if unescaped.
            needsEscape = false;
        }

        // Callers use matches(), so the whole tag must fit the pattern; a filter news matches only
        // the tag news, not newsletter.
        return Pattern.compile(sb.toString());
    }

    /**
     * Replaces config.html_expire_period, a number of seconds relative to now, with
     * config.html_expire, an absolute time in milliseconds. Example: 3600 becomes the current time
     * plus 3600000. The object is changed in place and returned.
     */
    private static JSONObject convertExpirePeriod(JSONObject command) throws JSONException {
        if (command == null) {
            return null;
        }

        JSONObject config = command.optJSONObject("config");
        if (config != null) {
            // optDouble yields NaN when the key is absent or not numeric, so such values leave the
            // config untouched.
            double expirePeriod = config.optDouble("html_expire_period");
            if (!Double.isNaN(expirePeriod)) {
                config.remove("html_expire_period");
                long expire = System.currentTimeMillis() + (long) (expirePeriod * 1000);
                config.put("html_expire", expire);
            }
        }

        return command;
    }

    /**
     * Copies each feedback config entry into preferences under the key prefix feedback., choosing
     * the putter by value type. A null value removes the key. Long is tested before Integer, and
     * other numbers are stored as floats. Values of any other type, such as nested objects, are
     * skipped.
     */
    private static void storeFeedbackConfig(JSONObject config, SharedPreferences.Editor editor) {
        Iterator<?> keys = config.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();

            Object val = JsonUtils.optValue(config, key);
            key = "feedback." + key;

            if (val == null) {
                editor.remove(key);
            } else if (val instanceof String) {
                editor.putString(key, (String) val);
            } else if (val instanceof Boolean) {
                editor.putBoolean(key, (Boolean) val);
            } else if (val instanceof Long) {
                editor.putLong(key, (Long) val);
            } else if (val instanceof Integer) {
                editor.putInt(key, (Integer) val);
            } else if (val instanceof Number) {
                editor.putFloat(key, ((Number) val).floatValue());
            }
        }
    }

    public final void scheduleFetch() {
        // The startup message is what forces startupRequested in handleMessage; a plain send
        // scheduled at about the same time is folded into it.
        handler.sendEmptyMessageDelayed(MSG_SEND_STARTUP, coalesceDelay);
    }

    /**
     * The headers of command and ad requests: the app's name, version and locale, and the time.
     */
    static HashMap<String, String> createHeaders(Context context) {
        // Header values that may contain arbitrary text, the app name and version name, are
        // URL-encoded; the version code and locale are put in as they are.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        CharSequence appName = GarroRelCore.getAppName(context);
        if (appName != null) {
            headers.put("X-GarroRel-EAppName", urlEncode(appName.toString()));
        }

        headers.put("X-GarroRel-AppVersion", urlEncode(GarroRelCore.getVersionName(context)));
        headers.put("X-GarroRel-AppVersionCode", Integer.toString(GarroRelCore.getVersionCode(context)));
        headers.put("X-GarroRel-Locale", Locale.getDefault().toString());

        // With the time zone set to GMT, the Z pattern always prints +0000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        headers.put("X-GarroRel-Date", sdf.format(new Date()));
        return headers;
    }

    private static String urlEncode(String params) {
        try {
            return URLEncoder.encode(params, "UTF-8");
        } catch (UnsupportedEncodingException x) {
            // Shouldn't occur, UTF-8 is a valid encoding.
            throw new RuntimeException(x);
        }
    }

    /**
     * The runnable touches only handler-thread state. A tagCacheExpiry of 0 means no JSON body was
     * parsed, so the earlier pattern cache is kept. The decrement balances the increment made in
     * sendPendingRequests.
     */
    private void postResult(final HashMap<String, LinkedHashSet<TagListener>> pendingTagListeners,
                            final ArrayList<Pattern> tagPatterns, final long tagCacheExpiry, final ArrayList<Command<?>> commands) {
        // Process results on the handler's thread to guard shared state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (tagCacheExpiry != 0) {
                    CommandScheduler.this.tagPatterns = tagPatterns;
                    CommandScheduler.this.tagCacheExpiry = tagCacheExpiry;
                }
                dispatchCommands(pendingTagListeners, commands);
                --outstandingRequests;
            }
        });
    }

    /**
     * Builds the request URL on the handler thread: one tag parameter per named tag, startup=1 for
     * the null key, fst for the sync token, fs=1 for a startup fetch, and the screen size in dips
     * with its density. The HTTP work runs on the executor. Its finally block posts a result in
     * every case, so the outstanding count is restored and every waiting listener is answered.
     */
    private void fetchCommands(final HashMap<String, LinkedHashSet<TagListener>> pendingTagListeners,
                               String syncToken, final boolean startupRequested) {
        if (pendingTagListeners.isEmpty() && !startupRequested) {
            return;
        }

        try {
            // The same key set goes into every CommandArgs built from this response.
            final Set<String> tags = pendingTagListeners.keySet();
            final Uri.Builder builder = Uri.parse(serverUrl).buildUpon();
            for (String t : tags) {
                if (t == null) {
                    builder.appendQueryParameter("startup", "1");
                } else {
                    builder.appendQueryParameter("tag", t);
                }
            }

            if (syncToken != null) {
                builder.appendQueryParameter("fst", syncToken);
            }

            if (startupRequested) {
                builder.appendQueryParameter("fs", "1");
            }

            DisplayMetrics metrics = DeviceInfo.getDisplayMetrics(context);
            int width = GarroRelCore.pixelsToDip(metrics, metrics.widthPixels);
            int height = GarroRelCore.pixelsToDip(metrics, metrics.heightPixels);
            builder.appendQueryParameter("res", width + "x" + height);
            builder.appendQueryParameter("scale", Float.toString(metrics.density));

            final HashMap<String, String> headers = createHeaders(context);

            final HashMap<String, Object> requestParams = AdLoader.createRequestParams(context, null);

            // Copied now, so an updateConfig made while the request is running does not change
            // this response's cache expiry.
            final long cacheAge = tagCacheAge;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Command<?>> commands = new ArrayList<>();
                    // These stay 0 and null unless a JSON body is parsed, which tells postResult
                    // to keep the current cache.
                    long tagCacheExpiry = 0;
                    ArrayList<Pattern> tagPatterns = null;

                    try {
                        if (!configReceived) {
                            builder.appendQueryParameter("config", "1");
                        }

                        String url = builder.build().toString();
                        AdHttpClient.AdHttpResponse resp;

                        resp = AdHttpClient.doPost(context, new URL(url), headers, requestParams);

                        JSONObject json = null;

                        if (JsonUtils.isJsonContentType(resp.contentType)) {
                            json = JsonUtils.parseJson(resp.body);
                        }

                        if (json != null) {
                            JSONArray tagFilters = json.optJSONArray("available_tags");
                            if (tagFilters != null) {
                                tagPatterns = new ArrayList<>();
                                int length = tagFilters.length();
                                for (int i = 0; i < length; ++i) {
                                    String tagFilter = JsonUtils.getStringAt(tagFilters, i);
                                    try {
                                        // A filter that fails to compile is logged and skipped;
                                        // the other filters still apply.
                                        tagPatterns.add(compileTagPattern(tagFilter));
                                    } catch (Exception x) {
                                        Log.w("FeedbackSdk", "Error parsing tag pattern: " + tagFilter, x);
                                    }
                                }
                            }

                            // Set for every JSON body, even one without available_tags. In that
                            // case tagPatterns stays null, and postResult turns tag filtering off
                            // until the next response.
                            tagCacheExpiry = System.currentTimeMillis() + cacheAge;

                            JSONObject rating = convertExpirePeriod(json.optJSONObject("rating_command"));
                            JSONObject feedbackConfig = json.optJSONObject("feedback_config");
                            // configReceived is set only when the body carries a rating command or
                            // a feedback config, so until then every fetch asks again with
                            // config=1.
                            if (rating != null || feedbackConfig != null) {
                                configReceived = true;
                                SharedPreferences.Editor editor = preferences.edit();
                                if (rating != null) {
                                    editor.putString("rating.command", rating.toString());
                                }

                                if (feedbackConfig != null) {
                                    storeFeedbackConfig(feedbackConfig, editor);
                                }

                                editor.apply();
                            }

                            JSONObject feedback = json.optJSONObject("feedback");
                            if (feedback != null) {
                                GarroRelCore.getFeedbackStore(context).onSyncResponse(feedback);
                            }

                            JSONArray array = json.optJSONArray("commands");
                            int length = array != null ? array.length() : 0;

                            // Appending the array index gives each command in a response its own
                            // pendingId, for example the UUID followed by 0, then by 1.
                            String requestId = UUID.randomUUID().toString();
                            for (int i = 0; i < length; ++i) {
                                JSONObject object = array.optJSONObject(i);
                                if (object == null) {
                                    // Ignore null entries.
                                    continue;
                                }

                                Command<?> command = null;
                                try {
                                    String pendingId = requestId + i;
                                    // If valueOf throws, the command is reported to analytics as a
                                    // parse_error; if it returns null, the entry is dropped
                                    // without a report.
                                    command = Command.valueOf(context, new CommandArgs(object, tags, pendingId));
                                } catch (Exception x) {
                                    reportUnprocessed(object, "parse_error");
                                    Log.d("FeedbackSdk", "Error processing received command", x);
                                }

                                if (command != null) {
                                    commands.add(command);
                                }
                            }
                        } else {
                            Log.d("FeedbackSdk", "Unexpected Content-Type: " + resp.contentType);
                        }

                        // Commands parsed from a non-200 body are still dispatched; the status is
                        // only logged.
                        if (resp.statusCode != 200) {
                            String error = "";
                            if (json != null) {
                                String errorMsg = JsonUtils.getString(json, "error");
                                if (errorMsg != null) {
                                    error = "; " + errorMsg;
                                }
                            }

                            Log.w("FeedbackSdk", "Error requesting commands: " + resp.statusMessage + error);
                        }
                    } catch (Exception x) {
                        Log.w("FeedbackSdk", "Error retrieving commands", x);
                    } finally {
                        postResult(pendingTagListeners, tagPatterns, tagCacheExpiry, commands);
                    }
                }
            });
        } catch (Throwable t) {
            Log.w("FeedbackSdk", "Error retrieving commands", t);
            // Reached when building the request fails before the executor runs; listeners are
            // answered with no commands, and the outstanding count is still decremented.
            postResult(pendingTagListeners, null, 0, null);
        }
    }

    /**
     * Each command goes to the first listener registered for its requestedTag, looked up as a key
     * of the map. Every listener that got no command is then called with null. Example: listeners
     * A then B for tag x and one command for x: A gets the command and B gets null. Two commands
     * for x would both go to A.
     */
    private void dispatchCommands(HashMap<String, LinkedHashSet<TagListener>> pendingTagListeners,
                                  ArrayList<Command<?>> commands) {
        // Listeners that received a command.
        HashSet<TagListener> completed = new HashSet<>();
        if (commands != null) {
            for (Command<?> command : commands) {
                TagListener listener = pendingTagListeners.get(command.requestedTag).iterator().next();
                completed.add(listener);

                try {
                    listener.onTagCommands(command.requestedTag, command);
                } catch (Throwable t) {
                    Log.e("FeedbackSdk", "Error processing command", t);
                }
            }
        }

        // Listeners that didn't have a command dispatched are notified with none.
        for (Map.Entry<String, LinkedHashSet<TagListener>> entry : pendingTagListeners.entrySet()) {
            for (TagListener listener : entry.getValue()) {
                // Completion is tracked per listener, not per tag, so a listener registered under
                // two tags that got a command for one is not called for the other.
                if (completed.contains(listener)) {
                    continue;
                }

                try {
                    listener.onTagCommands(entry.getKey(), null);
                } catch (Throwable t) {
                    Log.e("FeedbackSdk", "Error processing command", t);
                }
            }
        }
    }

    /**
     * The opt-out and rate-limit exits answer every waiting listener with null and drop them, but
     * leave startupRequested set for the next send.
     */
    private void sendPendingRequests() {
        // Validate preconditions first, early-out before updating lastRequestTime.
        if (pendingTagListeners.isEmpty() && !startupRequested) {
            return;
        }

        if (GarroRelCore.isOptedOut(context)) {
            dispatchCommands(pendingTagListeners, null);
            pendingTagListeners.clear();
            return;
        }

        long now = System.currentTimeMillis();
        // With maxRequestFrequency at 60000, a send 30 s after the last one is refused. At 0, only
        // a send in the same millisecond as the last is refused.
        if ((now - lastRequestTime) <= maxRequestFrequency) {
            dispatchCommands(pendingTagListeners, null);
            pendingTagListeners.clear();
            return;
        }

        lastRequestTime = now;

        // The snapshot goes to the fetch, and the new map collects later requests. The increment
        // makes requestCommandsForTag refuse those requests until postResult runs.
        final HashMap<String, LinkedHashSet<TagListener>> tagListeners = pendingTagListeners;
        pendingTagListeners = new HashMap<>();

        final boolean startupRequested = this.startupRequested;
        this.startupRequested = false;
        ++outstandingRequests;

        GarroRelCore.getFeedbackStore(context).fetchSyncToken(new FeedbackStore.TokenCallback() {
            @Override
            public void onToken(final String syncToken) {
                // The token callback may arrive on another thread, so the fetch is moved back onto
                // the handler thread, where its state lives.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CommandScheduler.this.fetchCommands(tagListeners, syncToken, startupRequested);
                    }
                });
            }
        });
    }

    /**
     * Safe to call from any thread; a null tag becomes a startup request, and the tag itself
     * travels in the message's data bundle.
     */
    public void requestCommands(String tag, TagListener listener) {
        Message msg;
        if (tag == null) {
            msg = Message.obtain(handler, MSG_REQUEST_STARTUP_COMMANDS, listener);
        } else {
            msg = Message.obtain(handler, MSG_REQUEST_COMMANDS, listener);
            Bundle data = new Bundle(1);
            data.putString("tag", tag);
            msg.setData(data);
        }

        msg.sendToTarget();
    }

    public void dismissCommand(Command<?> cmd) {
        if (cmd != null) {
            // Registered first, like a shown command, so that the dismissal reaches processCompletion
            // and is reported.
            addPendingCommand(cmd, new CompletionListener() {
                @Override
                public void onComplete(Command<?> command, Command.Response resp, HashMap<String, Object> data) {
                }
            });
            ((BridgeCommand<?>) cmd).sendUnprocessed(BridgeCommand.CompletionReason.Unknown, null);
        }
    }

    /**
     * Converts a setting given in seconds to milliseconds. The key is stored only when the value
     * differs from the default, and removed otherwise. Example: coalesce_delay 0.05 gives 50,
     * equals the default and is removed, and 50 is returned. If the setting is absent, the key is
     * removed but the current value is returned unchanged, so only a later construction reverts to
     * the default.
     */
    private static long applyTimingSetting(JSONObject config, String name,
                                           SharedPreferences.Editor editor, String key, long defaultValue, long cur) throws JSONException {
        if (config.has(name)) {
            cur = (long) (config.getDouble(name) * 1000);
            if (cur == defaultValue) {
                editor.remove(key);
            } else {
                editor.putLong(key, cur);
            }
        } else {
            editor.remove(key);
        }

        return cur;
    }

    /* package */ void updateConfig(JSONObject config) throws JSONException {
        SharedPreferences.Editor editor = preferences.edit();
        // When server is absent, the stored key is removed but serverUrl keeps its value for the
        // rest of this instance's life.
        if (config.has("server")) {
            serverUrl = config.getString("server");
            if (serverUrl == null || "https://cs.vendor.example/cs".equals(serverUrl)) {
                editor.remove("command.server");
            } else {
                editor.putString("command.server", serverUrl);
            }
        } else {
            editor.remove("command.server");
        }

        maxRequestFrequency = applyTimingSetting(config, "max_request_frequency", editor,
                "command.max_request_frequency", 0, maxRequestFrequency);
        maxTagRequestFrequency = applyTimingSetting(config, "max_tag_request_frequency", editor,
                "command.max_tag_request_frequency", 0,
                maxTagRequestFrequency);
        coalesceDelay = applyTimingSetting(config, "coalesce_delay", editor,
                "command.coalesce_delay", 50, coalesceDelay);

        tagCacheAge = applyTimingSetting(config, "tag_cache_age", editor,
                "command.tag_cache_age", 300000L, tagCacheAge);
        editor.apply();
    }

    /**
     * Runs on the handler thread. A TagRequest event is submitted for every named tag, even one
     * refused below. Requests are refused while opted out or while a fetch or shown command is
     * outstanding. Startup requests skip the pattern filter.
     */
    private void requestCommandsForTag(String tag, TagListener listener) {
        if (tag != null) {
            GarroRelCore.submitEvent(context, new Event(Event.EventType.TagRequest, tag, null));
        }

        if (GarroRelCore.isOptedOut(context) || outstandingRequests > 0) {
            if (listener != null) {
                listener.onTagCommands(tag, null);
            }
            return;
        }

        if (tag != null && tagPatterns != null) {
            // An expired cache is dropped, and this request goes ahead unfiltered.
            if (tagCacheExpiry < System.currentTimeMillis()) {
                tagPatterns = null;
            } else {
                boolean match = false;
                for (Pattern pattern : tagPatterns) {
                    if (pattern.matcher(tag).matches()) {
                        match = true;
                        break;
                    }
                }

                if (!match) {
                    if (listener != null) {
                        listener.onTagCommands(tag, null);
                    }
                    return;
                }
            }
        }

        LinkedHashSet<TagListener> listeners = pendingTagListeners.get(tag);
        if (listeners == null) {
            listeners = new LinkedHashSet<>();
            pendingTagListeners.put(tag, listeners);
        }

        listeners.add(listener);
        // Each request schedules its own send, but the first send to fire removes the rest.
        // Example: with a 50 ms delay, requests for a at t=0 and b at t=20 yield one fetch at t=50
        // with tag=a&tag=b.
        handler.sendEmptyMessageDelayed(MSG_SEND, coalesceDelay);
    }

    public static <T extends Command.Response> void completeCommand(BridgeCommand<T> cmd,
                                                                    T response, BridgeCommand.CompletionReason reason, String message) {
        cmd.finish(response, reason, message);
    }

    /**
     * Only commands with an id are reported, and the event is flushed at once; this runs on the
     * executor thread during fetchCommands.
     */
    private void reportUnprocessed(JSONObject command, String reason) {
        String id = JsonUtils.getString(command, "id");
        if (id == null) {
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("command_id", id);
        if (reason != null) {
            params.put("reason", reason);
        }

        EventCache store = GarroRelCore.getAnalyticsStore(context);
        store.logCommandEvent("unprocessed", params);
        store.flush();
    }

    /**
     * Removing both entries under the monitor makes only the first completion for a pendingId
     * count; a repeat finds no command and is only logged. A dismissal skips parsing the response
     * and calling the listener, but can still be reported.
     */
    private void processCompletion(Bundle data, boolean dismiss) {
        String pendingId = data.getString("pendingId");

        Command<?> cmd = null;
        CompletionListener listener = null;
        synchronized (pendingCommands) {
            cmd = pendingCommands.remove(pendingId);
            listener = completionListeners.remove(pendingId);
            if (cmd != null) {
                ((BridgeCommand<?>) cmd).messenger = null;
            }
        }

        if (cmd == null) {
            Log.w("FeedbackSdk", "Command has already been flagged as complete");
            return;
        }

        ((BridgeCommand<?>) cmd).completed = true;

        HashMap<String, Object> extData = new HashMap<>();

        Command.Response resp = null;
        if (!dismiss) {
            String responsePendingId = data.getString("responsePendingId");
            resp = cmd.parseResponse(responsePendingId);

            if (resp != null) {
                extData.put("button_id", resp.responseId);
            }
        }

        boolean reportCompletion = false;

        String action = data.getString("action");
        if (action != null) {
            extData.put("action", action);
        }

        if (cmd.commandId != null) {
            extData.put("command_id", cmd.commandId);
            reportCompletion = true;
        }

        // -1 marks a missing reason, so extData gets a reason only when the sender supplied one
        // that is zero or more.
        int reason = data.getInt("reason", -1);
        if (reason >= 0) {
            extData.put("reason", reason);
        }

        String message = data.getString("message");
        if (message != null) {
            extData.put("message", message);
        }

        String eventName = data.getString("event_name");
        if (eventName == null) {
            eventName = "complete";
        }

        if (listener != null) {
            // Balances the MSG_INCREMENT posted by addPendingCommand, which lets tag requests
            // through again once the count is back to zero.
            --outstandingRequests;

            if (!dismiss) {
                listener.onComplete(cmd, resp, extData);
            }

            if (((BridgeCommand<?>) cmd).eventData != null) {
                // Commands with event data always get a completion report.
                extData.putAll(((BridgeCommand<?>) cmd).eventData);
                reportCompletion = true;
            }

            // An analytics event is logged when the command has a commandId or eventData; its name
            // is event_name from the message, or complete.
            if (reportCompletion) {
                EventCache store = GarroRelCore.getAnalyticsStore(context);
                store.logCommandEvent(eventName, extData);
                store.flush();
            }
        } else {
            // We have already flagged this command as complete
            Log.w("FeedbackSdk", "Command has already been flagged as complete");
        }
    }

    private void processCompletionMessage(Message msg, boolean dismiss) {
        processCompletion(msg.getData(), dismiss);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for an unknown code lets the Handler fall back to its own handleMessage.
        switch (msg.what) {
            case MSG_REQUEST_COMMANDS:
                String tag = msg.peekData().getString("tag");
                requestCommandsForTag(tag, (TagListener) msg.obj);
                return true;
            case MSG_REQUEST_STARTUP_COMMANDS:
                requestCommandsForTag(null, (TagListener) msg.obj);
                return true;
            case MSG_SEND:
                // Drops all other queued sends, so coalesced requests produce a single fetch; a
                // dropped startup send still makes it the startup fetch.
                startupRequested |= handler.hasMessages(MSG_SEND_STARTUP);
                handler.removeMessages(MSG_SEND);
                handler.removeMessages(MSG_SEND_STARTUP);
                sendPendingRequests();
                return true;
            case MSG_SEND_STARTUP:
                // A startup send cancels every queued send of either kind; the requests those
                // sends were for are already in pendingTagListeners and go out with this fetch.
                startupRequested = true;
                handler.removeMessages(MSG_SEND);
                handler.removeMessages(MSG_SEND_STARTUP);
                sendPendingRequests();
                return true;
            case MSG_INCREMENT:
                ++outstandingRequests;
                return true;
            case MSG_DECREMENT:
                --outstandingRequests;
                return true;
            case MSG_SEND_COMPLETION:
                processCompletionMessage(msg, false);
                return true;
            case MSG_DISMISS:
                processCompletionMessage(msg, true);
                return true;
        }

        return false;
    }
}
