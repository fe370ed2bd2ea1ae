/*
 * Shows a JavaScript-bridged WebView with a 44dp bar below it. The bar swaps between three views:
 * a default toolbar with a Done button, a loading bar with a Stop button, and a toolbar the loaded
 * page describes in meta tags. ToolbarWebViewClient drives the swaps. A page start shows the
 * loading bar. A page finish either closes after Stop or reads the page's meta tags. Errors
 * restore the default toolbar and close. Toolbar buttons can report web events to GarroRelCore,
 * call a JavaScript method on a page element, or close through the CloseListener. Saved state
 * wraps the WebView history in a Bundle tagged with the class name.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garrorel.android.WebCommand;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
final class WebToolbarView extends LinearLayout {
    public interface CloseListener {
        void onClose();
    }

    private final JsBridgeWebView webView;
    private final View toolbarView;
    private final View loadingView;
    private final LayoutParams childLayoutParams;
    /**
     * The bar currently attached below the web view; setCurrentView keeps at most one bar
     * attached.
     */
    private View currentView;
    private final CloseListener listener;
    /**
     * Set when the user taps Stop; onPageFinished then closes instead of loading the page's
     * toolbar.
     */
    private boolean stopRequested;

    @Override
    public Parcelable onSaveInstanceState() {
        // begin boilerplate code that allows parent classes to save state
        Bundle bundle = new Bundle();
        // The class name lets onRestoreInstanceState tell its own Bundle apart from any other
        // state it receives.
        bundle.putString("class", this.getClass().getName());
        bundle.putParcelable("parent", super.onSaveInstanceState());
        // end

        Bundle webViewState = new Bundle();
        webView.saveState(webViewState);
        bundle.putBundle("webView", webViewState);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a Bundle, or a Bundle tagged with another class name, goes to the
        // parent unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;
        if (!this.getClass().getName().equals(bundle.getString("class"))) {
            super.onRestoreInstanceState(state);
            return;
        }

        super.onRestoreInstanceState(bundle.getParcelable("parent"));

        // Restores the back/forward list that saveState wrote in onSaveInstanceState.
        webView.restoreState(bundle.getBundle("webView"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    WebToolbarView(Context context, CloseListener listener) {
        super(context);

        setOrientation(VERTICAL);
        this.listener = listener;

        setBackgroundColor(0xffffffff);

        // Default toolbar: a flexible spacer pushes one Done button to the end. Done has no report
        // and no JavaScript event, so tapping it only calls the CloseListener.
        toolbarView = createToolbar(context, "space=flex, button=done", null);
        loadingView = createLoadingView(context);

        webView = new JsBridgeWebView(context);
        webView.setWebViewClient(new ToolbarWebViewClient());

        // Shared by every bar: full width and 44dp high.
        childLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GarroRelCore.dipToPixels(context, 44));

        WebSettings webSettings = webView.getSettings();

        webSettings.setSupportZoom(true);

        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls is called through reflection, where available, to hide the on-screen zoom controls.
        try {
            Method m = webSettings.getClass().getMethod("setDisplayZoomControls", boolean.class);
            if(m != null) {
                m.invoke(webSettings, false);
            }
        } catch(Exception e) {
        }

        LayoutParams webViewLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 gives the web view all the height left over after the fixed-height bar below
        // it.
        webViewLayout.weight = 1;
        webView.setLayoutParams(webViewLayout);
        addView(webView);

        // The default toolbar is shown until the first page starts loading.
        setCurrentView(toolbarView);
    }

    /**
     * Builds the event map from action and url, skipping nulls. It then overlays additionalData,
     * which wins on key clashes, and submits the map as a "web" Command event.
     */
    private void dispatchWebEvent(String action, String url, Map<String, Object> additionalData) {
        Map<String, Object> eventData = new HashMap<>();

        if (action != null) {
            eventData.put("action", action);
        }

        if (url != null) {
            eventData.put("url", url);
        }

        if (additionalData != null) {
            eventData.putAll(additionalData);
        }

        GarroRelCore.submitEvent(getContext(), new Event(Event.EventType.Command, "web", eventData));
    }

    /**
     * Removing the old bar first keeps the layout at the web view plus one bar. Each bar gets the
     * shared 44dp params and a black background; passing null just removes the current bar.
     */
    private void setCurrentView(View view)
    {
        if (currentView != null) {
            removeView(currentView);
        }

        currentView = view;

        if (currentView != null) {
            currentView.setLayoutParams(childLayoutParams);
            currentView.setBackgroundColor(0xff000000);
            addView(currentView);
        }
    }

    /**
     * Loading bar: an indeterminate spinner at the start, a weighted spacer, then a Stop button at
     * the far end.
     */
    private View createLoadingView(Context context) {
        LinearLayout result = new LinearLayout(context);

        result.setOrientation(HORIZONTAL);
        result.setGravity(Gravity.START);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        result.addView(progressBar);

        View spacer = new View(context);
        spacer.setLayoutParams(new LayoutParams(0, 0, 1));
        result.addView(spacer);

        Button button = new Button(context);
        button.setText("Stop");
        LayoutParams l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.CENTER_VERTICAL;
        l.setMargins(0, 6, 0, 0);
        button.setLayoutParams(l);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before stopping, so the onPageFinished that follows sees it and
                // closes.
                stopRequested = true;
                webView.stopLoading();
            }
        });
        result.addView(button);

        return result;
    }

    /**
     * Splits on ";" into "key=value" pairs, then trims and URI-decodes each side. Pairs without
     * exactly one "=" are dropped, and a repeated key keeps its last value. Example:
     * "button=submit; id=f1" gives button→submit and id→f1.
     */
    private HashMap<String, String> parseToolbarParams(String paramString)
    {
        HashMap<String, String> result = new HashMap<>();
        for (String pair : paramString.split(";")) {
            String[] keyValue = pair.split("=");
            if (keyValue.length != 2) {
                continue;
            }

            String key = Uri.decode(keyValue[0].trim());
            String value = Uri.decode(keyValue[1].trim());
            result.put(key, value);
        }
        return result;
    }

    /**
     * Turns one element spec into a view. "space" gives a flexible or fixed spacer and "button"
     * gives a button. Anything else, including an unknown space or button kind, gives null, which
     * createToolbar skips.
     */
    private View createToolbarItem(Context context, String elementString, String collector)
    {
        HashMap<String, String> element = parseToolbarParams(elementString);

        // The width is given in dip; a missing or non-numeric value leaves MATCH_PARENT. Example:
        // width=80 becomes dipToPixels(80) pixels.
        int width = LayoutParams.MATCH_PARENT;
        try {
            if (element.containsKey("width")) {
                int widthDip = Integer.parseInt(element.get("width"));
                width = GarroRelCore.dipToPixels(context, widthDip);
            }
        } catch (Exception e) {
        }

        if (element.containsKey("space")) {
            String space = element.get("space");
            if ("flex".equals(space)) {
                View result = new View(context);
                result.setLayoutParams(new LayoutParams(0, 0, 1));
                return result;
            }
            else if ("fixed".equals(space)) {
                View result = new View(context);
                result.setLayoutParams(new LayoutParams(width, 0));
                return result;
            }
        }
        else if (element.containsKey("button")) {
            String button = element.get("button");
            String label = element.get("title");
            String javascriptEvent = null;
            String elementId = element.get("id");
            String reportEvent = null;

            Button result = new Button(context);
            result.setGravity(Gravity.CENTER);
            LayoutParams l;
            // Without an explicit width, a button wraps its text instead of filling the bar.
            if (width != LayoutParams.MATCH_PARENT) {
                l = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            } else {
                l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            l.gravity = Gravity.CENTER_VERTICAL;
            l.setMargins(0, 6, 0, 0);
            result.setLayoutParams(l);
            if (label != null) {
                result.setText(label);
            }

            // Each kind sets default report and JavaScript events, plus a label that is used only
            // when no title was given.
            switch (button) {
                case "done":
                    if (label == null) {
                        result.setText("Done");
                    }
                    break;

                case "cancel":
                    reportEvent = "cancel";

                    if (label == null) {
                        result.setText("Cancel");
                    }
                    break;

                case "submit":
                    reportEvent = "submit";
                    javascriptEvent = "submit";

                    if (label == null) {
                        result.setText("Done");
                    }
                    break;

                default:
                    return null;
            }

            // Explicit "event" and "report" keys override the defaults chosen above.
            if (element.containsKey("event")) {
                javascriptEvent = element.get("event");
            }
            if (element.containsKey("report")) {
                reportEvent = element.get("report");
            }
            // Only submit, click and focus are kept as JavaScript events. Any other value is
            // dropped, and the button then closes instead.
            if (!("submit".equals(javascriptEvent) || "click".equals(javascriptEvent) || "focus".equals(javascriptEvent))) {
                javascriptEvent = null;
            }

            result.setOnClickListener(new ToolbarButtonListener(javascriptEvent, elementId, reportEvent, collector));
            return result;
        }

        return null;
    }

    /**
     * Handles a toolbar button tap. It first reports the event when a report name is set. It then
     * runs the JavaScript method on the element with elementId, or closes through the listener
     * when the event or the id is missing.
     */
    private class ToolbarButtonListener implements OnClickListener {
        private final String event;
        private final String elementId;
        private final String reportName;
        private final String collectorCode;

        ToolbarButtonListener(String event, String elementId, String reportName, String collectorCode) {
            this.event = event;
            this.elementId = elementId;
            this.reportName = reportName;
            this.collectorCode = collectorCode;
        }

        @Override
        public void onClick(View v) {
            if (reportName != null) {
                Map<String, Object> actionExtraData = null;
                if (collectorCode != null) {
                    // The collector code read from the page's meta tag is sent as
                    // "collector_code".
                    actionExtraData = Collections.<String,Object>singletonMap("collector_code", collectorCode);
                }
                WebToolbarView.this.dispatchWebEvent(reportName, webView.getOriginalUrl(), actionExtraData);
            }

            if (event != null && elementId != null) {
                // Example: event "submit" and id "f1" run document.getElementById('f1').submit().
                String js = "document.getElementById('" + elementId + "')." + event + "()";
                WebToolbarView.this.webView.runJavascript(js);
            } else {
                WebToolbarView.this.listener.onClose();
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private View createToolbar(Context context, String toolbarString, String collector) {
        // Elements are comma-separated. More than 20 gives null, and the callers then keep the
        // default toolbar. Elements that createToolbarItem rejects are skipped rather than failing
        // the whole bar.
        String[] elements = toolbarString.split(",");
        if (elements.length > 20) {
            return null;
        }

        LinearLayout result = new LinearLayout(context);
        result.setOrientation(HORIZONTAL);
        // Left gravity keeps items in spec order from the left edge; only flexible spacers push
        // later items to the right.
        result.setGravity(Gravity.LEFT);

        for (String element : elements) {
            View v = createToolbarItem(context, element, collector);
            if (v != null) {
                result.addView(v);
            }
        }

        return result;
    }

    /**
     * Runs a script that returns the content of the page's ap_webview_toolbar, ap_survey_collector
     * and ap_webview_onload meta tags as fields t, c and o. The callback picks the bar from that
     * result.
     */
    private void loadToolbarFromPage()
    {
        JsBridgeWebView.ResponseCallback afterToolbarLoadCallback = new JsBridgeWebView.ResponseCallback() {
            @Override
            public void onResult(Object result) {
                // A JSONObject means the script returned its object; any other result puts back
                // the default toolbar.
                if (result instanceof JSONObject) {
                    // extract parameters from the page
                    JSONObject metaParam = (JSONObject) result;
                    String toolbarString = JsonUtils.getString(metaParam, "t");
                    String collector = JsonUtils.getString(metaParam, "c");
                    String onLoadAction = JsonUtils.getString(metaParam, "o");

                    View newToolbar = null;
                    // A missing or empty toolbar spec, or one that createToolbar rejects, keeps
                    // the default toolbar.
                    if (toolbarString != null && toolbarString.length() > 0) {
                        newToolbar = createToolbar(getContext(), toolbarString, collector);
                    }
                    if (newToolbar == null) {
                        newToolbar = toolbarView;
                    }

                    setCurrentView(newToolbar);

                    // An onload value of "close" closes right after the toolbar has been set.
                    if ("close".equals(onLoadAction)) {
                        listener.onClose();
                    }
                } else {
                    // no meta tags - hide the progress bar
                    setCurrentView(toolbarView);
                }
            }
        };

        // note that we don't have any listener to know when the toolbar is possibly changed on the page

        // read the toolbar, collector and onload meta tags of the page
        String js = "(function(){var f=function(e){var e=document.getElementsByName(e)[0];if(e) {return e.getAttribute('content');}};" +
                    "return {" +
                        "t:f('ap_webview_toolbar')," +
                        "c:f('ap_survey_collector')," +
                        "o:f('ap_webview_onload')};" +
                    "})()";

        webView.evaluateWithCallback(js, afterToolbarLoadCallback);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * Only the command's url is used; the loading bar then appears through onPageStarted.
     */
    public void loadCommand(WebCommand command) {
        webView.loadUrl(command.url);
    }

    private class ToolbarWebViewClient extends WebViewClient {
        /**
         * Forwards errors of the main frame to the older onReceivedError overload.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // Subresource errors are ignored; only main-frame failures reach the reporting
            // overload below.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode()/*errorCode*/, error.getDescription().toString()/*description*/,
                        request.getUrl().toString());/*failingUrl*/
            }
        }

        /**
         * Reports an "error" web event with the failing URL, the description and the numeric code,
         * then closes.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Map<String, Object> actionData = new HashMap<>();
            actionData.put("description", description);
            actionData.put("code", errorCode);

            dispatchWebEvent("error", failingUrl, actionData);

            // Restore the toolbar before closing.
            setCurrentView(toolbarView);
            listener.onClose();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading bar with its Stop button replaces whatever bar was shown while the page
            // loads.
            setCurrentView(loadingView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After Stop the load still ends here; the flag turns that end into a close instead of
            // reading the page toolbar.
            if (stopRequested) {
                setCurrentView(toolbarView);
                listener.onClose();
            } else {
                loadToolbarFromPage();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the load; the default toolbar is then restored and the
            // view closes.
            super.onReceivedSslError(view, handler, error);
            setCurrentView(toolbarView);
            listener.onClose();
        }
    }
}
