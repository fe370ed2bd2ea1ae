package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class JsBridgeWebView extends WebView {
    /**
     * onResult receives either the value decoded from the page's reply or a CallbackError
     * constant, so callers must check the type.
     */
    interface ResponseCallback {
        void onResult(Object result);
        
        enum CallbackError {
            TIMEOUT,
            ERROR
        }
    }
    
    /**
     * Pairs a callback with its timeout. Whichever of reply or timeout arrives first removes the
     * entry from pendingResponses, and the other then finds nothing, so the callback runs at most
     * once.
     */
    private class PendingCall {
        Runnable timeoutTask;
        ResponseCallback callback;
    }
    
    private class JsResponseHandler implements BridgeHandler {
        @Override
        public boolean requiresUserGesture(String action) {
            return false;
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public Object handle(String action, Object result, WebView view) {
            try {
                if ("__error".equals(result))
                    result = ResponseCallback.CallbackError.ERROR;
                PendingCall pendingCall = pendingResponses.remove(action);
                if (pendingCall == null) {
                    return null;
                }
                
                // Cancelling the timeout keeps TIMEOUT from being delivered after the real result.
                removeCallbacks(pendingCall.timeoutTask);
                pendingCall.callback.onResult(result);
            }
            catch (Throwable th) {
                Log.e("GarroRelWeb", "Error processing JavaScript response", th);
            }
            return null;
        }
    }
    
    /**
     * Each recognized tap, double tap or long press arms the one-shot flag that handleRequest
     * consumes for gesture-gated actions. Returning false leaves the events to normal handling.
     */
    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            bridgeClient.onUserGesture();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            bridgeClient.onUserGesture();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            bridgeClient.onUserGesture();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            bridgeClient.onUserGesture();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            bridgeClient.onUserGesture();
            return false;
        }
    }
    
    /**
     * Keyed by the decimal call id that evaluateWithCallback embeds in the reply URL.
     */
    private final HashMap<String, PendingCall> pendingResponses = new HashMap<>();
    
    private boolean scrollDisabled = false;
    
    private final GestureDetector gestureDetector;
    
    private final BridgeWebViewClient bridgeClient = new BridgeWebViewClient();
    
    private final ConsoleChromeClient chromeClient = new ConsoleChromeClient();
    
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    JsBridgeWebView(Context context) {
        super(context);

        // Registered before any page loads, so replies from evaluateWithCallback always find a
        // handler.
        addBridgeHandler("__jsresponse", new JsResponseHandler());

        setFocusable(true);
        setFocusableInTouchMode(true);

        gestureDetector = new GestureDetector(context, new TouchGestureListener());
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    // Taking focus on touch down or up makes the view focused whenever the user
                    // touches it.
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                // Consume move events once scrolling has been disabled
                return (scrollDisabled && event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        
        // Calling super bypasses this class's overridden setters, which only set delegates, so the
        // bridge clients are the ones installed.
        super.setWebViewClient(bridgeClient);
        super.setWebChromeClient(chromeClient);
    }

    void addBridgeHandler(String objectName, BridgeHandler handler) {
        bridgeClient.registerHandler(objectName, handler);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        // The supplied client only becomes a delegate; bridgeClient stays installed, so bridge
        // URLs are still intercepted.
        bridgeClient.setDelegate(webViewClient);
    }

    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        chromeClient.setDelegate(webChromeClient);
    }

    @SuppressWarnings("deprecation")
    private void updateScrollbarOverlay() {
        // The deprecated overlay setters are only called up to API 22.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setHorizontalScrollbarOverlay(false);
            setVerticalScrollbarOverlay(false);
        }
    }

    void disableScrolling() {
        // While scrollDisabled is true the touch listener consumes ACTION_MOVE.
        scrollDisabled = true;
        setHorizontalScrollBarEnabled(false);
        updateScrollbarOverlay();
        setVerticalScrollBarEnabled(false);
        getSettings().setSupportZoom(false);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
    }
    
    void disableLongClick() {
        // Consuming every long click stops the view's default long-click handling from running.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);
    }
    
    /**
     * Dialogs start suppressed; passing false hands them back to default WebView handling.
     */
    public void setSuppressDialogs(boolean suppressDialogs) {
        chromeClient.setSuppressDialogs(suppressDialogs);
    }
    
    private static final class BridgeWebViewClient extends DelegatingWebViewClient {
        private final HashMap<String, BridgeHandler> handlers = new HashMap<>();
        /**
         * One-shot: set by any gesture, cleared by the first gated call that uses it.
         */
        private boolean userGesture = false;
        
        private void clearHandlers() {
            handlers.clear();
        }
        
        private void onUserGesture() {
            userGesture = true;
        }
        
        private void registerHandler(String objectName, BridgeHandler handler) {
            handlers.put(objectName, handler);
        }
        
        private void evaluateCallback(final String functionName, final JSONArray args, final WebView view) {
            // Posted to the view's thread. The script walks a dotted name from window, so "a.b.cb"
            // resolves window.a.b.cb, and it calls it with args only if it is a function. A
            // missing segment stops silently. The name is quoted as a JSON string, and "%" becomes
            // "%25" because javascript: URLs are percent-decoded.
            view.post(new Runnable() {
                @Override
                public void run() {
                    String script = "(function(n,a){var f=window,p=n.split('.');"
                            + "for(var i=0;i<p.length&&f!=null;i++){f=f[p[i]];}"
                            + "if(typeof f==='function'){f.apply(null,a);}})("
                            + JSONObject.quote(functionName) + "," + args + ");";
                    view.loadUrl("javascript:" + script.replace("%", "%25"));
                }
            });
        }
        
        /**
         * The message is only logged; the error callback receives the request's params object as
         * its single argument.
         */
        private void sendError(String message, JSONObject params, WebView view) {
            Log.w("GarroRel", "JS: " + message);
            String errorCallback = JsonUtils.getString(params, "error");
            if (errorCallback != null) {
                evaluateCallback(errorCallback, new JSONArray(Collections.singletonList(params)), view);
            }
        }
        
        /**
         * The result is wrapped in a one-element array so the callback gets it as its first
         * argument; with no "success" name nothing runs.
         */
        private void sendSuccess(Object result, JSONObject params, WebView view) {
            String successCallback = JsonUtils.getString(params, "success");
            if (successCallback == null)
                return;
            
            evaluateCallback(successCallback, new JSONArray(Collections.singletonList(result)), view);
        }
        
        private void handleRequest(WebView view, String urlString) {
            try {
                Uri uri = Uri.parse(urlString);
                String objectName = uri.getHost();
                List<String> pathParts = uri.getPathSegments();
                String action = pathParts.size() > 0 ? pathParts.get(0) : null;
                JSONObject params = JsonUtils.parseJson(uri.getQuery());
                
                BridgeHandler handler = handlers.get(objectName);
                if (handler == null) {
                    sendError("Object '" + objectName + "' not found", params, view);
                    return;
                }
                
                if (action == null || action.length() == 0) {
                    sendError("Invalid method name '" + objectName + "." + action + "'", params, view);
                    return;
                }
                
                // An absent "arg" reaches the handler as null.
                Object arg = params.opt("arg");
                if (handler.requiresUserGesture(action)) {
                    if (!userGesture) {
                        sendError("MRAID method requires user interaction", params, view);
                        return;
                    }
                    
                    // Clearing the flag means one gesture authorizes exactly one gated call.
                    userGesture = false;
                }
                
                Object result = handler.handle(action, arg, view);
                // EMPTY_RESULT is compared by identity and means the handler does not know this
                // action.
                if (result == BridgeHandler.EMPTY_RESULT) {
                    sendError("Invalid method name '" + objectName + "." + action + "'", params, view);
                    return;
                }
                
                sendSuccess(result, params, view);
            } catch (Exception e) {
                Log.w("GarroRel", "Error handling request", e);
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
            if (urlString.startsWith("ap-jsbridge:")) {
                // The request is handled later on the view's thread. Returning true cancels the
                // navigation itself.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        handleRequest(view, urlString);
                    }
                });
                
                return true;
            }
            
            return super.shouldOverrideUrlLoading(view, urlString);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Routing sub-resource loads through the same check catches bridge URLs set as iframe
            // src, as evaluateWithCallback does. An empty text response is returned so nothing
            // real loads.
            if (shouldOverrideUrlLoading(view, url)) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // On newer APIs the request is reduced to its URL string and handled by the overload
            // above.
            return shouldInterceptRequest(view, request.getUrl().toString());
        }
    }
    
    private static final class ConsoleChromeClient extends DelegatingWebChromeClient {
        private boolean suppressDialogs = true;
        
        public void setSuppressDialogs(boolean suppressDialogs) {
            this.suppressDialogs = suppressDialogs;
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Produces log text such as "page.js:12; message", tagged by severity.
            String message = consoleMessage.sourceId() + ':' + consoleMessage.lineNumber() + "; " + consoleMessage.message();
            switch (consoleMessage.messageLevel()) {
            case ERROR:
                Log.e("GarroRelWeb", message);
                break;
                
            case WARNING:
                Log.w("GarroRelWeb", message);
                break;
                
            case DEBUG:
                Log.d("GarroRelWeb", message);
                break;
                
            default:
                Log.i("GarroRelWeb", message);
                break;
            }
            // Returning true marks the message as handled by this client.
            return true;
        }
        
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (suppressDialogs) {
                // While suppressed, alert and beforeunload are auto-confirmed, so navigation
                // proceeds, and confirm and prompt are auto-cancelled. Returning false otherwise
                // leaves the dialog to WebView's default handling.
                result.confirm();
                return true;
            }
            
            return false;
        }
        
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (suppressDialogs) {
                result.cancel();
                return true;
            }
            
            return false;
        }
        
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (suppressDialogs) {
                result.cancel();
                return true;
            }
            
            return false;
        }
        
        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            if (suppressDialogs) {
                result.confirm();
                return true;
            }
            
            return false;
        }
    }
    
    @Override
    public void destroy() {
        super.destroy();
        // Clearing handlers after destroy drops references to every registered BridgeHandler.
        bridgeClient.clearHandlers();
    }
    
    void runJavascript(String javascript) {
        // Unlike evaluateCallback and evaluateWithCallback, no "%" escaping is applied, so callers
        // must pass script that survives percent-decoding.
        super.loadUrl("javascript:" + javascript);
    }
    
    private long callCounter = 0;
    
    void evaluateWithCallback(String javascriptExpr, ResponseCallback callback) {
        // Ids count up from "0" per view. The expression runs through eval in a setTimeout, its
        // result is wrapped as {'arg':r}, then JSON-stringified and escaped into an iframe URL
        // that shouldInterceptRequest catches. If eval throws, no reply is sent and the callback
        // later gets TIMEOUT, so results must be JSON-serializable to arrive intact.
        final String id = Long.toString(callCounter++);
        
        PendingCall pendingCall = new PendingCall();
        pendingCall.callback = callback;
        pendingCall.timeoutTask = new Runnable() {
            @Override
            public void run() {
                PendingCall pendingCall = pendingResponses.remove(id);
                if (pendingCall != null) {
                    pendingCall.callback.onResult(ResponseCallback.CallbackError.TIMEOUT);
                }
            }
        };
        
        pendingResponses.put(id, pendingCall);
        
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("setTimeout(function() {")
               .append("var r;")
               .append("r=eval(")
               .append(JSONObject.quote(javascriptExpr))
               .append(");");
        // The result is passed back by loading a bridge URL in a temporary iframe
        builder.append("var iframe = document.createElement('iframe');")
               .append("iframe.setAttribute('src', 'ap-jsbridge://__jsresponse/")
               .append(id)
               .append("?' + escape(JSON.stringify({'arg':r})));")
               .append("document.documentElement.appendChild(iframe);")
               .append("iframe.parentNode.removeChild(iframe);")
               .append("iframe = null;");
        builder.append("}, 0);");
        
        // "%" is escaped as in evaluateCallback, since javascript: URLs are percent-decoded.
        super.loadUrl(builder.toString().replace("%", "%25"));
        
        // After 10000 ms the timeout removes the entry and reports TIMEOUT, so a later reply is
        // ignored.
        postDelayed(pendingCall.timeoutTask, 10000L);
    }

    /**
     * Starts at -1, the same value as an unresolved angle, so the first call that resolves a real
     * angle always dispatches.
     */
    private int lastOrientation = -1;
    @SuppressWarnings("deprecation")
    private void updateOrientation() {
        int displayRotation = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int configOrientation = getContext().getResources().getConfiguration().orientation;
        
        int orientation = -1;
        // Angles come from the configuration and the rotation together. Portrait with rotation 0
        // or 270 gives 0, and with 90 or 180 gives 180. Landscape with 0 or 90 gives 90, and with
        // 180 or 270 gives -90. Any other configuration falls back to the rotation-only mapping
        // below.
        switch (configOrientation) {
        case android.content.res.Configuration.ORIENTATION_PORTRAIT:
            switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_270:
                orientation = 0;
                break;
                
            case Surface.ROTATION_90:
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            }
            break;
            
        case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
            switch (displayRotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                orientation = 90;
                break;
                
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                orientation = -90;
                break;
            }
            break;
        }
        
        if (orientation == -1) {
            switch (displayRotation) {
            case Surface.ROTATION_0:
                orientation = 0;
                break;
                
            case Surface.ROTATION_90:
                orientation = 90;
                break;
                
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            
            case Surface.ROTATION_270:
                orientation = -90;
                break;
            }
        }
        
        if (orientation != lastOrientation) {
            lastOrientation = orientation;
            // Redefines the window.orientation getter and fires orientationchange, so page scripts
            // see the new angle only when it differs from the last one sent.
            String js =
                    "window.__defineGetter__('orientation',function(){return " + orientation + ";});" +
                    "(function(){ " +
                    "var e = document.createEvent('Events');" +
                    "e.initEvent('orientationchange',true,false);" +
                    "window.dispatchEvent(e);" +
                    "})();";
            runJavascript(js);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Checked on attach and again on every size change below, since either can follow a
        // rotation.
        updateOrientation();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        updateOrientation();
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPause() {
        // NoSuchMethodError is swallowed where the platform's WebView lacks onPause, making the
        // call a no-op there.
        try {
            super.onPause();
        }
        catch (NoSuchMethodError e) {
        }
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        // Same guard as onPause, for platforms without WebView.onResume.
        try {
            super.onResume();
        }
        catch (NoSuchMethodError e) {
        }
    }
}
