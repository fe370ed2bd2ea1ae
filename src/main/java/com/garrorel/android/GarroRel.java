package com.garrorel.android;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.garrorel.android.internal.GarroRelCore;
import com.garrorel.android.internal.BridgeCommand;
import com.garrorel.android.internal.CommandScheduler;
import com.garrorel.android.internal.CustomStartEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main entry point for interacting with the GarroRel SDK.
 * <p>
 *     It contains the functionality necessary to set up the GarroRel integration
 *     on the client, record analytics data and respond to commands from the control panel.
 * </p>
 * <h3>Code developed with the GarroRel SDK must call <em>both</em> {@link #onStart(android.content.Context, String)} and
 * {@link #onStop(android.content.Context)} from <em>all</em> of your Activity/Service classes.</h3>
 * <p>
 * Clients that want to use this SDK have to request the {@code android.permission.INTERNET} permission and
 * add an <b>activity</b> declaration in the AndroidManifest.xml file. GarroRel checks both during startup.
 * </p>
 * <p>
 * The activity declaration looks like this:
 * </p>
 * <blockquote>
 * <code>
 * <activity android:name="com.garrorel.android.GarroRelActivity"<br />
 *           android:configChanges="keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize"<br />
 *           android:theme="@android:style/Theme.Translucent"/><br />
 * </code>
 * </blockquote>
 */
public final class GarroRel {
    /**
     * Basic copyright information
     */
    public static final String COPYRIGHT = "GarroRel Android SDK v2.0.4 (c9bb3b7). Copyright 2014-2015 Example Corp., All Rights Reserved.";

    /**
     * The GarroRel SDK version.
     */
    public static final String VERSION = "2.0.4";

    private GarroRel() {
        //no constructor needed
    }

    /**
     * Called when a new command is received from the GarroRel server.
     */
    public interface OnCommandListener {
        /**
         * <p>
         *     Called when a new command is received. This method is invoked in the UI thread,
         *     so long running work should not be done here.
         * </p>
         * @param command The new command to execute.
         * @return boolean flag denoting if this command was handled by <b>this</b> callback.
         * If this returns {@code true}, GarroRel will not display this command;
         * otherwise it will handle this command internally.
         */
        public boolean onCommand(Command<?> command);
    }

    /**
     * Called from {@link GarroRel#requestCommandsWithTag(android.content.Context, String, GarroRel.OnTagCommandListener)} to
     * inform the SDK client about the command received for a given tag.
     * @see Command
     * @see #requestCommandsWithTag(android.content.Context, String, GarroRel.OnTagCommandListener)
     * @see GarroRel#setOnCommandListener(GarroRel.OnCommandListener)
     */
    public interface OnTagCommandListener {
        /**
         * <p>
         *     Called with the command received from the server for the requested tag. This method is invoked
         *     in the UI thread.
         * </p>
         * @param tag Tag for which the command was requested.
         * @param command Command that needs to be executed on the device, or {@code null} if there is none.
         * @return {@code true} if this command was handled by the callback. Otherwise it is passed on to the
         * listener installed with {@link GarroRel#setOnCommandListener} and, if that does not handle it either,
         * displayed by GarroRel.
         */
        public boolean onTagCommand(String tag, Command<?> command);
    }

    /**
     * Called in response to the user completing a command.
     */
    public interface OnCommandResponseListener {
        /**
         * <p>
         *     Called after a command was shown to the user and they have responded.
         * </p>
         * @param command The command that was responded to.
         * @param response The response the user selected; may be null.
         * @see GarroRel#setOnCommandResponseListener(GarroRel.OnCommandResponseListener)
         */
        public void onCommandResponse(Command<?> command, Command.Response response);
    }

    /**
     * Called when the number of unread feedback messages changes for this application.
     */
    public interface OnUnreadFeedbackCountChangeListener {
        /**
         * Called as the number of unread messages changes.
         * @param unreadCount The number of unread messages on the device.
         */
        public void onUnreadFeedbackCountChange(long unreadCount);
    }

    /**
     * General application setup
     */

    /**
     * Bootstrap the GarroRel connection for an activity or service. This method must be called in
     * the activities {@link Activity#onStart()} method (or the services start method) in order to
     * initialize the SDK.
     * <p>
     * When called for the first time, it checks for the
     * <activity> declaration in the AndroidManifest.xml file
     * and verifies that the client has asked for the required permissions. If these checks fail
     * the SDK will throw SecurityException or IllegalStateException.
     * <p>
     * When a new session is started, the SDK requests {@link Command} objects and executes them.
     * If the request cannot be made, it is retried on the next {@code #onStart} call.
     * @param context Application context.
     * @param apiKey The key that identifies your application on the GarroRel control panel.
     */
    public static void onStart(Context context, String apiKey) {
        // Runs before the session starts, so a missing permission or activity declaration throws
        // here, on the first call only.
        checkRequirements(context);
        boolean newSession = GarroRelCore.startSession(context, apiKey);
        synchronized (GarroRel.class) {
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
            // Commands are requested on each new session, and again on later calls while an
            // earlier request was skipped because commands were disabled.
            if (pendingCommandRequest || newSession) {
                pendingCommandRequest = !requestCommands(context, null, null);
            }
        }
    }

    /**
     * Install a list of GCM Sender IDs to use for setting up
     * push notifications for this application.
     * @param context Application context
     * @param senderIds One or more GCM sender IDs.
     */
    public static void registerGCMSenderIDs(Context context, String... senderIds) {
        ensureStarted();
        GarroRelCore.setSenderIds(context, senderIds);
    }

    /**
     * Shutdown the GarroRel connection for an activity or service. This method must be called
     * in the activities {@link Activity#onStop()} method (or when the service stops).
     * <p>
     * This method is the matching pair of {@link #onStart(android.content.Context, String)}:
     * If you called the companion method, you need to call this one.
     * @param context Application context
     */
    public static void onStop(Context context) {
        ensureStarted();
        GarroRelCore.stopSession(context);
    }

    /**
     * Command handling
     */

    /**
     * @see OnCommandListener
     * @param onCommandListener The listener instance (or {@code null} to remove the currently active listener)
     */
    public static synchronized void setOnCommandListener(OnCommandListener onCommandListener) {
        commandListener = onCommandListener;
    }

    /**
     * Install a command response listener. The provided callback will be invoked when the user
     * responds to a command.
     *
     * @param onCommandResponseListener command response listener or {@code null} to remove the existing listener
     */
    public static synchronized void setOnCommandResponseListener(OnCommandResponseListener onCommandResponseListener) {
        commandResponseListener = onCommandResponseListener;
    }

    /**
     * Install an unread feedback count listener. The provided callback will be notified when the number of unread
     * items changes.
     * @param onUnreadFeedbackCountChangeListener listener instance or {@code null} to remove the existing listener.
     */
    public static synchronized void setOnUnreadFeedbackCountChangeListener(OnUnreadFeedbackCountChangeListener onUnreadFeedbackCountChangeListener) {
        // Throws IllegalStateException before onStart has run. The old listener is removed from
        // the core before the new one is added.
        Context context = requireContext();
        if (unreadFeedbackListener != null) {
            GarroRelCore.removeUnreadFeedbackListener(context, unreadFeedbackListener);
        }
        unreadFeedbackListener = onUnreadFeedbackCountChangeListener;
        if (unreadFeedbackListener != null) {
            GarroRelCore.addUnreadFeedbackListener(context, unreadFeedbackListener);
        }
    }

    /**
     * Analytics
     */

    /**
     * Records an instant (non-timed) custom event with the given name and no parameters
     * @param name Event name
     * @see #addEvent(String, Map)
     * @see #startTimedEvent(String)
     * @see #startTimedEvent(String, Map)
     * @see #stopTimedEvent(String)
     * @see #stopTimedEvent(String, Map)
     */
    public static void addEvent(String name) {
        GarroRelCore.getAnalyticsStore(requireContext()).logEvent(name, null);
    }

    /**
     * Records an instant (non-timed) custom event with the given name and parameters
     * @param name Event name
     * @param data Named parameters that need to be stored alongside the event.
     * @see #addEvent(String)
     * @see #startTimedEvent(String)
     * @see #startTimedEvent(String, Map)
     * @see #stopTimedEvent(String)
     * @see #stopTimedEvent(String, Map)
     */
    public static void addEvent(String name, Map<String, Object> data) {
        GarroRelCore.getAnalyticsStore(requireContext()).logEvent(name, data);
    }

    /**
     * Starts a timed event with given name and no parameters
     * @param name Event name
     * @see #startTimedEvent(String, Map)
     * @see #stopTimedEvent(String)
     * @see #stopTimedEvent(String, Map)
     * @see #addEvent(String)
     * @see #addEvent(String, Map)
     */
    public static void startTimedEvent(String name) {
        startTimedEvent(name, null);
    }

    /**
     * Starts a timed event with given name and parameters. Two timed events
     * can not be running with the same <i>name</i>; a second start is ignored.
     * @param name Event name
     * @param data Named parameters that need to be stored alongside the event start
     * @see #stopTimedEvent(String, Map)
     * @see #addEvent(String)
     * @see #addEvent(String, Map)
     */
    public static void startTimedEvent(String name, Map<String, Object> data) {
        // Holds the lock across the check and the put, so two threads cannot both start the same
        // name. A second start for a name is ignored until that name is stopped.
        synchronized (timedEvents) {
            if (timedEvents.containsKey(name)) {
                Log.d("GarroRel", "Ignoring event start "+name+", it is already started");
                return;
            }
            CustomStartEvent event = GarroRelCore.getAnalyticsStore(requireContext())
                    .startTimedEvent(name, data);
            timedEvents.put(name, event);
        }
    }

    /**
     * Stop a timed event, if it was started with a {@link #startTimedEvent(String)} call.
     * Calling this method for an event that was not started only logs a warning.
     * @param name Event name, same one that was provided in the {@link #startTimedEvent(String)} call.
     * @see #startTimedEvent(String)
     * @see #startTimedEvent(String, Map)
     * @see #stopTimedEvent(String, Map)
     * @see #addEvent(String)
     * @see #addEvent(String, Map)
     */
    public static void stopTimedEvent(String name) {
        stopTimedEvent(name, null);
    }

    /**
     * Stop a timed event, if it was started with a {@link #startTimedEvent(String)} or {@link #startTimedEvent(String, Map)}
     * call. Calling this method for an event that was not started only logs a warning.
     * @param name Event name, same one that was provided in the start call.
     * @param data Parameters to record with the event stop.
     * @see #startTimedEvent(String)
     * @see #startTimedEvent(String, Map)
     * @see #stopTimedEvent(String)
     * @see #addEvent(String)
     * @see #addEvent(String, Map)
     */
    public static void stopTimedEvent(String name, Map<String, Object> data) {
        CustomStartEvent start;
        synchronized (timedEvents) {
            // Removing under the lock makes sure only one stop call can get the start event; the
            // store call itself runs outside the lock.
            start = timedEvents.remove(name);
        }
        if (start == null) {
            Log.w ("GarroRel", "Ignoring event stop "+name+", it was not started");
            return;
        }
        GarroRelCore.getAnalyticsStore(requireContext()).stopTimedEvent(start, data);
    }

    /**
     * Advanced calls
     */

    /**
     * Request commands for a given tag. Received commands are passed to the listener installed with
     * {@link #setOnCommandListener(GarroRel.OnCommandListener)} or displayed by GarroRel.
     * @param tag Tag to request commands on
     * @see #setOnCommandListener(GarroRel.OnCommandListener)
     * @see #setOnCommandResponseListener(GarroRel.OnCommandResponseListener)
     */
    public static void requestCommandsWithTag(Context context, String tag) {
        GarroRel.requestCommandsWithTag(context, tag, null);
    }

    /**
     * Request commands for a given tag. If no command has been assigned to the tag,
     * the {@code command} passed to {@link GarroRel.OnTagCommandListener#onTagCommand(String, Command)}
     * will be {@code null}.
     * <p>
     * Commands not handled by the provided listener are passed on to the listener installed with
     * {@link #setOnCommandListener(GarroRel.OnCommandListener)} or displayed by GarroRel.
     * @param tag Tag to request commands on. Required.
     * @param listener Called with the {@link Command} object received for the tag; may be null.
     * @throws NullPointerException if {@code tag} is null
     * @see #setOnCommandListener(GarroRel.OnCommandListener)
     * @see #setOnCommandResponseListener(GarroRel.OnCommandResponseListener)
     */
    public static void requestCommandsWithTag(Context context, String tag, OnTagCommandListener listener) {
        if (tag == null) {
            throw new NullPointerException("Null tag");
        }
        requestCommands(context, tag, listener);
    }

    /**
     * Flushes the recorded analytics events.
     */
    public static void flush() {
        GarroRelCore.getAnalyticsStore(requireContext()).flush();
    }

    /**
     * Device state
     */

    /**
     * Sets the users gender
     * @param gender A single character, e.g. M for male, F for female. Values of any other length
     *               are recorded as no value; null is ignored.
     */
    public static void setGender(String gender) {
        if (gender == null) {
            return;
        }
        // A zero char is reported when the string is not exactly one character long, such as "" or
        // "Male".
        char out = 0;
        if (gender.length() == 1) {
            out = gender.charAt(0);
        }
        GarroRelCore.setGender(requireContext(), out);
    }

    /**
     * Sets the users age (in years).
     */
    public static void setAge(int age) {
        GarroRelCore.setAge(requireContext(), age);
    }

    /**
     * Sets the users email address.
     * @param email The user's email address.
     */
    public static void setEmail(String email) {
        GarroRelCore.setEmail(requireContext(), email);
    }

    /**
     * Sets the user's name.
     * @param userName The user's name.
     */
    public static void setUserName(String userName) {
        GarroRelCore.setUsername(requireContext(), userName);
    }

    /**
     * Set a unique user ID.
     * @param userID ID to uniquely identify the user
     */
    public static void setUserID(String userID) {
        GarroRelCore.setUserId(requireContext(), userID);
    }

    /**
     * Opt the user out of (or back into) GarroRel data collection.
     * @param optedOut {@code true} to opt out
     */
    public static void setOptedOut(boolean optedOut) {
        GarroRelCore.setOptedOut(requireContext(), optedOut);
    }

    /**
     * Check the opt-out setting.
     * @see #setOptedOut(boolean)
     */
    public static boolean isOptedOut() {
        return GarroRelCore.isOptedOut(requireContext());
    }

    /**
     * Allows the user to customize the application name.
     * @param applicationName Human-readable name of this application
     * @see #getApplicationName()
     */
    public static void setApplicationName(CharSequence applicationName) {
        GarroRelCore.setAppName(requireContext(), applicationName);
    }

    /**
     * Retrieve the application name.
     * @see #setApplicationName(CharSequence)
     */
    public static CharSequence getApplicationName() {
        return GarroRelCore.getAppName(requireContext());
    }

    /**
     * Set the application version.
     * @param applicationVersion Version string to report
     * @see #getApplicationVersion()
     */
    public static void setApplicationVersion(String applicationVersion) {
        GarroRelCore.setVersionName(requireContext(), applicationVersion);
    }

    /**
     * Get the current application version.
     * @see #setApplicationVersion(String)
     * @return Application version
     */
    public static String getApplicationVersion() {
        return GarroRelCore.getVersionName(requireContext());
    }

    /**
     * Get the current unread feedback message count for the application.
     * @return Unread feedback count
     */
    public static long getUnreadFeedbackCount() {
        return GarroRelCore.getUnreadFeedbackCount(requireContext());
    }

    /**
     * Rating prompts
     */

    /**
     * Tests if a rating prompt can be displayed for this application.
     * @return boolean flag indicating whether {@link #showRatingPrompt(android.content.Context)} can be called
     */
    public static boolean canShowRatingPrompt(Context context) {
        // The context argument goes unused; the stored application context is used.
        return GarroRelCore.getCommandScheduler(requireContext()).hasRatingCommand();
    }

    /**
     * Show a rating prompt, if one is available.
     * @return {@code true} if a rating prompt was available and is being shown.
     */
    public static boolean showRatingPrompt(Context context) {
        // takeRatingCommand hands the command over, so a second call may get null; then false is
        // returned and nothing is shown.
        Command command = GarroRelCore.getCommandScheduler(requireContext()).takeRatingCommand();
        if (command == null) {
            return false;
        }

        GarroRel.runCommand(context, command, null);
        return true;
    }


    /**
     * Customer support
     */

    /**
     * Shows the SDK's native customer support view from the activity specified
     * @see Activity
     * @param parentActivity The calling activity.
     */
    public static void showCustomerSupport(Activity parentActivity) {
        ensureStarted();
        GarroRelActivity.startCustomerSupportActivity(parentActivity, null);
    }

    /**
     * Requests commands, optionally for a tag.
     * @return false if commands are disabled and no request was made
     */
    private static boolean requestCommands(Context context, String tag, OnTagCommandListener listener) {
        if (GarroRelCore.isCommandsDisabled(context)) {
            return false;
        }
        GarroRelCore.getCommandScheduler(requireContext()).requestCommands(tag, new TagCommandListenerAdapter(context, listener));
        return true;
    }

    /* Internals */
    private static Context appContext;
    private static OnCommandListener commandListener;
    private static OnCommandResponseListener commandResponseListener;
    private static OnUnreadFeedbackCountChangeListener unreadFeedbackListener;
    private static final Map<String, CustomStartEvent> timedEvents = new HashMap<>();

    // set when the command request could not be made, so that the next onStart retries it
    private static boolean pendingCommandRequest = false;

    // check once that the activity has been declared in the manifest
    // and the permission android.permission.INTERNET has been requested.
    private static final AtomicBoolean startupChecked = new AtomicBoolean(false);
    /**
     * compareAndSet makes the checks run only once per process, even if they throw, so later
     * onStart calls skip them.
     */
    private static void checkRequirements(Context context) {
        if (startupChecked.compareAndSet(false, true)) {
            context = context.getApplicationContext();
            if (PackageManager.PERMISSION_GRANTED != context.getPackageManager()
                    .checkPermission(Manifest.permission.INTERNET, context.getPackageName())) {
                String permString = "Package does not have permission android.permission.INTERNET";
                Log.e("GarroRel", permString);
                Log.i("GarroRel",
                        "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                                "<uses-permission android:name=\"android.permission.INTERNET\" />");
                throw new SecurityException(permString);
            }

            if (!GarroRelActivity.hasDeclaredActivity(context)) {
                String permString = "Missing required activity declaration: " + GarroRelActivity.class.getName();
                Log.e("GarroRel", permString);
                Log.i("GarroRel",
                        "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                            "<activity android:name=\"com.garrorel.android.GarroRelActivity\"\n" +
                        "          android:configChanges=\"keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize\"\n" +
                        "          android:theme=\"@android:style/Theme.Translucent\"/>"
                );
                throw new IllegalStateException(permString);
            }
        }
    }

    /**
     * Both conditions are needed: appContext is set in onStart only after
     * GarroRelCore.startSession has run.
     */
    private static synchronized void ensureStarted() {
        if (appContext == null || !GarroRelCore.isInitialized()) {
            throw new IllegalStateException("Make sure to call GarroRel.onStart in your Activity or Service onStart method");
        }
    }

    private static synchronized Context requireContext() {
        ensureStarted();
        return appContext;
    }


    private static class TagCommandListenerAdapter implements CommandScheduler.TagListener {
        private final Context context;
        private final OnTagCommandListener listener;
        private TagCommandListenerAdapter(Context context, OnTagCommandListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onTagCommands(final String tag, Command<?> command) {
            // A command that arrives after the session has stopped is dismissed and handed on as
            // null, so the tag listener still gets its callback.
            if (command != null && !GarroRelCore.hasActiveSession()) {
                // In case a command was received after stopping the session, don't
                // show it
                GarroRelCore.getCommandScheduler(GarroRel.requireContext()).dismissCommand(command);
                command = null;
            }
            OnCommandListener listener;
            if (this.listener == null) {
                listener = null;
            } else {
                listener = new OnCommandListener() {
                    @Override
                    public boolean onCommand(Command<?> command) {
                        // Reads the outer listener field; this method's local variable of the same
                        // name hides it here.
                        return TagCommandListenerAdapter.this.listener.onTagCommand(tag, command);
                    }
                };
            }
            runCommand(this.context, command, listener);
        }
    }

    /**
     * Everything runs on the main looper, so listeners and UI start on the UI thread whatever
     * thread delivered the command.
     */
    private static void runCommand(final Context context, final Command<?> command, final OnCommandListener commandHandler) {
        // Always post to the UI thread
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // setup CommandHandler
                if (command != null) {
                    // The completion listener is registered before any handler sees the command,
                    // so a response given at once still reaches notifyCommandResponse.
                    GarroRelCore.getCommandScheduler(requireContext()).addPendingCommand(command, new CommandScheduler.CompletionListener() {
                        @Override
                        public void onComplete(Command<?> command, Command.Response response, HashMap<String, Object> actionData) {
                            notifyCommandResponse(context, command, response, actionData, commandHandler);
                        }
                    });
                }
                boolean handledLocal = false;
                if (commandHandler != null) {
                    // The tag listener is called even with a null command, so it learns that the
                    // tag had none; the global listener and display are skipped for null.
                    handledLocal = commandHandler.onCommand(command);
                }

                if (command == null) {
                    return;
                }

                if (!handledLocal) {
                    // try global
                    OnCommandListener global;
                    synchronized (GarroRel.class) {
                        global = commandListener;
                    }

                    if (global != null) {
                        handledLocal = global.onCommand(command);
                    }

                    if (!handledLocal) {
                        showCommand(context, command);
                    }
                }
            }
        });
    }

    private static void showCommand(Context context, Command<?> command) {
        // Types with nothing to show are completed at once with a null response, so the scheduler
        // is not left waiting for them.
        switch (command.type) {
            case WEB:
            case ALERT:
            case FEEDBACK:
                GarroRelActivity.startCommand(context, command);
                break;
            case INTERSTITIAL:
                new InterstitialAd(context, (InterstitialCommand) command);
                break;
            default:
                // nothing to show, complete the command right away
                CommandScheduler.completeCommand(command, null, BridgeCommand.CompletionReason.Complete, null);
                break;
        }
    }

    private static Intent resolveUrlIntent(Command.Response response, HashMap<String, Object> action) {
        if (response != null && response.url != null) {
            Intent intent = null;
            try {
                // The URL may come from the server, so the parsed intent is kept to browsable
                // activities: its explicit component and selector are cleared, and no URI grant
                // flags are kept.
                intent = Intent.parseUri(response.url, 0);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // NEW_TASK is needed because the intent is started from the application context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Throwable e) {
                Log.e("GarroRel", "Error parsing intent URL " + response.url, e);
            }
            if (intent != null) {
                try {
                    PackageManager pm = requireContext().getPackageManager();
                    ComponentName info = intent.resolveActivity(pm);
                    // An intent that no installed activity can handle is dropped; the action data
                    // then records "url_unavailable" in its place.
                    if (info == null) {
                        intent = null;
                    } else {
                        action.put("package_name", info.getPackageName());
                    }
                } catch (Throwable e) {
                    Log.e("GarroRel", "Error resolving intent for " + intent.toUri(0), e);
                }
            }
            if (intent == null) {
                action.put("url_unavailable", response.url);
            }
            return intent;
        } else {
            return null;
        }
    }

    private static void notifyCommandResponse(Context context, Command<?> command,
                                              final Command.Response response, final HashMap<String, Object> action, final OnCommandListener commandHandler) {
        // try global handler
        OnCommandResponseListener globalHandler;
        synchronized (GarroRel.class) {
            globalHandler = commandResponseListener;
        }
        if (globalHandler != null) {
            globalHandler.onCommandResponse(command, response);
        }

        if (response != null && response.command != null) {
            // A response can chain to a follow-up command, which goes through the same handler
            // chain as its parent command.
            runCommand(context, response.command, commandHandler);
        }

        Intent intent = resolveUrlIntent(response, action);
        if (intent != null) {
            try {
                Context appContext = requireContext();
                appContext.startActivity(intent);
            } catch (Throwable e) {
                Log.e("GarroRel", "Error launching URL " + intent.toUri(0), e);
            }
        }
    }
}
