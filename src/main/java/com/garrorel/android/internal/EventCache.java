/*
 * Stores analytics events as binary .dat records on a background handler thread and uploads the
 * files from a one-thread executor. Callers enqueue events as messages; the handler thread opens
 * or rotates the current file, serializes each event as a length-prefixed record and forces it to
 * disk. A flush closes the current file, lists pending files and hands that list to the executor,
 * which PUTs each file and posts messages back to delete sent files, replay parked messages and
 * clear the sending flag. Settings come from preferences at construction and from applyConfig,
 * which also persists them.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.garrorel.android.internal.Event.EventType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so handleMessage runs on the thread started in the constructor;
 * message codes are 1 write event, 2 flush, 3 files sent, 4 replay messages, 5 send finished.
 */
public final class EventCache implements Handler.Callback {
    /**
     * Receives the id of the file an event was written to, or null when the write failed or the
     * event was not recorded.
     */
    interface EventCompleteListener {
        public void onComplete(String eventId);
    }

    /**
     * Receives a file name without its .dat suffix after the server accepted the file, just before
     * the file is deleted.
     */
    interface FileSentListener {
        public void onComplete(String fileId);
    }

    private final Context context;
    private final SharedPreferences preferences;
    private final File eventsDir;
    private final ExecutorService executor;
    private final Handler handler;
    /**
     * Milliseconds; replaced by the preference, and by applyConfig where the config gives seconds.
     */
    private long sessionExpiration = 10000;

    // Size of files where events are stored.
    private long maxFileSize;

    // Max number of pending event files.
    private int maxPendingFiles;

    // Maximum frequency at which to send files
    private long maxSendFrequency;

    // URL to send files to.
    private String server;

    // In-progress file to write events.
    private File currentFile;
    /**
     * Name of currentFile without the .dat suffix; reported to EventCompleteListener as the place
     * an event landed.
     */
    private String currentFileId;
    /**
     * Null with channel when no file is open; openCurrentFile uses channel == null to decide
     * whether to start a new file.
     */
    private FileOutputStream outputStream;
    private FileChannel channel;
    /**
     * True once the current file was moved to the analytics directory, so protectFile moves it at
     * most once per file.
     */
    private boolean fileProtected;

    // True if writing failed.  No further attempts will be made to save events.
    private boolean storageFailed;

    // Messages waiting to be sent to target.
    private List<Message> pendingMessages;

    // True if in the process of collecting files.
    private boolean sending;

    // Time of last send.
    private long lastSendTime;

    // True if we have urgent data, so bypass send frequency throttling.
    private boolean urgentPending;

    /**
     * Counts records in the current file, including the environment and location records written
     * on open; closeCurrentFile uses it to drop files holding no caller event.
     */
    private int eventsInFile;

    /**
     * Parent of the analytics directory that holds files with Feedback events; ensureStorageSpace
     * lists only eventsDir, so files moved there are never pruned by the pending-file limit.
     */
    private final File analyticsParentDir;

    long getSessionExpiration() {
        return sessionExpiration;
    }

    /**
     * WeakHashMap-backed, so registering does not keep a listener alive; guarded by synchronizing
     * on the set itself, both here and in the sent-file notification.
     */
    private final Set<FileSentListener> listeners =
        Collections.newSetFromMap(new WeakHashMap<FileSentListener, Boolean>());

    void addListener(FileSentListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Static, so shared by all instances; its value mod 16 becomes the last hex digit of a file
     * id, letting up to 16 files opened in the same millisecond get distinct names.
     */
    private static int fileCounter = 0;

    /**
     * Starts the background thread, makes sure the events directory exists and loads settings from
     * preferences with defaults of 10240-byte files, 20 pending files, no send throttling and
     * 10-second sessions. If the directory cannot be made, eventsDir stays null and enqueue drops
     * every event.
     */
    EventCache(Context context, File parentDir, File analyticsParentDir, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
        // Core size 0, maximum 1 and an unbounded queue: at most one upload runs at a time, and
        // the worker thread ends 10 ms after going idle.
        this.executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        this.analyticsParentDir = analyticsParentDir;

        HandlerThread thread = new HandlerThread("GarroRel", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // Every message to this handler is processed by handleMessage below, one at a time, on the
        // new thread's looper.
        this.handler = new Handler(thread.getLooper(), this);
        File eventsDir = new File(parentDir, "events");
        if (!eventsDir.exists())
            eventsDir.mkdirs();
        if (eventsDir.isDirectory()) {
            this.eventsDir = eventsDir;
        } else {
            this.eventsDir = null;
            Log.w("GarroRel", "Failed to create cache directory, cannot store events.");
        }
        server = preferences.getString("event.server", "https://analytics.example/ac");
        maxFileSize = preferences.getLong("event.max_file_size", 10240L);
        maxPendingFiles = preferences.getInt("event.max_pending_files", 20);
        maxSendFrequency = preferences.getLong("event.max_send_frequency", 0L);
        sessionExpiration = preferences.getLong("event.session_expiration", 10000L);
    }

    /**
     * Returns the .dat files of eventsDir, plus those of the analytics directory when analytics is
     * true, ordered by name; null only when neither directory could be listed. Names begin with a
     * zero-padded hex timestamp, so name order is oldest first.
     */
    private ArrayList<File> listEventFiles(boolean analytics) {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String string) {
                return string.endsWith(".dat");
            }
        };
        File[] analyticsFiles = null;
        if (analytics) {
            // false, so listing never creates the directory.
            File dir = getAnalyticsDir(false);
            if (dir != null)
                analyticsFiles = dir.listFiles(filter);
        }
        File[] eventFiles = eventsDir.listFiles(filter);
        if (eventFiles == null && analyticsFiles == null) {
            return null;
        }
        ArrayList<File> files = new ArrayList<File>();
        if (eventFiles != null)
            Collections.addAll(files, eventFiles);
        if (analyticsFiles != null)
            Collections.addAll(files, analyticsFiles);
        Collections.sort(files);
        // Ordering by name alone interleaves the two directories by timestamp instead of grouping
        // them by path.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
        return files;
    }

    /**
     * Closes the current file, then, when eventsDir holds maxPendingFiles or more files, deletes
     * oldest first until one slot is free. Example: limit 20 with 22 files gives toDelete 3,
     * leaving 19 before a new file is opened. Returns false and sets storageFailed when too few
     * could be deleted.
     */
    private boolean ensureStorageSpace() {
        // Returns without closing the current file, so while a send runs writes keep going into
        // the same file.
        if (sending) {
            // Can't delete, we are in the process of collecting files now.
            return true;
        }
        // Closing here is also how writeEvent rotates a file that grew past maxFileSize: the next
        // write finds channel null and opens a new file.
        closeCurrentFile();
        // false: files moved to the analytics directory are neither counted nor deleted.
        ArrayList<File> files = listEventFiles(false);
        if (files == null) {
            return true;
        }
        int count = files.size();
        if (count >= maxPendingFiles) {
            int toDelete = count - maxPendingFiles + 1;
            // A file that fails to delete is skipped and the next one tried, so toDelete only
            // counts real deletions.
            for (int i = 0; i < count; i++) {
                if (files.get(i).delete()) {
                    toDelete--;
                    if (toDelete <= 0) {
                        break;
                    }
                }
            }
            if (toDelete > 0) {
                // We couldn't delete, so we stop trying.
                Log.w("GarroRel", "Failed to remove expired files, cannot store new events");
                storageFailed = true;
                return false;
            }
        }

        return true;
    }

    /**
     * Reads a public static field by name through reflection; any failure, including a field
     * absent at run time, yields null, which putIfPresent then skips.
     */
    private static Object getStaticField(Class<?> c, String name) {
        try {
            Field f = c.getField(name);
            if (f == null) {
                return null;
            }
            return f.get(null);
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Skips null and empty strings; any other value, including zero or false, is stored.
     */
    private static void putIfPresent(HashMap<String, Object> map, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof String && ((String) value).length() == 0) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Drops the literal "unknown" that Build reports for unset values and prefixes the key, so
     * MODEL is stored as Build.MODEL.
     */
    private static void putBuildField(HashMap<String, Object> map, String key, Object value) {
        if ("unknown".equals(value)) {
            return;
        }
        putIfPresent(map, "Build." + key, value);
    }

    private static void putBuildValue(HashMap<String, Object> map, String key) {
        putBuildField(map, key, getStaticField(Build.class, key));
    }

    /**
     * Collects app, OS, locale, time zone, installer and device-build details into one Environment
     * event; a key is present only when its value is non-null and non-empty.
     */
    private static Event createEnvironmentEvent(Context context) {
        HashMap<String, Object> data = new HashMap<String, Object>();

        putIfPresent(data, "AppVersion", GarroRelCore.getVersionName(context));
        putIfPresent(data, "AppVersionCode", GarroRelCore.getVersionCode(context));
        putIfPresent(data, "AppIdentifier", GarroRelCore.getPackageName(context));
        putIfPresent(data, "OS", "Android");
        putIfPresent(data, "OSVersion", Build.VERSION.RELEASE);
        putIfPresent(data, "OSVersionBuild", Build.VERSION.INCREMENTAL);
        putIfPresent(data, "Lang", GarroRelCore.getLocale(context));
        putIfPresent(data, "Locale", GarroRelCore.getDefaultLocale().getCountry());
        putIfPresent(data, "LocaleId", GarroRelCore.getDefaultLocale().toString());
        putIfPresent(data, "TZ", TimeZone.getDefault().getID());
        putIfPresent(data, "InstallerPackageName", GarroRelCore.getInstallerPackageName(context));

        if (GarroRelCore.isOptedOut(context)) {
            putIfPresent(data, "OptOut", Boolean.TRUE);
        }

        // Put build-related strings.
        putBuildField(data, "ID", Build.ID);
        putBuildField(data, "DISPLAY", Build.DISPLAY);
        putBuildField(data, "PRODUCT", Build.PRODUCT);
        putBuildField(data, "DEVICE", Build.DEVICE);
        putBuildField(data, "BOARD", Build.BOARD);
        putBuildValue(data, "CPU_ABI");
        putBuildValue(data, "CPU_ABI2");
        putBuildValue(data, "MANUFACTURER");
        putBuildField(data, "BRAND", Build.BRAND);
        putBuildField(data, "MODEL", Build.MODEL);
        putBuildValue(data, "BOOTLOADER");
        putBuildValue(data, "HARDWARE");
        putBuildField(data, "TYPE", Build.TYPE);
        putBuildField(data, "TAGS", Build.TAGS);
        putBuildField(data, "FINGERPRINT", Build.FINGERPRINT);
        putBuildField(data, "VERSION.SDK", Build.VERSION.SDK);

        // Name is null; serialize adds the instance, session and advertising ids for this type.
        return new Event(EventType.Environment, null, data);
    }

    /**
     * Works with no file open: a null channel, stream or file throws inside its own try and is
     * ignored. All file state is reset, so the next write opens a new file.
     */
    private void closeCurrentFile() {
        try {
            channel.close();
        } catch (Exception ex) {
            // ignore
        }
        try {
            outputStream.close();
        } catch (Exception ex) {
            // ignore.
        }
        // A count of 0 or 1 means at most the opening environment record was written, so the file
        // is deleted rather than left for upload.
        if (eventsInFile <= 1) {
            try {
                currentFile.delete();
            } catch (Exception ex) {}
        }
        eventsInFile = 0;
        currentFile = null;
        outputStream = null;
        channel = null;
        fileProtected = false;
    }

    /**
     * Returns the open channel, or starts a new file: frees space first, builds a 13-hex-digit id
     * from the low 48 bits of the current time (12 digits) plus one counter digit, and writes an
     * environment record and, when a last location is known, a location record. Example: time
     * 0x18C2A3B4C5D with counter 3 gives 018C2A3B4C5D3.dat. Returns null when space could not be
     * freed.
     */
    @SuppressLint("DefaultLocale")
    private FileChannel openCurrentFile() throws IOException {
        if (channel != null) {
            return channel;
        }
        if (!ensureStorageSpace()) {
            // Note: if don't have space to write, we first clean up and make space.  If we can't do that,
            // we set storageFailed to true.
            return null;
        }
        eventsInFile = 0;
        final int numFiles = 0x10;
        int counter = fileCounter++ % numFiles;
        String id = String.format("%012X%X", System.currentTimeMillis() & 0xFFFFFFFFFFFFL, counter);
        String fileName = String.format("%s.dat", id);
        currentFileId = id;
        currentFile = new File(eventsDir, fileName);
        // FileOutputStream truncates any existing file with the same name.
        outputStream = new FileOutputStream(currentFile);
        channel = outputStream.getChannel();
        fileProtected = false;
        // Always start files with an environment event.
        writeEvent(channel, createEnvironmentEvent(context), null);
        Location location = GarroRelCore.getLastKnownLocation(context);
        if (location != null) {
            Map<String, Object> params = Collections.<String, Object>singletonMap("location", location);
            writeEvent(channel, new Event(EventType.UserData, null, params), null);
        }
        return channel;
    }

    // Field types: 0 = none, 1 = string, 2 = number, 3 = boolean, 4 = location.
    private static byte typeOf(Object value) {
        // Type 0 means the value is skipped by writeValue.
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 3;
        }
        // NaN and infinities get type 0 and are dropped, as are unsupported classes below, so a
        // bad value loses only its field, not the whole event.
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isInfinite(d) || Double.isNaN(d)) {
                return 0;
            }
            return 2;
        }
        if (value instanceof Location) {
            return 4;
        }
        if (!(value instanceof String)) {
            Log.d("GarroRel", "Class " + value.getClass().getName() + " is not supported as a data value");
            return 0;
        }
        return 1;
    }

    /**
     * Turns a typed value into the stored text; Locale.ROOT keeps a dot as decimal separator
     * whatever the device locale is.
     */
    @SuppressLint("DefaultLocale")
    private static String formatValue(byte type, Object value) {
        switch (type) {
            case 0:
                return null;
            case 1:
                return value.toString();
            case 4:
                Location location = (Location) value;
                // Latitude, longitude and accuracy joined by commas, each with 17 significant
                // digits.
                return String.format(java.util.Locale.ROOT, "%.17g,%.17g,%.17g",
                        location.getLatitude(), location.getLongitude(), location.getAccuracy());
            case 2:
                // Only Double and Float get the 17-digit format; integer types use toString, so 42
                // stays "42".
                if (value instanceof Double || value instanceof Float) {
                    return String.format(java.util.Locale.ROOT, "%.17g", ((Number) value).doubleValue());
                }
                return value.toString();
            case 3:
                return (Boolean) value ? "1" : "0";
        }
        return null;
    }

    /**
     * Appends one field as type byte, key, then value; a null value writes nothing, so an id that
     * is null is simply absent from the record.
     */
    private static void writeField(EventWriter fields, byte type, String key, String value) throws IOException {
        if (value == null)
            return;
        fields.write(type);
        fields.writeString(key);
        fields.writeString(value);
    }

    private static void writeValue(EventWriter fields, String key, Object value) throws IOException {
        byte type = typeOf(value);
        if (type == 0) {
            return;
        }
        String data = formatValue(type, value);
        if (data == null) {
            return;
        }
        writeField(fields, type, key, data);
    }

    /**
     * Builds one record: a 4-byte length prefix, the type code, the timestamp, then typed fields —
     * codes 100 and above with empty keys for name and ids, then one field per usable param.
     * Returns null on a write error, and writeEvent then appends nothing.
     */
    private static ByteBuffer serialize(Context context, Event event) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(0x100);
            EventWriter fields = new EventWriter(stream);
            EventType eventType = event.type;

            fields.writeInt(0); // placeholder for size.
            fields.write(event.type.getCode());
            fields.writeLong(event.timestamp);
            if (event.name != null) {
                writeField(fields, (byte) 100, "", event.name);
            }
            // Only these three types carry the instance and session ids.
            if (eventType == EventType.Startup || eventType == EventType.Shutdown || eventType == EventType.Environment) {
                writeField(fields, (byte) 101, "", GarroRelCore.getInstanceId(context));
                writeField(fields, (byte) 107, "", GarroRelCore.getSessionId(context));
            }
            if (event instanceof IdentifiedEvent) {
                writeField(fields, (byte) 102, "", ((IdentifiedEvent) event).eventId);
            }
            if (eventType == EventType.Environment) {
                String advertisingId = GarroRelCore.getAdvertisingId(context);
                if (advertisingId != null) {
                    writeField(fields, (byte) 103, "", advertisingId);
                }
                if (GarroRelCore.isAdTrackingLimited(context)) {
                    writeField(fields, (byte) 104, "", "1");
                }
            }
            Map<String, Object> data = event.params;
            if (data != null) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    writeValue(fields, entry.getKey(), entry.getValue());
                }
            }

            // Need to close to write final bytes.
            fields.close();

            // Get bytes and patch size.
            byte[] bytes = stream.toByteArray();
            // The length excludes the 4-byte prefix itself and is stored low byte first: a 30-byte
            // array stores 26 as 26, 0, 0, 0.
            int size = bytes.length - 4;
            bytes[0] = (byte) (size >> 0 & 0xff);
            bytes[1] = (byte) (size >> 8 & 0xff);
            bytes[2] = (byte) (size >> 16 & 0xff);
            bytes[3] = (byte) (size >> 24 & 0xff);
            return ByteBuffer.wrap(bytes);
        } catch (IOException ex) {
            Log.d("GarroRel", "Error serializing event", ex);
            return null;
        }
    }

    /**
     * Listener exceptions are logged and swallowed so a failing callback cannot abort the write
     * path; a null listener is ignored.
     */
    private static void notifyComplete(EventCompleteListener listener, String id) {
        if (listener != null) {
            try {
                listener.onComplete(id);
            } catch (Exception ex) {
                Log.w("GarroRel", "Error reporting event complete", ex);
            }
        }
    }

    /**
     * Appends one record and forces it to disk. Startup and Shutdown set urgentPending so the next
     * send skips throttling; a Feedback event moves the file to the analytics directory; a file
     * over maxFileSize is closed through ensureStorageSpace so the next event starts a new one.
     */
    private void writeEvent(FileChannel channel, Event event, EventCompleteListener listener) throws IOException {
        boolean success = false;
        try {
            if (event.type == EventType.Startup || event.type == EventType.Shutdown) {
                urgentPending = true;
            }
            ByteBuffer data = serialize(context, event);
            if (data != null) {
                channel.write(data);
                ++eventsInFile;

                // Make sure all is written.
                channel.force(false);
            }
            success = true;
        } finally {
            // In finally so the listener hears back even when write or force throws, with null in
            // that case; the exception still propagates to writeToChannel.
            notifyComplete(listener, success ? currentFileId : null);
        }

        switch (event.type) {
            case Feedback:
                protectFile();
                break;
        }

        // Checked after the write, so a file can exceed maxFileSize by one record before it is
        // closed.
        long size = channel.size();
        if (size > maxFileSize)
            ensureStorageSpace();
    }

    /**
     * Cached once the directory exists; stays null until then, so lookups repeat.
     */
    private File analyticsDir = null;

    private File getAnalyticsDir(boolean create) {
        if (analyticsDir == null) {
            File dir = new File(analyticsParentDir, "analytics");
            // An existing directory (left with queued files by an earlier run) is adopted; it is
            // created only when asked to.
            if (dir.isDirectory() || create && dir.mkdirs()) {
                analyticsDir = dir;
            }
        }
        return analyticsDir;
    }

    /**
     * Renames the current file into the analytics directory under the same name; the open channel
     * keeps writing to the moved file. When the rename fails the file stays in eventsDir and
     * fileProtected stays false, so the next Feedback event tries again.
     */
    private void protectFile() {
        if (fileProtected)
            return;
        File dir = getAnalyticsDir(true);
        if (dir == null)
            return;
        String name = currentFile.getName();
        File newFile = new File(dir, name);
        if (currentFile.renameTo(newFile)) {
            currentFile = newFile;
            fileProtected = true;
        } else {
            Log.d("GarroRel", "Error protecting file " + name);
        }
    }

    // Write event to channel.
    private void writeToChannel(Event event, EventCompleteListener listener) {
        try {
            FileChannel channel = null;
            try {
                channel = openCurrentFile();
            } catch (Exception ex) {
                // writeEvent, which normally notifies, is never reached on this path, so the
                // listener is told null here before the exception goes to the outer catch.
                notifyComplete(listener, null);
                throw ex;
            }
            if (channel == null) {
                Log.e("GarroRel", "Error getting current channel, cannot write event");
                notifyComplete(listener, null);
                return;
            }
            writeEvent(channel, event, listener);
        } catch (Exception ex) {
            closeCurrentFile();
            storageFailed = true;
            Log.e("GarroRel", "Error writing event", ex);
        }
    }

    /**
     * Records a Custom event; args become its params.
     */
    public void logEvent(String name, Map<String, Object> args) {
        enqueue(new Event(EventType.Custom, name, args), null);
    }

    /**
     * Command events are recorded even when the user opted out.
     */
    public void logCommandEvent(String name, Map<String, Object> args) {
        enqueue(new Event(EventType.Command, name, args), null);
    }

    public void log(Event event) {
        enqueue(event, null);
    }

    /**
     * Callable from any thread: it only posts a message, so file work happens on the handler
     * thread in arrival order. When storage has failed or there is no events directory, the event
     * is dropped without notifying the listener.
     */
    public void enqueue(Event event, EventCompleteListener listener) {
        if (storageFailed || eventsDir == null) {
            return;
        }
        boolean record = !GarroRelCore.isOptedOut(context);
        switch (event.type) {
            // Always logged, even when opted out.
            case Feedback:
            case RegisterPush:
            case OpenedPush:
            case AdImpression:
            case AdClick:
            case AdStatus:
            case AdClose:
            case Command:
                record = true;
                break;
        }

        if (record) {
            // The event travels as a Parcelable in the message's Bundle, and obj, which obtain set
            // to the event, is replaced by the listener that case 1 reads back.
            Message msg = Message.obtain(handler, 1, event);
            Bundle data = msg.getData();
            data.putParcelable("event", event);
            msg.obj = listener;
            msg.sendToTarget();
        } else {
            notifyComplete(listener, null);
        }
    }

    /**
     * Logs the start event now and returns it; pass it to stopTimedEvent, which logs the stop
     * event created from it.
     */
    public CustomStartEvent startTimedEvent(String name, Map<String, Object> args) {
        CustomStartEvent event = new CustomStartEvent(name, args);
        log(event);
        return event;
    }

    public void stopTimedEvent(CustomStartEvent start, Map<String, Object> args) {
        log(start.createStopEvent(args));
    }

    /**
     * Updates settings from a server config and persists only values differing from the defaults.
     * A key absent from config removes its stored preference but leaves the in-memory value until
     * the next construction; session_expiration is the only one not removed when absent. Frequency
     * and session expiration arrive in seconds and are stored in milliseconds, e.g. 2.5 becomes
     * 2500.
     */
    void applyConfig(JSONObject config) throws JSONException {
        SharedPreferences.Editor ed = preferences.edit();
        if (config.has("server")) {
            server = config.getString("server");
            if (server == null || "https://analytics.example/ac".equals(server)) {
                ed.remove("event.server");
            } else {
                ed.putString("event.server", server);
            }
        } else {
            ed.remove("event.server");
        }
        if (config.has("max_file_size")) {
            maxFileSize = config.getLong("max_file_size");
            if (maxFileSize == 10240L) {
                ed.remove("event.max_file_size");
            } else {
                ed.putLong("event.max_file_size", maxFileSize);
            }
        } else {
            ed.remove("event.max_file_size");
        }
        if (config.has("max_pending_files")) {
            maxPendingFiles = config.getInt("max_pending_files");
            if (maxPendingFiles == 20) {
                ed.remove("event.max_pending_files");
            } else {
                ed.putInt("event.max_pending_files", maxPendingFiles);
            }
        } else {
            ed.remove("event.max_pending_files");
        }
        if (config.has("max_send_frequency")) {
            // The cast truncates: 0.0015 s gives 1 ms.
            maxSendFrequency = (long) (1000 * config.getDouble("max_send_frequency"));
            if (maxSendFrequency == 0L) {
                ed.remove("event.max_send_frequency");
            } else {
                ed.putLong("event.max_send_frequency", maxSendFrequency);
            }
        } else {
            ed.remove("event.max_send_frequency");
        }
        if (config.has("session_expiration")) {
            sessionExpiration = (long) (1000 * config.getDouble("session_expiration"));
            if (sessionExpiration == 10000L) {
                ed.remove("event.session_expiration");
            } else {
                ed.putLong("event.session_expiration", sessionExpiration);
            }
        }
        ed.apply();
    }

    /**
     * Runs on the executor. Returns null when there is nothing to send or when throttled: without
     * urgent data, a send within maxSendFrequency ms of the last accepted one is skipped, e.g.
     * limit 60000 and last send 30000 ms ago. Otherwise PUTs each file in order and collects those
     * answered with a 2xx status; an exception stops the loop but keeps files already collected.
     */
    private ArrayList<File> sendFiles(ArrayList<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        if (!urgentPending && System.currentTimeMillis() - lastSendTime <= maxSendFrequency) {
            return null;
        }
        ArrayList<File> sent = new ArrayList<File>();
        try {
            URI uri = URI.create(server);
            for (File file : files) {
                // Strips the extension to get the id built by openCurrentFile.
                String name = file.getName().replaceFirst(".dat$", "");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("X-GarroRel-FileID", name);
                AdHttpClient.AdHttpResponse response = AdHttpClient.putFile(context, uri.toURL(), headers, file,
                    "application/x-ap-analytic");
                JSONObject result = null;
                // A JSON body is parsed whatever the status, so a config in an error response is
                // still applied.
                if (JsonUtils.isJsonContentType(response.contentType)) {
                    result = JsonUtils.parseJson(response.body);
                }
                if (response.statusCode >= 200 && response.statusCode < 300) {
                    sent.add(file);
                    Log.d("GarroRel", "File " + name + " successfully sent");
                }
                if (result != null) {
                    try {
                        JSONObject config = result.optJSONObject("config");
                        if (config != null) {
                            GarroRelCore.processServerMessage(context, config);
                        }
                    } catch (Exception ex) {
                        Log.e("GarroRel", "Error processing config", ex);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("GarroRel", "Error while sending files", ex);
        }
        // Advances only when a file was accepted, so failed attempts do not delay the next try.
        if (!sent.isEmpty()) {
            lastSendTime = System.currentTimeMillis();
        }
        return sent;
    }

    /**
     * Starts a send unless one is running; while sending, the given messages are parked in
     * pendingMessages and replayed when case 5 ends the send. On the executor it posts sent files
     * (3), messages to replay (4) and the finish marker (5), in that order, to the same handler.
     */
    private void flushQueued(final List<Message> messages) {
        if (sending) {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<Message>();
            }
            if (messages != null) {
                pendingMessages.addAll(messages);
            }
            return;
        }
        // Stays true until case 5, which arrives after 3 and 4 because the executor posts them in
        // order to one handler.
        sending = true;

        // We disallow events being appended to current file by closing the file.
        closeCurrentFile();

        // Get the list of files as of now.
        final ArrayList<File> files = listEventFiles(true);

        // The file list is captured before the task is queued; files created later wait for the
        // next flush.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> sent = sendFiles(files);
                if (sent != null && !sent.isEmpty())
                    Message.obtain(handler, 3, sent).sendToTarget();
                if (messages != null && !messages.isEmpty())
                    Message.obtain(handler, 4, messages).sendToTarget();
                // Posted whether or not anything was sent, so the sending flag gets cleared.
                handler.sendEmptyMessage(5);
            }
        });
    }

    /**
     * Code 2 with a null obj queues behind writes already enqueued, so those land in the file
     * before it is closed for sending.
     */
    public void flush() {
        handler.sendEmptyMessage(2);
    }

    /**
     * delay is in milliseconds.
     */
    public void flushDelayed(long delay) {
        handler.sendEmptyMessageDelayed(2, delay);
    }

    /**
     * Returning false for an unknown code lets the Handler fall back to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                Event event = msg.getData().getParcelable("event");
                EventCompleteListener listener = (EventCompleteListener) msg.obj;
                writeToChannel(event, listener);
                break;
            }
            case 3: {
                @SuppressWarnings("unchecked")
                Collection<File> files = (Collection<File>) msg.obj;
                // Listeners hear each file id before its file is deleted; the result of delete is
                // not checked.
                for (File f : files) {
                    String name = f.getName().replaceFirst(".dat$", "");
                    synchronized (listeners) {
                        for (FileSentListener l : listeners) {
                            try {
                                l.onComplete(name);
                            }
                            catch (Exception ex) {
                                Log.w("GarroRel", "Error reporting file sent", ex);
                            }
                        }
                    }
                    f.delete();
                }
                break;
            }
            case 2: {
                @SuppressWarnings("unchecked")
                List<Message> messages = (List<Message>) msg.obj;
                flushQueued(messages);
                break;
            }
            case 4: {
                @SuppressWarnings("unchecked")
                Collection<Message> messages = (Collection<Message>) msg.obj;
                // Resends messages parked during an earlier send; an exception from one resend is
                // ignored so the rest still go out.
                for (Message message : messages) {
                    try {
                        message.sendToTarget();
                    } catch (Exception ex) {}
                }
                break;
            }
            case 5: {
                // When messages were parked during the send, another flush starts at once and
                // urgentPending is kept for it; otherwise the urgent flag is cleared.
                sending = false;
                if (pendingMessages != null) {
                    List<Message> messages = pendingMessages;
                    pendingMessages = null;
                    flushQueued(messages);
                } else {
                    urgentPending = false;
                }
                break;
            }
            default: return false;
        }
        return true;
    }
}
