package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * A WebChromeClient that forwards its methods on to another WebChromeClient.
 */
public class DelegatingWebChromeClient extends WebChromeClient {
    /**
     * Never null, because setDelegate substitutes a plain WebChromeClient. Every forwarding method
     * can therefore call it without a check.
     */
    private WebChromeClient delegate;

    /**
     * Starts with default WebChromeClient behaviour until setDelegate is given another client.
     */
    DelegatingWebChromeClient() {
        setDelegate(new WebChromeClient());
    }

    /**
     * Final because the constructor calls it. An override would run before subclass fields are set
     * up.
     */
    final void setDelegate(WebChromeClient delegate) {
        // Passing null resets to default behaviour instead of leaving the client without a
        // delegate.
        if (delegate == null) {
            this.delegate = new WebChromeClient();
        } else {
            this.delegate = delegate;
        }
    }

    /**
     * Implements Web Chrome Client onProgressChanged method.
     *
     * @param view          a web view
     * @param newProgress   a current value of progress
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Every override below only forwards to the delegate. Results are passed back unchanged,
        // so the delegate alone decides how WebView reacts.
        delegate.onProgressChanged(view, newProgress);
    }

    /**
     * Implements Web Chrome Client onReceivedTitle method.
     *
     * @param view  a web view
     * @param title a title for the view
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.onReceivedTitle(view, title);
    }

    /**
     * Implements Web Chrome Client onReceivedIcon method.
     *
     * @param view  a web view
     * @param icon  a bitmap with a ico
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.onReceivedIcon(view, icon);
    }

    /**
     * Implements Web Chrome Client onReceivedTouchIconUrl method.
     *
     * @param view          a web view
     * @param url           a url
     * @param precomposed   whether the touch icon is precomposed
     */
    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.onReceivedTouchIconUrl(view, url, precomposed);
    }

    /**
     * Implements Web Chrome Client onShowCustomView method.
     *
     * @param view      a view
     * @param callback  a callback
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        delegate.onShowCustomView(view, callback);
    }

    /**
     * Implements Web Chrome Client onShowCustomView method.
     *
     * @param view      a view
     * @param callback  a callback
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // WebView calls this overload only on API 14 and later; the annotation marks that.
        delegate.onShowCustomView(view, requestedOrientation, callback);
    }

    /**
     * Implements Web Chrome Client onHideCustomView method.
     */
    @Override
    public void onHideCustomView() {
        delegate.onHideCustomView();
    }


    /**
     * Implements Web Chrome Client onCreateWindow method.
     *
     * @param view          a view
     * @param isDialog      whether the new window is a dialog
     * @param isUserGesture whether the request came from a user gesture
     * @param resultMsg     the message to send when the window is created
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // With the default delegate this returns false, so WebView creates no new window.
        return delegate.onCreateWindow(view,isDialog,isUserGesture,resultMsg);
    }

    /**
     * Implements Web Chrome Client onRequestFocus method.
     *
     * @param view      a view
     */
    @Override
    public void onRequestFocus(WebView view) {
        delegate.onRequestFocus(view);
    }

    /**
     * Implements Web Chrome Client onCloseWindow method.
     *
     * @param window    a window
     */
    @Override
    public void onCloseWindow(WebView window) {
        delegate.onCloseWindow(window);
    }

    /**
     * Implements Web Chrome Client onJsAlert method.
     *
     * @param view      a view
     * @param url       a url
     * @param message   a message
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning false, as the default delegate does, lets WebView show its own alert dialog.
        // Returning true means the delegate handles the JsResult itself.
        return delegate.onJsAlert(view, url, message, result);
    }

    /**
     * Implements Web Chrome Client onJsConfirm method.
     *
     * @param view      a view
     * @param url       a url
     * @param message   a message
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Same contract as onJsAlert: true means the delegate must confirm or cancel the result.
        return delegate.onJsConfirm(view, url, message, result);
    }

    /**
     * Implements Web Chrome Client onJsPrompt method.
     *
     * @param view            a view
     * @param url             a url
     * @param message         a message
     * @param defaultValue    the default prompt value
     * @param result          a result
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // True means the delegate must complete the JsPromptResult; false leaves the prompt to
        // WebView.
        return delegate.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * Implements Web Chrome Client onJsBeforeUnload method.
     *
     * @param view      a view
     * @param url       a url
     * @param message   a message
     * @param result    a result
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // True means the delegate must confirm or cancel the result before the page can unload.
        return delegate.onJsBeforeUnload(view, url, message, result);
    }

    /**
     * Implements Web Chrome Client onExceededDatabaseQuota method.
     *
     * @param url                   a url
     * @param databaseIdentifier    a database identifier string
     * @param quota                 a quota value
     * @param estimatedDatabaseSize an estimated database size
     * @param totalQuota            a big quota value
     * @param quotaUpdater          a quota updater
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The delegate must call quotaUpdater, or the database request waits.
        delegate.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    /**
     * Implements Web Chrome Client onReachedMaxAppCacheSize method.
     *
     * @param requiredStorage   a required storage size
     * @param quota             a value for quota
     * @param quotaUpdater      a quota updater
     */
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // As with the database quota, the delegate is responsible for calling quotaUpdater.
        delegate.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    /**
     * Implements Web Chrome Client onGeolocationPermissionsShowPrompt method.
     *
     * @param origin        a url
     * @param callback      a callback
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The delegate must invoke callback to answer the origin's geolocation request.
        delegate.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    /**
     * Implements Web Chrome Client onGeolocationPermissionsHidePrompt method.
     */
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPermissionsHidePrompt();
    }

    /**
     * Implements Web Chrome Client onJsTimeout method.
     */
    @Override
    public boolean onJsTimeout() {
        return delegate.onJsTimeout();
    }

    /**
     * Implements Web Chrome Client onConsoleMessage method.
     *
     * @param message   message
     * @param lineNumber line number of the message
     * @param sourceID source identifier
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // This is the older overload; WebView may call the ConsoleMessage overload instead, so
        // both forward.
        delegate.onConsoleMessage(message, lineNumber, sourceID);
    }

    /**
     * Implements Web Chrome Client onConsoleMessage method.
     *
     * @param consoleMessage  a console message
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // True marks the message as handled; false lets WebView log it.
        return delegate.onConsoleMessage(consoleMessage);
    }

    /**
     * Implements Web Chrome Client getDefaultVideoPoster method.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return delegate.getDefaultVideoPoster();
    }

    /**
     * Implements Web Chrome Client getVideoLoadingProgressView method.
     */
    @Override
    public View getVideoLoadingProgressView() {
        return delegate.getVideoLoadingProgressView();
    }

    /**
     * Implements Web Chrome Client getVisitedHistory method.
     *
     * @param callback      a callback
     */
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        delegate.getVisitedHistory(callback);
    }

    /**
     * Implements Web Chrome Client onPermissionRequest method.
     *
     * @param request      a request
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Available from API 21; the delegate must grant or deny the request.
        delegate.onPermissionRequest(request);
    }

    /**
     * Implements Web Chrome Client onPermissionRequestCanceled method.
     *
     * @param request      a request
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.onPermissionRequestCanceled(request);
    }

    /**
     * Implements Web Chrome Client onShowFileChooser method.
     *
     * @param webView           web view
     * @param filePathCallback  a callback for the chosen files
     * @param fileChooserParams the file chooser parameters
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // With the default delegate this returns false, so no file chooser is shown and
        // filePathCallback is not kept.
        return delegate.onShowFileChooser(webView,filePathCallback,fileChooserParams);
    }
}
