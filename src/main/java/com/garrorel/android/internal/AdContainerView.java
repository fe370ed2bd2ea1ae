/*
 * Hosts an ad page in a WebView inside a RelativeLayout and wires it to an MraidController, whose
 * anonymous listener calls back into applyState, the close button and the AdEventListener. Loaded
 * HTML first goes through AdWebViewClient, which inlines the bridge script and close image, or
 * serves them later from shouldInterceptRequest. Taps seen by the GestureDetector arm a one-shot
 * flag, so the next navigation goes to the listener instead of loading in place. expand shows the
 * content in a fullscreen ExpandDialog in one of two ways: it moves contentLayout over and leaves
 * a snapshot behind, or it builds a second container for a URL. Dismissing the dialog undoes
 * either one.
 */
package com.garrorel.android.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;

@SuppressLint("ViewConstructor")
final class AdContainerView extends RelativeLayout {

    /**
     * Host-side callbacks for window changes; every call site in this class checks for a null
     * listener first.
     */
    interface StateListener {

        /**
         * Called with true when the status bar should be hidden, both for the inverted
         * show_status_bar bundle key and for the page's setStatusBarHidden request.
         */
        void onStatusBarChanged(boolean show);

        /**
         * Receives either the orientation bundle value or ExpandProperties.getOrientation after
         * each state change.
         */
        void onOrientationChanged(int hint);

    }

    /**
     * Lifecycle events for the embedding code, set through setListener.
     */
    interface AdEventListener {

        /**
         * Called from the main constructor's controller listener with immediate passed through;
         * the expand container's onClose collapses the controller instead.
         */
        void onClosed(AdContainerView view, boolean immediate);

        void onExpanded(AdContainerView view);

        void onCollapsed(AdContainerView view);

        /**
         * Its result goes back to the controller from canOpen, but it is ignored when called after
         * a user tap in shouldOverrideUrlLoading, where navigation is always suppressed.
         */
        boolean shouldOpenUrl(AdContainerView view, String url);

    }

    /**
     * WebView for the ad page that registers the controller with the JS bridge under the name
     * mraid and reports every layout pass to it.
     */
    private static final class AdWebView extends JsBridgeWebView {

        AdWebView(Context context, MraidController bridge) {
            super(context);
            // Alpha 1 rather than fully transparent until onPageFinished sets Color.TRANSPARENT.
            setBackgroundColor(Color.argb(0x01, 0xFF, 0xFF, 0xFF));
            setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            disableLongClick();
            this.bridge = bridge;
            addBridgeHandler("mraid", bridge);
        }

        /**
         * Read directly by the enclosing class for expand properties and closing; set to null by
         * destroy.
         */
        MraidController bridge;

        @Override
        public void destroy() {
            super.destroy();
            this.bridge = null;
        }

        /**
         * Reports after each layout, so the controller learns of every size or position change,
         * including the move into an expand dialog.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            bridge.sendContainerChanged(this);
        }

    }

    public interface DismissListener {
        void onDismissed(AdContainerView view);
    }

    /**
     * Applies the click-to-open rule and serves the bundled bridge script, close image and
     * handlebars runtime; other callbacks go to the delegate set through setWebViewClient.
     */
    private final class AdWebViewClient extends DelegatingWebViewClient {

        /**
         * Armed by any tap gesture and cleared by the next shouldOverrideUrlLoading, so only a
         * navigation that follows a user gesture is redirected to the listener.
         */
        private boolean clickPending = false;

        /**
         * Checks by reflection whether WebViewClient has the String overload of
         * shouldInterceptRequest; when it does, resources are served by interception and the HTML
         * is left untouched.
         */
        private boolean supportsInterceptRequest() {
            try {
                WebViewClient.class.getMethod("shouldInterceptRequest", WebView.class, String.class);
            } catch (NoSuchMethodException e) {
                return false;
            }
            return true;
        }

        private void markClicked() {
            clickPending = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Drops the near-transparent background the AdWebView starts with once the page has
            // loaded.
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        private String replaceSnippet(String html, String path, byte[] data) {

            int start = html.indexOf(path);
            if (start == -1) return html;
            String head = html.substring(0, start), tail = html.substring(start + path.length());
            StringBuilder replacement = new StringBuilder();
            replacement.append(head);
            replacement.append("data:image/png;base64,");
            replacement.append(Base64.encodeToString(data, Base64.NO_WRAP));
            replacement.append(tail);
            return replacement.toString();
        }

        /**
         * Fallback for WebViews without request interception: the close image is inlined as a data
         * URI and, when the page mentions mraid.js, the bridge script is embedded in a script tag.
         */
        private String injectMraidScript(String html) {
            if (supportsInterceptRequest())
                return html;

            String replaced = replaceSnippet(html, "_apresource://close_button.png", PngResource.getPngBytes());
            int start = replaced.indexOf("mraid.js");
            if (start != -1) {
                if (replaced.charAt(start) != '/') {
                    // The script goes just after the first <head ...> tag: for
                    // "<html><head><title>", <head is found at 6 and its > at 11, so insertion is
                    // at 12; without a head tag it goes before <body, otherwise at the very start.
                    start = replaced.indexOf("<head");
                    if (start != -1) {
                        start = replaced.indexOf(">", start);
                        if (start != -1)
                            start += 1;
                    }

                    if (start == -1) {
                        start = replaced.indexOf("<body");
                    }
                    if (start == -1)
                        start = 0;
                    String pre = replaced.substring(0, start), post = replaced.substring(start);
                    StringBuilder builder = new StringBuilder();
                    builder.append(pre);
                    builder.append("<script>\n").append(MraidBridgeScript.getScriptText()).append("\n</script>");
                    builder.append(post);
                    replaced = builder.toString();
                }
            }
            return replaced;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A pending tap means the user started this navigation, so the flag is consumed, the
            // URL goes to the listener and returning true keeps the WebView from loading it.
            if (clickPending) {
                clickPending = false;
                listener.shouldOpenUrl(AdContainerView.this, url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The cast picks the String overload of the superclass method for a null URL.
            if (url == null) {
                return super.shouldInterceptRequest(view, (String) null);
            }
            // Matched by suffix, so any URL ending in one of these names gets the bundled bytes;
            // all other requests go to the superclass.
            if (url.endsWith("/mraid.js")) {
                return new WebResourceResponse(
                        "text/javascript",
                        "UTF-8",
                        new ByteArrayInputStream(MraidBridgeScript.getScriptBytes())
                );
            } else if (url.endsWith("_apresource://close_button.png")) {
                return new WebResourceResponse(
                        "image/png",
                        null,
                        new ByteArrayInputStream(PngResource.getPngBytes())
                );
            } else if (url.endsWith("_apresource://handlebars.runtime-v2.0.0.js")) {
                return new WebResourceResponse(
                        "text/javascript",
                        "UTF-8",
                        new ByteArrayInputStream(HandlebarsAssets.getScriptBytes())
                );
            }
            return super.shouldInterceptRequest(view, url);
        }

    }

    /**
     * Shows one drawable for both the pressed and the default state and darkens it with a multiply
     * filter while pressed.
     */
    private static class CloseButtonDrawable extends StateListDrawable {

        private final int tintColor;

        public CloseButtonDrawable(Drawable drawable, int tintColor) {
            this.tintColor = tintColor;
            addState(new int[]{ android.R.attr.state_pressed }, drawable);
            addState(new int[]{}, drawable);
        }

        /**
         * With Color.GRAY each channel of the pressed image keeps about half its value; calling
         * super afterwards lets the state list select its drawable.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            boolean pressed = false;
            for (int state: states) {
                if (state == android.R.attr.state_pressed) {
                    pressed = true;
                    break;
                }
            }
            if (pressed)
                super.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            else
                super.clearColorFilter();
            return super.onStateChange(states);
        }

    }

    /**
     * Fullscreen dialog without a title that holds the expanded content over its background color
     * and, while started, locks the owner Activity to the requested orientation.
     */
    private static class ExpandDialog extends Dialog {

        /**
         * The Activity's requested orientation at creation, restored in onStop; UNSPECIFIED when
         * the context is not an Activity.
         */
        final int originalOrientation;
        final int lockedOrientation;

        /**
         * Maps a Configuration orientation to an ActivityInfo request: portrait and landscape use
         * the USER variants from API 18 and the SENSOR variants before that, and any other value
         * gives SCREEN_ORIENTATION_USER.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private static int toActivityOrientation(int orientation) {
            switch(orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_USER;
            }
        }

        /**
         * contentView is wrapped in a new RelativeLayout filled with expandBackgroundColor, so it
         * must have no parent when passed in.
         */
        @SuppressWarnings("deprecation")
        public ExpandDialog(Context context, View contentView, MraidController.ExpandProperties props) {
            super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
            if (context instanceof Activity)
                originalOrientation = ((Activity) context).getRequestedOrientation();
            else
                originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            // getContext() is the theme's wrapper of the context, never the Activity itself.
            if (context instanceof Activity)
                setOwnerActivity((Activity) context);
            lockedOrientation = toActivityOrientation(props.forcedOrientation);

            RelativeLayout layout = new RelativeLayout(context);
            layout.setBackgroundColor(props.expandBackgroundColor);
            layout.addView(contentView);
            setContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        /**
         * Only an Activity context sets an owner, so for any other context neither onStart nor
         * onStop changes the orientation.
         */
        @SuppressLint("WrongConstant")
        @Override
        protected void onStart() {
            super.onStart();
            if (getOwnerActivity() != null)
                if (lockedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    getOwnerActivity().setRequestedOrientation(lockedOrientation);
        }

        @SuppressLint("WrongConstant")
        @Override
        protected void onStop() {
            super.onStop();
            if (getOwnerActivity() != null)
                if (lockedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    getOwnerActivity().setRequestedOrientation(originalOrientation);
        }

    }

    /**
     * Fed touches from onInterceptTouchEvent and the content layout; its listener only arms
     * webClient's click flag.
     */
    private final GestureDetector gestureDetector;
    /**
     * One client per container, kept across setWebViewClient calls, which only change its
     * delegate.
     */
    private final AdWebViewClient webClient = new AdWebViewClient();

    /**
     * Null after destroy, so no method that touches it may be called afterwards.
     */
    private AdWebView webView;
    /**
     * Holds the WebView and close button; during an expand without a URL it lives inside the
     * dialog and is moved back on dismissal.
     */
    private RelativeLayout contentLayout;
    private ImageButton closeButton;
    /**
     * True when the page asked for a custom close; the built-in button then shows its blank level
     * 0 image but stays clickable.
     */
    private boolean closeVisible;
    /**
     * Snapshot shown in place of contentLayout while that is in the dialog; non-null only during
     * such an expand.
     */
    private View backgroundImage;
    /**
     * Non-null while expanded, which blocks a second expand until onExpandDismissed clears it.
     */
    private ExpandDialog expandDialog;
    private AdEventListener listener;


    /**
     * Shared base of both constructors; long-press detection is off, so onLongPress is not
     * reported.
     */
    private AdContainerView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new TapGestureListener());
        gestureDetector.setIsLongpressEnabled(false);
    }

    AdContainerView(Context context, MraidController.Placement placement) {
        this(context, null, placement, null);
    }

    /**
     * Reads display options from bundle, each applied only when its key is present; a null bundle
     * keeps scrolling disabled, sets no close delay and leaves JS dialog suppression untouched.
     */
    AdContainerView(Context context, Bundle bundle, final MraidController.Placement placement, final StateListener stateListener) {
        this(context);

        // Scrolling stays disabled unless scroll_enabled is present and true.
        boolean scrollDisabled = true;
        if (bundle != null && bundle.containsKey("scroll_enabled"))
            scrollDisabled = !bundle.getBoolean("scroll_enabled");
        setupWebView(context, new MraidController(this, placement, new MraidController.MraidListener() {
            @Override
            public void applyState(MraidController.ExpandProperties properties, int changedProperties) {
                AdContainerView.this.applyState(properties, changedProperties);
                if (stateListener != null)
                    stateListener.onOrientationChanged(properties.getOrientation());
            }

            @Override
            public void onClose(boolean immediate) {
                if (AdContainerView.this.listener != null)
                    AdContainerView.this.listener.onClosed(AdContainerView.this, immediate);
            }

            @Override
            public boolean canOpen(String url) {
                // No null check here, unlike onClose: setListener must have been called
                // before the page asks to open a URL.
                return AdContainerView.this.listener.shouldOpenUrl(AdContainerView.this, url);
            }

            @Override
            public void setStatusBarHidden(boolean hidden) {
                if (stateListener != null)
                    stateListener.onStatusBarChanged(hidden);
            }
        }), scrollDisabled);

        boolean isInterstitial = placement == MraidController.Placement.INTERSTITIAL;
        // Time before the interstitial's close image appears; zero shows it at once.
        long delayMs = 0L;
        if (bundle != null) {
            if (bundle.containsKey("show_close_delay"))
                delayMs = bundle.getLong("show_close_delay");

            if (bundle.containsKey("show_status_bar")) {
                boolean isFullscreen = !bundle.getBoolean("show_status_bar", false);
                if (stateListener != null)
                    stateListener.onStatusBarChanged(isFullscreen);
            }

            // A background that is not fully opaque gets a 3000 ms close delay unless a non-zero
            // show_close_delay was given, e.g. 0x80000000 has alpha 0x80 and delays the close
            // image by 3 s. The color is also stored as containerBackgroundColor, which applyState
            // re-applies.
            if (bundle.containsKey("background_color")) {
                int color = bundle.getInt("background_color");
                if (delayMs == 0L && Color.alpha(color) != 0xFF)
                    delayMs = 3000L;
                setBackgroundColor(color);
                webView.bridge.getExpandProperties().containerBackgroundColor = color;
            }

            if (bundle.containsKey("orientation")) {
                int orientation = bundle.getInt("orientation");
                webView.bridge.getExpandProperties().forcedOrientation = orientation;
                if (stateListener != null)
                    stateListener.onOrientationChanged(orientation);
            }

            // enable_js_dialogs defaults to false, so dialogs are blocked whenever a bundle is
            // given without that key.
            setJsDialogsBlocked(!bundle.getBoolean("enable_js_dialogs", false));
        }

        // Interstitials get the close button at once, created at the blank level 0; it switches to
        // level 1, the close image, after the delay unless the page has asked for its own close by
        // then.
        if (isInterstitial) {
            updateCloseButton(true, true);
            if (delayMs != 0L) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // closeButton is null once destroy has run
                        if (!closeVisible && closeButton != null)
                            closeButton.setImageLevel(1);
                    }
                }, delayMs);
            } else if (!closeVisible) {
                closeButton.setImageLevel(1);
            }
        }
    }

    /**
     * Container for an expand to a URL, built with a controller derived from the original one;
     * closing it calls collapse on the original, it takes no bundle options and its scrolling is
     * always disabled.
     */
    private AdContainerView(Context context, final MraidController nativeBridge, final StateListener stateListener) {
        this(context);

        setupWebView(context, new MraidController(this, nativeBridge, new MraidController.MraidListener() {
            @Override
            public void applyState(MraidController.ExpandProperties properties, int changedProperties) {
                AdContainerView.this.applyState(properties, changedProperties);
                if (stateListener != null)
                    stateListener.onOrientationChanged(properties.getOrientation());
            }

            @Override
            public void onClose(boolean immediate) {
                // A close of the expanded view collapses the shared controller.
                nativeBridge.collapse();
            }

            @Override
            public boolean canOpen(String url) {
                // expand() hands this container the expanding view's listener.
                return listener.shouldOpenUrl(AdContainerView.this, url);
            }

            @Override
            public void setStatusBarHidden(boolean hidden) {}
        }), true);
        // The close button is shown at once, with its image hidden when the expand properties ask
        // for a custom close.
        setCloseButtonShown(true);
        setCloseVisible(webView.bridge.getExpandProperties().useCustomClose);
    }

    /**
     * Every tap, double tap and long press marks a click; returning false leaves the events to the
     * views beneath.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            webClient.markClicked();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            webClient.markClicked();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            webClient.markClicked();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            webClient.markClicked();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            webClient.markClicked();
            return false;
        }
    }

    /**
     * Builds the view tree: this container, black until applyState sets a color, holds
     * contentLayout, which holds the WebView at index 0 so that the close button added later draws
     * on top.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupWebView(Context context, MraidController bridge, boolean scrollDisabled) {
        setBackgroundColor(Color.BLACK);

        contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);

        // Touches the WebView does not consume still reach the detector through this listener.
        contentLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

        });

        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentLayout);

        webView = new AdWebView(context, bridge);
        // scrollDisabled is the inverse of "scroll_enabled"; see the constructor.
        if (scrollDisabled)
            webView.disableScrolling();
        // The shared client must be set before any load, so interception and click handling apply
        // from the first page.
        webView.setWebViewClient(webClient);

        contentLayout.addView(webView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Every event passing down is shown to the detector; the container takes the event stream only
     * when the detector or RelativeLayout claims it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onInterceptTouchEvent(event);
    }

    /**
     * Called by the controller on each state change; the background is reset from
     * containerBackgroundColor every time.
     */
    private void applyState(MraidController.ExpandProperties properties, int changedProperties) {
        // bit 4 flags a change of the custom-close setting
        if ((changedProperties & 4) != 0)
            setCloseVisible(properties.useCustomClose);
        setBackgroundColor(properties.containerBackgroundColor);
    }

    /**
     * Level 0 is the blank image and level 1 the close image, so true hides the built-in image;
     * the value is kept even before a button exists.
     */
    private void setCloseVisible(boolean value) {
        closeVisible = value;
        if (closeButton != null) {
            closeButton.setImageLevel(value ? 0 : 1);
        }
    }

    /**
     * Uses the pre-API-16 setter, which later APIs still support, to clear the button's default
     * background.
     */
    @SuppressWarnings("deprecation")
    private static void setViewBackground(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    private void setCloseButtonShown(boolean visible) {
        updateCloseButton(visible, false);
    }

    /**
     * Creates the button on its first show and keeps it afterwards: a later show re-adds it if it
     * was removed, and a hide only detaches it. useStaticColor picks the starting level, 0 (blank)
     * or 1 (close image).
     */
    private void updateCloseButton(boolean visible, boolean useStaticColor) {
        if (visible) {
            if (closeButton == null) {
                int size = GarroRelCore.dipToPixels(getContext(), 50);
                int padding = GarroRelCore.dipToPixels(getContext(), 10);
                closeButton = new ImageButton(getContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeButton.setLayoutParams(layoutParams);
                closeButton.setPadding(padding, padding, padding, padding);
                closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                setViewBackground(closeButton, null);
                closeButton.setBackgroundColor(Color.TRANSPARENT);

                Drawable buttonDrawable = Drawable.createFromStream(new ByteArrayInputStream(PngResource.getPngBytes()), "close-button.png");
                // Level 0 draws nothing and level 1 draws the gray-tinted close image;
                // setImageLevel switches between them.
                LevelListDrawable listDrawable = new LevelListDrawable();
                listDrawable.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
                listDrawable.addLevel(1, 1, new CloseButtonDrawable(buttonDrawable, Color.GRAY));
                closeButton.setImageDrawable(listDrawable);
                if (useStaticColor)
                    closeButton.setImageLevel(0);
                else
                    closeButton.setImageLevel(1);
                // Clicks go to the controller's closeView with true.
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.bridge.closeView(true);
                    }
                });

                contentLayout.addView(closeButton);
            } else {
                if (closeButton.getParent() == null)
                    contentLayout.addView(closeButton);
            }
        } else {
            if (closeButton != null)
                contentLayout.removeView(closeButton);
        }
    }

    /**
     * Only API 11 and above have layer types, and the layer is changed only when it differs, so
     * repeated calls with the same value do nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void setHardwareAccelerated(boolean hardwareAccelerated) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int layerType = hardwareAccelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE;
            if (webView.getLayerType() != layerType)
                webView.setLayerType(layerType, null);
        }
    }

    public void runJavascript(String javascript) {
        webView.runJavascript(javascript);
    }

    /**
     * Detaches and drops all views and the listener; the container cannot be used afterwards.
     */
    public void destroy() {
        removeAllViews();
        backgroundImage = null;
        contentLayout = null;
        closeButton = null;
        webView.destroy();
        webView = null;
        listener = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void pause() {
        webView.onPause();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void resume() {
        webView.onResume();
    }

    public void setJsDialogsBlocked(boolean blocked) {
        webView.setSuppressDialogs(blocked);
    }

    /**
     * Wraps rather than replaces: the given client becomes webClient's delegate, so interception
     * and tap handling stay in place.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        webClient.setDelegate(webViewClient);
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        webView.setWebChromeClient(webChromeClient);
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    void setViewable(boolean viewable) {
        webView.bridge.setViewable(viewable);
    }

    /**
     * A null baseUrl is replaced by a fixed default before loading. The HTML first goes through
     * injectMraidScript, which changes it only on WebViews without request interception.
     */
    public void loadData(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

        if (baseUrl == null)
            baseUrl = "http://ads.promptkit.example/";

        String replacement = webClient.injectMraidScript(data);

        webView.loadDataWithBaseURL(baseUrl, replacement, mimeType, encoding, historyUrl);
    }

    /**
     * Snapshots a view into a drawable; when no drawing-cache bitmap is available, a black
     * drawable is returned instead.
     */
    private static Drawable captureViewDrawable(View v) {
        v.buildDrawingCache();
        Bitmap bitmap = v.getDrawingCache();
        if (bitmap == null) {
            return new ScaleDrawable(new ColorDrawable(Color.BLACK), Gravity.CENTER, v.getWidth(), v.getHeight());
        }
        // Copied before destroyDrawingCache so the snapshot does not depend on the cache bitmap
        // once it is released.
        bitmap = Bitmap.createBitmap(bitmap);
        v.destroyDrawingCache();
        return new BitmapDrawable(v.getContext().getResources(), bitmap);
    }

    /**
     * Returns false and does nothing when already expanded. With no URL, the live content moves
     * into the dialog and a snapshot of the WebView holds its place; with a URL, a new container
     * sharing the controller loads it. Dismissing the dialog restores the layout and notifies the
     * listeners.
     */
    public boolean expand(String url, final MraidController.ExpandProperties props, final DismissListener dismissListener) {
        if (expandDialog != null) {
            Log.d("PromptKit", "WebView is already expanded");
            return false;
        }

        final View view;
        if (url == null) {
            backgroundImage = new ImageView(getContext());
            ((ImageView) backgroundImage).setImageDrawable(captureViewDrawable(webView));
            backgroundImage.setBackgroundColor(Color.TRANSPARENT);
            backgroundImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // contentLayout must leave this view before ExpandDialog adds it to its own layout,
            // since a view can have only one parent; the snapshot goes in at index 0 as the bottom
            // child.
            removeView(contentLayout);
            addView(backgroundImage, 0);
            view = contentLayout;
            setCloseButtonShown(true);
            setCloseVisible(props.useCustomClose);
            if (props.hasBackgroundColor)
                setBackgroundColor(props.expandBackgroundColor);
        } else {
            // Built with this container's controller and no state listener, so it reports neither
            // orientation nor status bar changes.
            AdContainerView container = new AdContainerView(getContext(), webView.bridge, null);
            // The page's open requests reach this view's listener.
            container.setListener(listener);
            container.webView.loadUrl(url);
            view = container;
            if (props.hasBackgroundColor) {
                container.webView.bridge.getExpandProperties().containerBackgroundColor = props.expandBackgroundColor;
                view.setBackgroundColor(props.expandBackgroundColor);
            }
        }

        expandDialog = new ExpandDialog(getContext(), view, props);
        // Runs for every dismissal of the dialog, including the one collapse triggers.
        expandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onExpandDismissed();
                if (dismissListener != null)
                    dismissListener.onDismissed(AdContainerView.this);
                // Puts back props.containerBackgroundColor, replacing the expandBackgroundColor
                // set for an expand without a URL.
                setBackgroundColor(props.containerBackgroundColor);
                // The second container of an expand with a URL is released with its dialog.
                if (view instanceof AdContainerView)
                    ((AdContainerView) view).destroy();
            }

        });
        expandDialog.show();

        // Reported only after the dialog is shown.
        if (listener != null)
            listener.onExpanded(this);
        return true;
    }

    public void collapse() {
        if (expandDialog != null)
            expandDialog.dismiss();
    }

    /**
     * Clears expandDialog first so a new expand can start, then hides the close button. When a
     * snapshot was used, it swaps the snapshot back out for contentLayout, detaching contentLayout
     * from the dialog's layout first.
     */
    private void onExpandDismissed() {
        expandDialog = null;
        setCloseButtonShown(false);
        if (backgroundImage != null) {
            removeView(backgroundImage);
            backgroundImage = null;
            ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null) {
                parent.removeView(contentLayout);
            }
            addView(contentLayout);
        }
        if (listener != null)
            listener.onCollapsed(this);
    }

}
