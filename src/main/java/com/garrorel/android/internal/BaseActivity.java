/*
 * Hosts one component, chosen from the intent's PresentType extra ("command", "customerSupport" or
 * "interstitial"), and forwards each lifecycle, configuration, saved-state and menu callback to it
 * after the activity's own super call. A command arrives as a Parcelable extra and picks its
 * component by class. An unknown type, or a command of another class, gets an empty component and
 * finishes at once.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.garrorel.android.AlertCommand;
import com.garrorel.android.Command;
import com.garrorel.android.FeedbackCommand;
import com.garrorel.android.WebCommand;

/**
 * Hosts one component, chosen from the launch Intent, and forwards the lifecycle calls to it.
 */
public abstract class BaseActivity extends GarroRelBaseActivity {
    /**
     * Never null once onCreate has run, which is why the forwarding methods call it without a
     * check.
     */
    private ThemedComponent holder;
    /**
     * Set only for the "command" type; it stays null otherwise, so the instanceof checks in
     * onDestroy are false.
     */
    private Command<?> command;

    /**
     * Shows a WEB, ALERT or FEEDBACK command. The command travels as a Parcelable with its
     * Messenger, so completing it in the activity reaches the scheduler.
     */
    public static void startCommand(Context context, Command<?> command) {
        Intent i = createBaseIntent(context);
        i.putExtra("com.garrorel.android.PresentType", "command");
        // The cast throws ClassCastException if the command's class does not implement Parcelable.
        i.putExtra("com.garrorel.android.Command", (Parcelable) command);
        context.startActivity(i);
    }

    public static void startCustomerSupportActivity(Context context, CharSequence message) {
        context.startActivity(createCustomerSupportIntent(context, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        String presentType = i.getStringExtra("com.garrorel.android.PresentType");
        if ("command".equals(presentType)) {
            // A command of any other class leaves holder null and falls through to the empty
            // component below.
            command = i.getParcelableExtra("com.garrorel.android.Command");
            if (command instanceof WebCommand) {
                holder = new WebCommandActivity(this, (WebCommand) command);
            } else if (command instanceof AlertCommand) {
                holder = new AlertCommandFragment(this, (AlertCommand) command);
            } else if (command instanceof FeedbackCommand) {
                holder = new FeedbackDelegate(this, (FeedbackCommand) command);
            }
        } else if ("customerSupport".equals(presentType)) {
            // The header text comes from the "header_message" extra and is null when that extra is
            // absent.
            ThreadFeedbackHandler thread = new ThreadFeedbackHandler(this);
            thread.setHeaderText(i.getCharSequenceExtra("header_message"));
            holder = thread;
        } else if ("interstitial".equals(presentType)) {
            holder = new InterstitialActivity(this);
        }

        if (holder == null) {
            // Nothing to show: an empty component keeps the forwarding below simple.
            holder = new ThemedComponent(this) {};
            // finish only schedules the teardown, so onCreate is still forwarded to the empty
            // component on the next line, and the later callbacks arrive as usual.
            finish();
        }
        holder.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        holder.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        holder.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        holder.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        holder.onStop();
    }

    /**
     * A WEB or FEEDBACK command that nothing completed is completed when the activity finishes,
     * so the scheduler does not wait for it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        holder.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, for example on
        // rotation, so the command stays open then. Alert commands are never completed here.
        if (isFinishing() && (command instanceof WebCommand || command instanceof FeedbackCommand)
                && !command.isComplete()) {
            command.complete(null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        holder.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        holder.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The holder writes after super, so its keys go into the same bundle that
        // onRestoreInstanceState later passes back to it.
        holder.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        holder.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The holder answers first; when it returns false, the activity's default handling
        // decides.
        return holder.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        holder.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return holder.onContextItemSelected(item) || super.onContextItemSelected(item);
    }
}
