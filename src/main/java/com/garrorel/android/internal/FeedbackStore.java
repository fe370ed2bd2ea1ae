package com.garrorel.android.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;

import com.garrorel.android.GarroRel;
import com.garrorel.android.PushMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API for storing and retrieving feedback messages. Internal method calls enqueue work onto an
 * internal worker thread, but return immediately.
 */
final class FeedbackStore extends SQLiteOpenHelper implements EventCache.FileSentListener {
    
    // Thread for executing background SQLite operations
    private final ExecutorService executor =
        new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    
    // Sync token used while none has been stored, and the marker stored once a message was sent
    private static final String WIRE_TOKEN_NONE = "-";
    private static final String WIRE_TOKEN_UPDATED = "+";
    
    /**
     * Maps {@link FeedbackMessage.DeliveryState} values to and from the state codes stored
     * in the feedback table.
     */
    private static class State {
        public static final int DeliveryPending = 0x00;
        public static final int FromServer = 0x01;
        public static final int FromPush = 0x02;
        public static final int Delivered = 0x10;
        public static final int DeliveryError = 0x100;
        
        public static int toStateCode(FeedbackMessage.DeliveryState state) {
            // Server and push messages are stored as delivered, with the flag of their source
            switch (state) {
            case DeliveryPending:
                return State.DeliveryPending;
            case Delivered:
                return State.Delivered;
            case FromPush:
                return 0x12;
            case FromServer:
                return 0x11;
            case DeliveryError:
                return State.DeliveryError;
            default:
                return State.DeliveryPending;
            }
        }
        
        public static FeedbackMessage.DeliveryState fromStateCode(int stateCode) {
            if (stateCode == State.DeliveryPending)
                return FeedbackMessage.DeliveryState.DeliveryPending;
            if ((stateCode & State.FromServer) == State.FromServer)
                return FeedbackMessage.DeliveryState.FromServer;
            if ((stateCode & State.FromPush) == State.FromPush)
                return FeedbackMessage.DeliveryState.FromPush;
            if ((stateCode & State.Delivered) == State.Delivered)
                return FeedbackMessage.DeliveryState.Delivered;
            if ((stateCode & State.DeliveryError) == State.DeliveryError)
                return FeedbackMessage.DeliveryState.DeliveryError;
            return null;
        }
    }
    
    /**
     * Field IDs for the feedback_config table.
     */
    private static class ConfigField {
        public static final int SYNC_TOKEN = 1;
        public static final int READ_OFFSET = 2;
        public static final int READ_DATE = 3;
    }
    
    /**
     * Listener interface for feedback state changes.
     */
    interface ChangeListener {
        public void onChanged();
    }
    
    /**
     * Callback for message fetch operations.
     */
    interface MessagesCallback {
        /**
         * Invoked with an array of {@link FeedbackMessage}s constrained by the limit passed
         * to the {@link FeedbackStore#fetchMessages(Date, long, com.garrorel.android.internal.FeedbackStore.MessagesCallback) fetchMessages}
         * call. In the event of an error, <code>null</code> will be passed to this method.
         * @param messages
         */
        public void onMessages(ArrayList<FeedbackMessage> messages);
    }

    /**
     * Callback for message send operations.
     */
    interface SendCallback {
        /**
         * Invoked once a send operation has completed, or right away for an empty message.
         */
        public void onSent();
    }
    
    /**
     * Callback for accessing the contents of the config table.
     */
    interface TokenCallback {
        public void onToken(String syncToken);
    }
    
    private final Context context;
    private final EventCache analytics;
    
    void addChangeListener(ChangeListener listener) {
        synchronized (changeListeners) {
            changeListeners.add(listener);
        }
    }
    
    void removeChangeListener(ChangeListener listener) {
        synchronized (changeListeners) {
            changeListeners.remove(listener);
        }
    }
    
    private void notifyChangeListeners() {
        // Notify on main thread to avoid synchronization issues in listeners
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                synchronized(changeListeners) {
                    for (ChangeListener listener : changeListeners) {
                        try {
                            listener.onChanged();
                        } catch (Exception ex) {
                            Log.e("GarroRel", "Error reporting feedback changes", ex);
                        }
                    }
                }
            }
        });
    }
    
    private final AtomicLong unreadCount = new AtomicLong(0);
    private final Set<GarroRel.OnUnreadFeedbackCountChangeListener> unreadListeners =
        Collections.newSetFromMap(new WeakHashMap<GarroRel.OnUnreadFeedbackCountChangeListener, Boolean>());
    private final Set<ChangeListener> changeListeners =
        Collections.newSetFromMap(new WeakHashMap<FeedbackStore.ChangeListener, Boolean>());
    
    /**
     * Adds a weak reference to a listener for unread feedback count change callbacks.
     * @param listener
     */
    void addUnreadListener(GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        synchronized (unreadListeners) {
            unreadListeners.add(listener);
        }
    }
    
    void removeUnreadListener(GarroRel.OnUnreadFeedbackCountChangeListener listener) {
        synchronized (unreadListeners) {
            unreadListeners.remove(listener);
        }
    }
    
    private void notifyUnreadCount(final long unreadCount) {
        // Notify on main thread to avoid synchronization issues in listeners
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                synchronized(unreadListeners) {
                    for (GarroRel.OnUnreadFeedbackCountChangeListener listener : unreadListeners) {
                        try {
                            listener.onUnreadFeedbackCountChange(unreadCount);
                        } catch (Exception ex) {
                            Log.e("GarroRel", "Error reporting unread feedback count changes", ex);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Precondition: must be called with open readable or writable SQLiteDatabase.
     * @return the current feedback message offset
     */
    private static long readOffset(SQLiteDatabase db) {
        long offset = 0;
        String offsetStr = readConfig(db, ConfigField.READ_OFFSET);
        if (offsetStr != null)
            offset = Long.valueOf(offsetStr);
        
        // Reset offset to 0
        writeConfig(db, ConfigField.READ_OFFSET, null);
        
        return offset;
    }
    
    /**
     * Precondition: must be called with open readable or writable SQLiteDatabase.
     * @return the count of replies set after the read_date value set in config
     */
    private static long countUnread(SQLiteDatabase db) {
        // Read read date value. This is set by markRead() and by sync responses
        String lastReadDate = readConfig(db, ConfigField.READ_DATE);
        
        // If no lastReadDate found, take the date of the reply at the stored offset,
        // counting back from the newest reply
        if (lastReadDate == null) {
            long offset = readOffset(db);
            Cursor offsetCursor =
                db.rawQuery("SELECT message_date FROM feedback WHERE is_reply ORDER BY message_date DESC LIMIT 1 OFFSET "+offset, null);
            try {
                if (offsetCursor.moveToFirst()) {
                    lastReadDate = Long.toString(offsetCursor.getLong(0));
                    writeConfig(db, ConfigField.READ_DATE, lastReadDate);
                }
            } finally {
                offsetCursor.close();
            }
        }
        
        // If no read date, all replies should be counted. Otherwise, count replies after
        // the read date
        long ret = 0;
        try {
            if (lastReadDate == null)
                lastReadDate = "0";
            Cursor countCursor =
                db.query("feedback", new String[] { "COUNT(*)" }, "is_reply AND message_date>?", new String[] { lastReadDate }, null, null, null);
            try {
                if (countCursor.moveToFirst()) {
                    ret = countCursor.getLong(0);
                }
            } finally {
                countCursor.close();
            }
        } catch (Exception ex) {
            Log.w("GarroRel", "Error reading unread count", ex);
        }

        return ret;
    }
    
    /**
     * Returns the current unread feedback message count.
     * @return the current unread feedback message count
     */
    long getUnreadCount() {
        return unreadCount.get();
    }
    
    FeedbackStore(Context ctxt, EventCache analytics) {
        super(ctxt, "GarroRel-feedback", null, 3);
        this.context = ctxt;
        this.analytics = analytics;
        analytics.addListener(this);
    }
    
    /**
     * Called when a database is created for the first time. This is where the
     * creation of database tables and the initial population of the tables
     * should happen.
     * @param  db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE feedback " +
                "(message_date INTEGER PRIMARY KEY," +
                "is_reply INTEGER NOT NULL DEFAULT 0," +
                "message TEXT NOT NULL," +
                "sync_id TEXT COLLATE BINARY," +
                "state INTEGER NOT NULL DEFAULT 0," +
                "file_id TEXT COLLATE BINARY)");
        db.execSQL("CREATE TABLE feedback_config " +
                "(field_id INTEGER PRIMARY KEY," +
                "data TEXT COLLATE BINARY NOT NULL)");
    }
    
    /**
     * Called when a database needs to be upgraded. The {@link SQLiteDatabase}
     * passed to this method is already in a transaction.
     * @param db the database
     * @param oldVersion the old database version
     * @param newVersion the new database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Wipe all tables and recreate them
        db.execSQL("DROP TABLE IF EXISTS feedback");
        db.execSQL("DROP TABLE IF EXISTS feedback_config");
        onCreate(db);
    }
    
    /**
     * Called when a database needs to be downgraded; handled the same way as
     * {@link #onUpgrade}.
     * @param db the database
     * @param oldVersion the old database version
     * @param newVersion the new database version
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        
        // Load state from database (or set to default)
        syncToken = readConfig(db, ConfigField.SYNC_TOKEN);
        if (syncToken == null)
            syncToken = WIRE_TOKEN_NONE;
        pendingFileIds = loadPendingFileIds(db);
        long unreadCount = countUnread(db);
        if (this.unreadCount.getAndSet(unreadCount) != unreadCount) {
            notifyUnreadCount(unreadCount);
        }
    }
    
    //
    // Helper functions for threadsafe access to SQLite
    //
    
    private static abstract class NoopTaskCallback<T> implements TaskCallback<T> {
        @Override public void onSuccess(T ref) {}
        @Override public void onFailure(T ref, Throwable ex) {}
    }
    
    /**
     * Callback for asynchronous database operations.
     * @param <T> the type of reference value to pass to the success and failure callbacks
     */
    private static interface TaskCallback<T> {
        /**
         * Execute on the background thread.
         * @param ref the object reference passed at the beginning of the
         * discrete task execution
         * @param db the {@link SQLiteDatabase} instance for executing database operations
         */
        public void onRun(T ref, SQLiteDatabase db);
        
        /**
         * Invoked on successful task execution.
         * @param ref the object reference passed at the beginning of the
         * discrete task execution
         */
        public void onSuccess(T ref);
        
        /**
         * Invoked on failed task execution. This method will only be invoked
         * if the task throws during execution.
         * @param ref the object reference passed at the beginning of the
         * discrete task execution
         * @param t a throwable thrown by the task execution
         */
        public void onFailure(T ref, Throwable t);
    }
    
    /**
     * Run a database activity in a writeable database transaction.
     *
     * @param closeDb if true, close database after transaction completion
     * @param ref a "thread-safe" object reference to be passed back to the
     * result callbacks
     * @param callback TaskCallback for the task activities
     */
    private <T> void runTransaction(final boolean closeDb, final T ref, final TaskCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override public void run() {
                SQLiteDatabase db = getWritableDatabase();
                db.acquireReference();
                db.beginTransaction();
                boolean success = false;
                try {
                    callback.onRun(ref, db);
                    success = true;
                    db.setTransactionSuccessful();
                } catch (Throwable t) {
                    callback.onFailure(ref, t);
                    return;
                } finally {
                    try {
                        db.endTransaction();
                        if (success) {
                            callback.onSuccess(ref);
                        }
                    } finally {
                        db.releaseReference();
                        if (closeDb)
                            db.close();
                    }
                }
            }
        });
    }
    
    /**
     * Get a readable database (or none, if it does not exist and not allowed to be created) and pass it to a {@link TaskCallback}.
     * @param create if <code>false</code>, the database will not be created if it does not exist.
     * @param ref a "thread-safe" object reference to be passed back to the
     * result callbacks
     * @param callback TaskCallback for the task activities
     */
    private <T> void runReadable(final boolean create, final T ref, final TaskCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override public void run() {
                SQLiteDatabase db = getReadableOrNull(create);
                if (db == null) {
                    callback.onSuccess(ref);
                    return;
                }
                db.acquireReference();
                try {
                    callback.onRun(ref, db);
                    callback.onSuccess(ref);
                } catch (Throwable t) {
                    callback.onFailure(ref, t);
                    return;
                } finally {
                    db.releaseReference();
                }
            }
        });
    }
    
    /**
     * Get a writable database (or none, if it does not exist and not allowed to be created) and pass it to a {@link TaskCallback}.
     * @param create if <code>false</code>, the database will not be created if it does not exist.
     * @param ref a "thread-safe" object reference to be passed back to the
     * result callbacks
     * @param callback TaskCallback for the task activities
     */
    private <T> void runWritable(final boolean create, final T ref, final TaskCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override public void run() {
                SQLiteDatabase db = getWritableOrNull(create);
                if (db == null) {
                    callback.onSuccess(ref);
                    return;
                }
                db.acquireReference();
                try {
                    callback.onRun(ref, db);
                    callback.onSuccess(ref);
                } catch (Throwable t) {
                    callback.onFailure(ref, t);
                    return;
                } finally {
                    db.releaseReference();
                }
            }
        });
    }
    
    private void resetState() {
        pendingFileIds = new HashSet<String>();
        syncToken = WIRE_TOKEN_NONE;
    }
    
    private SQLiteDatabase getWritableOrNull(boolean create) {
        synchronized(this) {
            if (!create) {
                File path = context.getDatabasePath("GarroRel-feedback");
                if (!path.exists()) {
                    resetState();
                    return null;
                }
            }
            return super.getWritableDatabase();
        }
    }
    
    private SQLiteDatabase getReadableOrNull(boolean create) {
        synchronized(this) {
            if (!create) {
                File path = context.getDatabasePath("GarroRel-feedback");
                if (!path.exists()) {
                    resetState();
                    return null;
                }
            }
            return super.getReadableDatabase();
        }
    }
    
    
    //
    // File send completion handling
    //
    
    private HashSet<String> pendingFileIds = null;
    private String syncToken = null;
    
    /**
     * Read a feedback config value. Only to be called by the worker thread.
     * @param db open, readable database
     * @param fieldId ID of the field to read
     * @return the config value
     */
    private static String readConfig(SQLiteDatabase db, int fieldId) {
        try {
            Cursor tokenCursor =
                db.query("feedback_config",
                        new String[] { "data" },
                        "field_id="+fieldId,
                        null, null, null, null);
            try {
                if (tokenCursor.moveToFirst()) {
                    return tokenCursor.getString(0);
                }
            } finally {
                tokenCursor.close();
            }
        } catch (Exception ex) {
            Log.w("GarroRel", "Error reading feedback config", ex);
        }
        return null;
    }
    
    /**
     * Write a feedback config value. Only to be called by the worker thread.
     * @param db open, writable database
     * @param fieldId ID of the field to write
     * @param fieldValue
     * @throws SQLException
     */
    private static void writeConfig(SQLiteDatabase db, int fieldId, String fieldValue) throws SQLException {
        if (fieldValue == null) {
            SQLiteStatement deleteTokenStmt =
                db.compileStatement("DELETE FROM feedback_config WHERE field_id=?");
            try {
                deleteTokenStmt.bindLong(1, fieldId);
                deleteTokenStmt.execute();
            } finally {
                deleteTokenStmt.close();
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("field_id", fieldId);
            values.put("data", fieldValue);
            db.insertWithOnConflict("feedback_config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
    
    /**
     * Pass the sync token to the callback from the worker thread. The database is opened
     * first if it exists, so the stored token is loaded.
     * @param onToken
     */
    void fetchSyncToken(final TokenCallback onToken) {
        runReadable(false,
            new HashMap<String, String>(), new TaskCallback<HashMap<String, String>>() {
                @Override public void onRun(HashMap<String, String> ref, SQLiteDatabase db) {
                    // Opening the database already loaded the token in onOpen
                }
                
                @Override public void onSuccess(HashMap<String, String> ref) {
                    if (syncToken == null)
                        syncToken = WIRE_TOKEN_NONE;
                    onToken.onToken(syncToken);
                }
                
                @Override public void onFailure(HashMap<String, String> ref, Throwable t) {
                    onToken.onToken(WIRE_TOKEN_NONE);
                }
        });
    }
    
    /**
     * Called when a feedback file has been sent; marks its messages as delivered.
     */
    @Override
    public void onComplete(final String fileId) {
        runWritable(false,
            null, new NoopTaskCallback<Void>() {
                @Override public void onRun(Void ref, SQLiteDatabase db) {
                    if (pendingFileIds.contains(fileId)) {
                        ContentValues values = new ContentValues();
                        values.put("state", State.toStateCode(FeedbackMessage.DeliveryState.Delivered));
                        db.update("feedback", values, "file_id=?", new String[] { fileId });
                    }
                }
                
                @Override public void onSuccess(Void ref) {
                    pendingFileIds.remove(fileId);
                    notifyChangeListeners();
                }
        });
    }
    
    /**
     * Deletes pending messages having a file ID that are older than the newest
     * non-pending message without a file ID.
     * @param db open writable database
     */
    private static void deleteStaleFileIds(SQLiteDatabase db) {
        try {
            db.execSQL("DELETE FROM feedback WHERE state=0 AND file_id NOT NULL AND message_date < " +
                    "(SELECT MAX(message_date) FROM feedback WHERE state!=0 AND file_id IS NULL)");
        } catch (Exception ex) {
            Log.e("GarroRel", "Error clearing old fileIds", ex);
        }
    }
    
    /**
     * Called to populate initial feedback upload set of file IDs, which are used to update
     * feedback message delivery state.
     * @param db readable or writable database
     * @return hashset of file IDs
     */
    private static HashSet<String> loadPendingFileIds(SQLiteDatabase db) throws SQLException {
        deleteStaleFileIds(db);
        HashSet<String> ret = new HashSet<String>();
        
        Cursor cursor =
            db.rawQuery("SELECT DISTINCT file_id FROM feedback WHERE file_id IS NOT NULL AND "+
                    "is_reply=0 AND state="+State.DeliveryPending, null);
        try {
            while (cursor.moveToNext()) {
                ret.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        
        return ret;
    }

    //
    // Add feedback to DB
    //
    
    /**
     * Store a reply received by push, unless a message with its sync ID already exists.
     * Must be called from the worker thread.
     * @param ret a map that receives "stored_messages" and "unread_count" when the message
     * is stored
     * @param db open writable database
     * @param message push message data
     */
    private static void storePushMessage(HashMap<String, Object> ret, SQLiteDatabase db, PushMessage message) {
        if (message.contentText == null || message.contentText.length() == 0)
            return;
        
        // Decode message from PushMessage
        String msgContent = message.contentText.toString();
        if (message.mrStart != null) {
            int start = message.mrStart;
            int length = msgContent.length() - start;
            if (message.mrLength != null)
                length = message.mrLength;
            try {
                msgContent = msgContent.substring(start, start+length);
            } catch (Exception ex) {
                Log.e("GarroRel", "Error extracting message substring", ex);
            }
        }
        
        {
            // Ignore push notification if already synced from server
            Cursor alreadyExists =
                db.rawQuery("SELECT 1 FROM feedback WHERE sync_id=? LIMIT 1",
                        new String[] { message.syncId });
            try {
                if (alreadyExists.moveToFirst())
                    return;
            } finally {
                alreadyExists.close();
            }
        }
        
        SQLiteStatement sqliteInsert = null;
        try {
            sqliteInsert = db.compileStatement(
                "INSERT OR REPLACE INTO feedback " +
                        "(message_date,is_reply,message,sync_id,state)" +
                        " VALUES (?,?,?,?,?)");
            
            Long timestamp = message.fbDate;
            String syncId = message.syncId;
            if (timestamp == null)
                return;
            
            sqliteInsert.bindLong(1, timestamp);
            sqliteInsert.bindLong(2, 1);
            sqliteInsert.bindString(3, msgContent);
            if (syncId != null)
                sqliteInsert.bindString(4, syncId);
            else
                sqliteInsert.bindNull(4);
            sqliteInsert.bindLong(5, State.toStateCode(FeedbackMessage.DeliveryState.FromPush));
            sqliteInsert.execute();
        } finally {
            if (sqliteInsert != null) {
                sqliteInsert.close();
            }
        }
        
        // Set return values
        ret.put("stored_messages", true);
        ret.put("unread_count", countUnread(db));
    }
    
    /**
     * Handle a remote push message, storing it in the database and queueing
     * notification on the main looper. 
     * @param message PushMessage data
     */
    final void onPushMessage(final PushMessage message) {
        String syncId = message.syncId;
        Long timestamp = message.fbDate;
        if (syncId == null || timestamp == null || message.contentText == null || message.contentText.length() == 0) {
            Log.e("GarroRel", "Unexpected feedback push reply");
            return;
        }
        
        runTransaction(true,
            new HashMap<String, Object>(), new NoopTaskCallback<HashMap<String, Object>>() {
                @Override public void onRun(HashMap<String, Object> map, SQLiteDatabase db) {
                    storePushMessage(map, db, message);
                }
                
                @Override public void onSuccess(HashMap<String, Object> map) {
                    Long unreadCount = (Long)map.get("unread_count");
                    if (unreadCount != null)
                        if (FeedbackStore.this.unreadCount.getAndSet(unreadCount) != unreadCount)
                            notifyUnreadCount(unreadCount);
                    if (map.containsKey("stored_messages"))
                        notifyChangeListeners();
                }
                
                @Override public void onFailure(HashMap<String, Object> map, Throwable ex) {
                    Log.e("GarroRel", "Error storing feedback push data", ex);
                }
        });
    }
    
    /**
     * Store messages from a sync response message in the database
     * must be called from the worker thread.
     * @param ret a map that receives "stored_messages" if any message was stored, and
     * "unread_count"
     * @param db open writable database
     * @param messages data from sync response, or null when it has none
     * @param syncToken syncToken after all messages inserted
     */
    private static void storeSyncedMessages(HashMap<String, Object> ret, SQLiteDatabase db, JSONArray messages, String syncToken) {
        boolean changed = false;
        SQLiteStatement sqliteDelete = null, sqliteInsert = null;
        try {
            // Compile INSERT and DELETE statements
            sqliteDelete = db.compileStatement(
                    "DELETE FROM feedback WHERE sync_id=?");
            sqliteInsert = db.compileStatement(
                "INSERT OR REPLACE INTO feedback " +
                        "(message_date,is_reply,message,sync_id,state)" +
                        " VALUES (?,?,?,?,?)");
            
            writeConfig(db, ConfigField.SYNC_TOKEN, syncToken);
            Long lastReadDate = null;
            
            int numMessages = messages != null ? messages.length() : 0;
            for (int idx = 0; idx < numMessages; ++idx) {
                JSONObject attr = messages.optJSONObject(idx);
                if (attr == null) {
                    continue;
                }
                
                String syncId = JsonUtils.getString(attr, "sync_id");
                if (syncId != null) {
                    sqliteDelete.bindString(1, syncId);
                    sqliteDelete.execute();
                }
                
                Long timestamp = attr.has("created") ? attr.optLong("created") : null;
                Boolean isReply = attr.has("is_reply") ? attr.optBoolean("is_reply") : null;
                String message = JsonUtils.getString(attr, "message");
                boolean isRead = attr.optBoolean("is_read", false);
                if (timestamp == null || isReply == null || message == null) {
                    continue;
                }
                
                // Detect read date
                if (isReply && isRead) {
                    lastReadDate = timestamp;
                }
                
                sqliteInsert.bindLong(1, timestamp);
                sqliteInsert.bindLong(2, isReply ? 1 : 0);
                sqliteInsert.bindString(3, message);
                if (syncId != null)
                    sqliteInsert.bindString(4, syncId);
                else
                    sqliteInsert.bindNull(4);
                sqliteInsert.bindLong(5, State.toStateCode(FeedbackMessage.DeliveryState.FromServer));
                sqliteInsert.execute();
                
                changed = true;
            }
            
            // Set new read date
            if (lastReadDate != null)
                writeConfig(db, ConfigField.READ_DATE, lastReadDate.toString());
        } finally {
            if (sqliteDelete != null) {
                sqliteDelete.close();
            }
            if (sqliteInsert != null) {
                sqliteInsert.close();
            }
        }
        
        // Set return values
        if (changed) {
            ret.put("stored_messages", true);
        }
        ret.put("unread_count", countUnread(db));
    }
    
    /**
     * Handle a sync response, storing it in the database and queueing
     * notification on the main looper. 
     * @param responseBody response body
     */
    final void onSyncResponse(final JSONObject responseBody) {
        final JSONArray messages = responseBody.optJSONArray("messages");
        final String sync_token = JsonUtils.getString(responseBody, "sync_token");
        
        runTransaction(true,
            new HashMap<String, Object>(), new NoopTaskCallback<HashMap<String, Object>>() {
                @Override public void onRun(HashMap<String, Object> map, SQLiteDatabase db) {
                    // Nothing needs to be stored if no messages are returned and the
                    // syncToken is unchanged
                    if (messages != null && messages.length() != 0 || syncToken == null || !syncToken.equals(sync_token)) {
                        storeSyncedMessages(map, db, messages, sync_token);
                    }
                }
                
                @Override public void onSuccess(HashMap<String, Object> map) {
                    syncToken = sync_token;
                    Long unreadCount = (Long)map.get("unread_count");
                    if (unreadCount != null)
                        if (FeedbackStore.this.unreadCount.getAndSet(unreadCount) != unreadCount)
                            notifyUnreadCount(unreadCount);
                    if (map.containsKey("stored_messages")) {
                        notifyChangeListeners();
                    }
                }
                
                @Override public void onFailure(HashMap<String, Object> map, Throwable ex) {
                    Log.e("GarroRel", "Error storing feedback data", ex);
                }
        });
    }
    
    /**
     * Fetch messages from the database on the worker thread.
     * @param before if present, fetch messages earlier than this date. otherwise,
     * the earliest available messages will be fetched.
     * @param limit limit the number of messages fetched
     * @param callback receives the fetched messages on the worker thread
     */
    final void fetchMessages(final Date before, final long limit, final MessagesCallback callback) {
        runReadable(false,
            new ArrayList<FeedbackMessage>(),
            new TaskCallback<ArrayList<FeedbackMessage>>() {
                @Override public void onRun(ArrayList<FeedbackMessage> messages, SQLiteDatabase db) {
                    // Fetch oldest available or messages before a specified date
                    long before_timestamp = Long.MAX_VALUE;
                    if (before != null) {
                        before_timestamp = before.getTime();
                    }
                    Cursor cursor =
                        db.rawQuery("SELECT message_date,is_reply,message,sync_id,state FROM feedback "+
                                "WHERE message_date<"+before_timestamp+
                                " ORDER BY message_date LIMIT "+limit, null);
                    try {
                        while (cursor.moveToNext()) {
                            Date message_date = new Date(cursor.getLong(0));
                            boolean is_reply = cursor.getInt(1) != 0;
                            String message = cursor.getString(2);
                            String sync_id = cursor.getString(3);
                            FeedbackMessage.DeliveryState state = State.fromStateCode(cursor.getInt(4));
                            messages.add(new FeedbackMessage(message_date, is_reply, message, state, sync_id));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                
                @Override public void onSuccess(ArrayList<FeedbackMessage> messages) {
                    callback.onMessages(messages);
                }
                
                @Override public void onFailure(ArrayList<FeedbackMessage> messages, Throwable ex) {
                    Log.e("GarroRel", "Error executing fetch messages", ex);
                    callback.onMessages(null);
                }
        });
    }
    
    private static long maxMessageDate(SQLiteDatabase db, boolean onlyReplies) {
        long ret = 0;
        try {
            if (db == null)
                return ret;
            Cursor cursor = db.rawQuery("SELECT MAX(message_date) FROM feedback" +
                    (onlyReplies ? " WHERE is_reply" : ""), null);
            try {
                cursor.moveToFirst();
                ret = cursor.getLong(0);
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {}
        return ret;
    }
    
    /**
     * Mark all messages as read, logging a 'read' action to the server and
     * notifying the unread listener.
     */
    final void markRead() {
        runWritable(false,
                new AtomicLong(-1), new NoopTaskCallback<AtomicLong>() {
                    @Override public void onRun(AtomicLong readDate, SQLiteDatabase db) {
                        if (unreadCount.get() == 0) {
                            return; // already read
                        }
                        writeConfig(db, ConfigField.READ_DATE, Long.toString(maxMessageDate(db, true)));
                        readDate.set(maxMessageDate(db, true));
                    }
                    
                    @Override public void onSuccess(AtomicLong readDate) {
                        if (readDate.get() == -1) {
                            return; // already read
                        }
                        if (unreadCount.getAndSet(0) == 0) {
                            return; // already read
                        }
                        
                        Map<String, Object> attr = Collections.<String, Object>singletonMap("read_date", readDate.get());
                        analytics.log(new Event(Event.EventType.Feedback, "read", attr));
                        
                        notifyUnreadCount(0);
                        analytics.flushDelayed(30000);
                    }
                    
                    @Override public void onFailure(AtomicLong readDate, Throwable ex) {
                        Log.e("GarroRel", "Error marking feedback messages as read", ex);
                    }
        });
    }
    
    /**
     * Trims the message, and then posts a message with the given meta
     * data attributes (will consume the "from" property if present,
     * sending it as a separate field)
     * @param message
     * @param meta
     */
    final void sendMessage(String message, Map<String, Object> meta, SendCallback callback) {
        if (message != null) {
            message = message.trim();
            if (message.isEmpty()) {
                message = null;
            }
        }
        postMessage(message, meta, callback);
    }
    
    /**
     * Post a message with the given meta data attributes. (will consume the "from" property if
     * present, sending it as a separate field)
     * @param message
     * @param meta
     */
    private void postMessage(final String message, Map<String, Object> meta, final SendCallback callback) {
        if (message == null || message.isEmpty()) {
            Log.d("GarroRel", "Empty feedback message; not sending");
            if (callback != null)
                callback.onSent();
            return;
        }
        
        // Build event attributes
        if (meta == null)
            meta = Collections.emptyMap();
        final Map<String, Object> attrs = new HashMap<String, Object>();
        
        // Consume the "from" property if present
        if (!meta.isEmpty()) {
            String from = (String)meta.get("from");
            if (from != null) {
                Map<String, Object> metaCopy = new HashMap<String, Object>(meta);
                metaCopy.remove("from");
                if (!metaCopy.isEmpty()) {
                    attrs.put("meta", metaCopy);
                }
                attrs.put("from", from);
            } else {
                attrs.put("meta", meta);
            }
        }
        
        // Put message and generate random ID
        attrs.put("message", message);
        final UUID syncId = UUID.randomUUID();
        attrs.put("sync_id", syncId.toString());
        
        // Continue on the worker thread
        fetchSyncToken(new TokenCallback() {
            @Override public void onToken(String token) {
                // Generate event
                attrs.put("sync_token", token);
                final Event event = new Event(Event.EventType.Feedback, null, attrs);
                analytics.enqueue(event, new EventCache.EventCompleteListener() {
                    @Override
                    public void onComplete(final String fileId) {
                        // Notify caller
                        if (callback != null) {
                            try {
                                callback.onSent();
                            } catch (Exception ex) {
                                Log.w("GarroRel", "Error reporting feedback sent", ex);
                            }
                        }
                        
                        // If no sync token has been stored yet, record that a message was sent
                        runWritable(true,
                            null, new NoopTaskCallback<Void>() {
                                @Override public void onRun(Void ref, SQLiteDatabase db) {
                                    if (syncToken == null || syncToken.equals(WIRE_TOKEN_NONE)) {
                                        syncToken = WIRE_TOKEN_UPDATED;
                                        writeConfig(db, ConfigField.SYNC_TOKEN, syncToken);
                                    }
                                }
                        });
                        
                        // Insert sent message into the database
                        runWritable(true,
                            null, new NoopTaskCallback<Void>() {
                                @Override public void onRun(Void ref, SQLiteDatabase db) {
                                    // Resolve timestamp conflicts by setting to *latest* timestamp
                                    long timestamp = event.timestamp;
                                    long maxDate = maxMessageDate(db, false);
                                    if (timestamp < maxDate)
                                        timestamp = maxDate+1;
                                    
                                    // Store message and file ID
                                    ContentValues values = new ContentValues();
                                    values.put("message_date", timestamp);
                                    values.put("message", message);
                                    values.put("sync_id", syncId.toString());
                                    values.put("state", State.toStateCode(FeedbackMessage.DeliveryState.DeliveryPending));
                                    values.put("file_id", fileId);
                                    db.insertWithOnConflict("feedback", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                                
                                @Override public void onSuccess(Void ref) {
                                    // Save file ID and notify change listeners
                                    pendingFileIds.add(fileId);
                                    notifyChangeListeners();
                                }
                        });
                    }
                });
                
                // Schedule flush operation
                analytics.flush();
            }
        });
    }
}
