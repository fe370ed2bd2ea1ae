/*
 * Chooses a thread-style or form-style feedback handler from the command's config or a stored
 * preference and forwards each of its lifecycle and menu callbacks to that handler. It also
 * resolves feedback text from config first, then preferences, then a caller default, rendering
 * HTML when the style asks for it.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.garrorel.android.FeedbackCommand;

import org.json.JSONObject;

final class FeedbackDelegate extends CommandHolder<FeedbackCommand> {
    /**
     * Assigned in both constructor branches, so never null after construction.
     */
    private final CommandHolder<FeedbackCommand> delegate;

    FeedbackDelegate(GarroRelBaseActivity activity, FeedbackCommand feedback) {
        super(activity, feedback);

        // config is package-private in BridgeCommand, so it is read through that type.
        JSONObject config = ((BridgeCommand<?>) feedback).config;
        // config's input_type wins over the feedback.input_type preference, which defaults to
        // thread; any value other than thread, such as form or a misspelling, selects the form
        // handler.
        String input_type = null;
        if (config != null)
            input_type = JsonUtils.getString(config, "input_type");
        if (input_type == null) {
            SharedPreferences prefs = GarroRelCore.getPreferences(activity);
            input_type = prefs.getString("feedback.input_type", "thread");
        }
        if ("thread".equals(input_type)) {
            delegate = new ThreadFeedbackHandler(activity, feedback, config);
        } else {
            delegate = new FormFeedbackHandler(activity, feedback, config);
        }
    }

    @Override
    void onCreate(Bundle savedInstanceState) {
        delegate.onCreate(savedInstanceState);
    }

    @Override
    void onStart() {
        delegate.onStart();
    }

    @Override
    void onResume() {
        delegate.onResume();
    }

    @Override
    void onPause() {
        delegate.onPause();
    }

    @Override
    void onStop() {
        delegate.onStop();
    }

    @Override
    void onDestroy() {
        delegate.onDestroy();
    }

    @Override
    void onRestart() {
        delegate.onRestart();
    }

    @Override
    void onConfigurationChanged(Configuration newConfig) {
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    void onRestoreInstanceState(Bundle savedInstanceState) {
        delegate.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    void onSaveInstanceState(Bundle outState) {
        delegate.onSaveInstanceState(outState);
    }

    @Override
    boolean onOptionsItemSelected(MenuItem item) {
        return delegate.onOptionsItemSelected(item);
    }

    @Override
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        delegate.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    boolean onContextItemSelected(MenuItem item) {
        return delegate.onContextItemSelected(item);
    }

    /**
     * A style of HTML in any letter case is parsed by Html.fromHtml into styled text; any other
     * style, including null, returns the text unchanged.
     */
    private static CharSequence formatText(String style, String text) {
        if (text == null)
            return null;
        if ("HTML".equalsIgnoreCase(style))
            return Html.fromHtml(text);
        return text;
    }

    /**
     * Looks up name in config, then in the preference feedback.<name>, then returns defaultText.
     * The style comes from the same source as the text: a title found only in preferences uses
     * feedback.text_style even when config has text_style.
     */
    static CharSequence getFeedbackText(Context context, JSONObject config, String name, CharSequence defaultText) {
        String text = null;
        String style = null;

        if (config != null) {
            text = JsonUtils.getString(config, name);
            if (text != null)
                style = JsonUtils.getString(config, "text_style");
        }

        if (text == null) {
            SharedPreferences prefs = GarroRelCore.getPreferences(context);
            text = prefs.getString("feedback." + name, null);
            if (text != null)
                style = prefs.getString("feedback.text_style", null);
        }

        if (text != null)
            return formatText(style, text);
        return defaultText;
    }
}
