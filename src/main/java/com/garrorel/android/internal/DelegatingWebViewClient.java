package com.garrorel.android.internal;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that forwards its methods on to another WebViewClient. The WebResourceRequest
 * overloads are left to WebViewClient, which passes them on to the String forms forwarded here.
 */
class DelegatingWebViewClient extends WebViewClient {
    /**
     * Never null, because setDelegate substitutes a plain WebViewClient. Every forwarding method
     * can therefore call it without a check.
     */
    private WebViewClient delegate;

    /**
     * Starts with default WebViewClient behaviour until setDelegate is given another client.
     */
    DelegatingWebViewClient() {
        setDelegate(new WebViewClient());
    }

    /**
     * Final because the constructor calls it. An override would run before subclass fields are set
     * up.
     */
    final void setDelegate(WebViewClient delegate) {
        // Passing null resets to default behaviour instead of leaving the client without a
        // delegate.
        if (delegate == null) {
            this.delegate = new WebViewClient();
        } else {
            // The replacement takes effect at once, because every forwarding method reads the
            // field on each call.
            this.delegate = delegate;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true result stops the WebView from loading the URL itself.
        return delegate.shouldOverrideUrlLoading(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null result lets the WebView load the resource normally.
        return delegate.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Forwarding keeps the delegate's page start and finish hooks working on a view that has
        // this client.
        delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        delegate.onPageFinished(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The delegate must proceed or cancel; the default delegate cancels.
        delegate.onReceivedSslError(view, handler, error);
    }
}
