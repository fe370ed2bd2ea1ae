/*
 * Bridges MRAID-style commands from a web page to an ad container: handle dispatches named
 * commands to methods that update a shared ExpandProperties, the view state and viewability.
 * Changes go back to the page as JavaScript run against the object name received in init. Until
 * init sets that name, state and viewability changes are only recorded and error reports are
 * dropped. Property changes reach the MraidListener through applyState with a change mask, and
 * expansion goes through the host with a dismiss callback that returns the state to default. A
 * controller built with a parent copies the parent's properties, and its close and collapse act on
 * the parent's host.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

final class MraidController extends EmptyBase implements BridgeHandler {

    /**
     * toString is lowercased, so the page receives "inline" or "interstitial" in the ready call.
     */
    public enum Placement {
        INTERSTITIAL,
        INLINE;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Lowercased like Placement, so the page sees values such as 'default' or 'expanded' in state
     * and ready calls.
     */
    private enum ViewState {
        DEFAULT,
        EXPANDED,
        HIDDEN;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Mutable settings owned by one controller; the listener receives this same instance in
     * applyState, so it reads the current values rather than a snapshot.
     */
    static final class ExpandProperties {
        final Placement placement;

        int width;
        int height;
        int forcedOrientation;
        boolean allowOrientationChange;
        int currentOrientation;
        boolean useCustomClose;
        int containerBackgroundColor;
        boolean hasBackgroundColor;
        int expandBackgroundColor;

        ExpandProperties(Placement placement) {
            // A width or height of -1 stays in place until the page sends a value, because
            // setExpandProperties uses the current value as its default.
            this.width = -1;
            this.height = -1;
            this.forcedOrientation = 0;
            this.allowOrientationChange = false;
            this.currentOrientation = 0;
            this.useCustomClose = false;
            this.containerBackgroundColor = Color.BLACK;
            this.hasBackgroundColor = false;
            this.expandBackgroundColor = Color.BLACK;
            this.placement = placement;
        }

        /**
         * Used for a child controller, so that later changes in the child don't touch the parent's
         * settings; every field is a primitive or an enum, so the copy shares no mutable state.
         */
        ExpandProperties(ExpandProperties props) {
            this.width = props.width;
            this.height = props.height;
            this.forcedOrientation = props.forcedOrientation;
            this.allowOrientationChange = props.allowOrientationChange;
            this.currentOrientation = props.currentOrientation;
            this.useCustomClose = props.useCustomClose;
            this.containerBackgroundColor = props.containerBackgroundColor;
            this.placement = props.placement;
            this.expandBackgroundColor = props.expandBackgroundColor;
            this.hasBackgroundColor = props.hasBackgroundColor;
        }

        /**
         * Records the flag and, only when orientation change is allowed, captures the
         * configuration's current orientation; when it is not allowed, currentOrientation keeps
         * its old value.
         */
        public void apply(Context context, boolean allowOrientationChange) {
            this.allowOrientationChange = allowOrientationChange;
            if (this.allowOrientationChange) {
                Configuration config = context.getResources().getConfiguration();
                currentOrientation = config.orientation;
            }
        }

        /**
         * A nonzero forced orientation wins; otherwise an allowed change yields the captured
         * orientation, or portrait when none was captured, and a disallowed change yields
         * undefined. Example: forced 0, allowed true, current ORIENTATION_LANDSCAPE gives
         * landscape; forced 0, allowed false gives ORIENTATION_UNDEFINED.
         */
        public int getOrientation() {
            return forcedOrientation != 0 ? forcedOrientation : allowOrientationChange
                    ? currentOrientation == 0 ? Configuration.ORIENTATION_PORTRAIT :
                        currentOrientation
                    : Configuration.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * The change masks sent by this controller are 7 from setExpandProperties, 2 from
     * setOrientationProperties and 8 from setContainerAttributes.
     */
    interface MraidListener {
        /**
         * @param expandProperties The new expanded properties for this controller.
         * @param changes One or more flags or'd together that indicate which attributes have
         *                changed
         */
        void applyState(ExpandProperties expandProperties, int changes);

        boolean canOpen(String url);

        void onClose(boolean immediate);

        void setStatusBarHidden(boolean hidden);
    }

    private final ExpandProperties expandProperties;
    private final MraidController parent;
    private final AdContainerView host;
    private final MraidListener listener;

    private ViewState state = ViewState.DEFAULT;
    private boolean viewable;
    /**
     * Null until init; every method that talks to the page checks it first.
     */
    private String objectName;

    MraidController(AdContainerView host, Placement placement, MraidListener listener) {
        this.parent = null;
        this.expandProperties = new ExpandProperties(placement);
        this.host = host;
        this.listener = listener;
    }

    MraidController(AdContainerView host, MraidController parent, MraidListener listener) {
        this.parent = parent;
        this.expandProperties = new ExpandProperties(parent.expandProperties);
        this.host = host;
        this.listener = listener;
    }

    ExpandProperties getExpandProperties() {
        return expandProperties;
    }

    /**
     * Only a real change is recorded and sent, so repeating the same value costs nothing.
     */
    public void setViewable(boolean viewable) {
        if (this.viewable != viewable) {
            this.viewable = viewable;

            if (objectName != null) {
                host.runJavascript(objectName + ".viewable(" + ((viewable) ? "true" : "false") + ");");
            }
        }
    }

    private void setState(ViewState state) {
        if (this.state != state) {
            this.state = state;

            if (objectName != null) {
                host.runJavascript(objectName + ".state('" + state + "');");
            }
        }
    }

    /**
     * JSONObject.quote turns both strings into escaped JavaScript string literals, so quotes in
     * the message can't break the call.
     */
    private void reportError(String message, String action) {
        if (objectName == null) {
            return;
        }
        host.runJavascript(objectName + ".error(" + JSONObject.quote(message) + "," + JSONObject.quote(action) + ")");
    }

    /**
     * The name must be set before sendContainerChanged, which returns early while it is null;
     * geometry therefore reaches the page before ready. Example output:
     * ready('inline','default',false).
     */
    public void init(String object, WebView webView) {
        objectName = object;
        sendContainerChanged(webView);
        host.runJavascript(objectName + ".ready('" + expandProperties.placement + "','" + state + "'," + ((viewable) ? "true" : "false") + ")");
    }

    /**
     * Fills left/top from the on-screen position in pixels and adds the view's size; the given
     * Rect is reused when non-null to avoid an allocation.
     */
    private static Rect getRectOnScreen(View view, Rect output) {
        if (output == null) {
            output = new Rect();
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        output.left = location[0];
        output.top = location[1];
        output.right = output.left + view.getWidth();
        output.bottom = output.top + view.getHeight();

        return output;
    }

    private static Point getViewSize(View view, Point output) {
        if (output == null) {
            output = new Point();
        }

        output.x = view.getWidth();
        output.y = view.getHeight();

        return output;
    }

    /**
     * Emits a JavaScript object literal with each pixel value passed through
     * GarroRelCore.pixelsToDip.
     */
    private static StringBuilder appendRect(StringBuilder builder, DisplayMetrics dm, Rect value) {
        builder.append("{x:").append(GarroRelCore.pixelsToDip(dm, value.left));
        builder.append(",y:").append(GarroRelCore.pixelsToDip(dm, value.top));
        builder.append(",width:").append(GarroRelCore.pixelsToDip(dm, value.width()));
        builder.append(",height:").append(GarroRelCore.pixelsToDip(dm, value.height()));
        builder.append('}');
        return builder;
    }

    private static StringBuilder appendSize(StringBuilder builder, DisplayMetrics dm, Point value) {
        builder.append("{width:").append(GarroRelCore.pixelsToDip(dm, value.x));
        builder.append(",height:").append(GarroRelCore.pixelsToDip(dm, value.y));
        builder.append('}');
        return builder;
    }

    /**
     * Sends containerChanged(viewable, child rect, root view size, container rect, display size),
     * with every measure passed through pixelsToDip first.
     */
    void sendContainerChanged(View child) {
        if (objectName == null) {
            return;
        }

        DisplayMetrics dm = host.getContext().getResources().getDisplayMetrics();
        Rect tmpRect = new Rect();
        Point tmpPoint = new Point();
        Rect currentRect = new Rect();

        StringBuilder tmp = new StringBuilder();
        tmp.append(objectName).append(".containerChanged(");
        tmp.append(((viewable) ? "true" : "false")).append(",");
        // currentRect is filled here and read again below when there is no parent, so this call must
        // come first.
        appendRect(tmp, dm, getRectOnScreen(child, currentRect)).append(",");
        appendSize(tmp, dm, getViewSize(host.getRootView(), tmpPoint)).append(",");

        // A child controller reports its host's rectangle as the container; a top-level controller
        // reports the child's rectangle again.
        if (parent != null) {
            appendRect(tmp, dm, getRectOnScreen(host, tmpRect));
        } else {
            appendRect(tmp, dm, currentRect);
        }

        tmp.append(",");
        // tmpPoint is reused for the display size, since the root view size was already written
        // into the builder.
        tmpPoint.set(dm.widthPixels, dm.heightPixels);
        appendSize(tmp, dm, tmpPoint);
        tmp.append(");");

        host.runJavascript(tmp.toString());
    }

    private void notifyListener(int changes) {
        listener.applyState(this.expandProperties, changes);
    }

    /**
     * "transparent" is matched case-insensitively; other strings go to Color.parseColor, which
     * throws IllegalArgumentException on an unknown format.
     */
    private int parseColor(String value) {
        if ("transparent".equalsIgnoreCase(value)) {
            return Color.TRANSPARENT;
        }
        return Color.parseColor(value);
    }

    /**
     * Keys that are absent keep their current values. Example: with allowOrientationChange false
     * and no lockOrientation key, the default is !false, which negates back to false.
     */
    public void setExpandProperties(JSONObject obj) {
        int width = obj.optInt("width", expandProperties.width);
        int height = obj.optInt("height", expandProperties.height);
        // The page's lockOrientation is the inverse of allowOrientationChange.
        boolean allowOrientationChange = !obj.optBoolean("lockOrientation", !expandProperties.allowOrientationChange);
        boolean useCustomClose = obj.optBoolean("useCustomClose", expandProperties.useCustomClose);

        try {
            // The background color is stored without notifying the listener on its own; it is seen
            // only with the next applyState.
            if (obj.has("backgroundColor")) {
                expandProperties.expandBackgroundColor = parseColor(JsonUtils.getString(obj, "backgroundColor"));
                expandProperties.hasBackgroundColor = true;
            }
        } catch (Throwable t) {
            // An unparseable color leaves the previous one in place
        }

        // The listener hears of a change only when width, height, the orientation flag or the
        // custom close flag actually differ.
        if (expandProperties.width != width || expandProperties.height != height ||
                expandProperties.allowOrientationChange != allowOrientationChange ||
                expandProperties.useCustomClose != useCustomClose) {
            expandProperties.width = width;
            expandProperties.height = height;
            expandProperties.allowOrientationChange = allowOrientationChange;
            expandProperties.useCustomClose = useCustomClose;
            notifyListener(7);
        }
    }

    /**
     * A child controller or an expanded view collapses instead of closing; otherwise the view is
     * marked hidden and onClose is posted to the host, so it runs after the current call returns.
     */
    public void closeView(final boolean immediate) {
        if (parent != null || state == ViewState.EXPANDED) {
            collapse();
            return;
        }

        setState(ViewState.HIDDEN);
        host.post(new Runnable() {
            @Override
            public void run() {
                listener.onClose(immediate);
            }
        });
    }

    public void hide() {
        closeView(true);
    }

    public void expand() {
        expandToUrl(null);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.length() == 0) {
            return null;
        }
        return value;
    }

    /**
     * The checks run in order: no child controller, inline placement only, default state only. A
     * blank or whitespace URL counts as no URL, and a non-blank one must parse as java.net.URL.
     */
    public void expandToUrl(String url) {
        if (parent != null) {
            reportError("Already expanded ", "expand");
            return;
        }

        if (expandProperties.placement != Placement.INLINE) {
            reportError("Cannot expand interstitial", "expand");
            return;
        }

        if (state != ViewState.DEFAULT) {
            reportError("Cannot expand", "expand");
            return;
        }

        url = trimToNull(url);
        if (url != null) {
            try {
                new URL(url);
            } catch (Exception e) {
                reportError("Invalid URL", "expand");
                return;
            }
        }
        // The host receives the shared properties; its dismiss callback puts the state back to
        // default so a later expand can pass the state check.
        host.expand(url, expandProperties, new AdContainerView.DismissListener() {
            @Override
            public void onDismissed(AdContainerView view) {
                setState(ViewState.DEFAULT);
            }
        });
        // Set after host.expand returns, so the page is told it is expanded only once the host
        // call is done.
        setState(ViewState.EXPANDED);
    }

    /**
     * A child controller collapses its parent's host, because that is the view that was expanded.
     */
    public void collapse() {
        if (parent != null) {
            parent.host.collapse();
        } else if (host != null) {
            host.collapse();
        }
    }

    /**
     * Reports "Invalid URL" when java.net.URL rejects the string and "Error opening URL" when the
     * listener's canOpen returns false; the two checks are independent.
     */
    public void openUrl(String url) {
        try {
            new URL(url);
        } catch (Exception e) {
            reportError("Invalid URL", "open");
        }

        if (!listener.canOpen(url)) {
            reportError("Error opening URL", "open");
        }
    }

    /**
     * Example: "landscape" gives ORIENTATION_LANDSCAPE; "none" gives ORIENTATION_UNDEFINED, which
     * getOrientation treats as not forced.
     */
    private static int parseOrientation(String str, int defaultVal) {
        if ("none".equals(str)) {
            return Configuration.ORIENTATION_UNDEFINED;
        }

        if ("landscape".equals(str)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }

        if ("portrait".equals(str)) {
            return Configuration.ORIENTATION_PORTRAIT;
        }

        return defaultVal; // Unknown
    }

    public void setOrientationProperties(JSONObject obj, WebView webView) {
        boolean allowOrientationChange = obj.optBoolean("allowOrientationChange",
                expandProperties.allowOrientationChange);
        // A missing forceOrientation key defaults to "none", so omitting it clears any forced
        // orientation.
        int forcedOrientation = parseOrientation(JsonUtils.getStringOr(obj, "forceOrientation", "none"),
                expandProperties.forcedOrientation);

        // apply is called only on a real change, which is also when the current orientation is
        // captured.
        if (allowOrientationChange != expandProperties.allowOrientationChange ||
                forcedOrientation != expandProperties.forcedOrientation) {
            expandProperties.apply(webView.getContext(), allowOrientationChange);
            expandProperties.forcedOrientation = forcedOrientation;
            notifyListener(2);
        }
    }

    /**
     * Each key is handled separately; status bar and hardware acceleration settings are passed on
     * every time, while the color notifies only when it differs from the old one.
     */
    public void setContainerAttributes(JSONObject obj) {
        if (obj.has("statusBarHidden")) {
            boolean statusBarHidden = obj.optBoolean("statusBarHidden", true);
            listener.setStatusBarHidden(statusBarHidden);
        }

        if (obj.has("hardwareAcceleration")) {
            host.setHardwareAccelerated(obj.optBoolean("hardwareAcceleration", true));
        }

        if (obj.has("backgroundColor")) {
            int oldColor = expandProperties.containerBackgroundColor;
            expandProperties.containerBackgroundColor = parseColor(JsonUtils.getString(obj, "backgroundColor"));
            if (expandProperties.containerBackgroundColor != oldColor) {
                notifyListener(8);
            }
        }
    }

    /**
     * Only expand and open need a user gesture.
     */
    @Override
    public boolean requiresUserGesture(String command) {
        if ("expand".equals(command)) {
            return true;
        }

        if ("open".equals(command)) {
            return true;
        }

        return false;
    }

    /**
     * Dispatches bridge commands. Unknown names return EMPTY_RESULT. The casts assume the JSON
     * commands carry a JSONObject.
     */
    @Override
    public Object handle(String command, Object value, WebView webView) {
        switch (command) {
            case "init":
                init(value.toString(), webView);
                // Handled commands return null, which keeps them apart from EMPTY_RESULT for
                // unknown commands.
                return null;
            case "setExpandProperties":
                setExpandProperties((JSONObject) value);
                return null;
            case "hide":
                hide();
                return null;
            case "expand":
                // Both branches end in expandToUrl, so expand with and without a URL goes through
                // the same checks.
                if (value != null) {
                    expandToUrl(value.toString());
                } else {
                    expand();
                }
                return null;
            case "collapse":
                collapse();
                return null;
            case "open":
                openUrl(value.toString());
                return null;
            case "setOrientationProperties":
                setOrientationProperties((JSONObject) value, webView);
                return null;
            case "setContainerAttributes":
                setContainerAttributes((JSONObject) value);
                return null;
        }

        return EMPTY_RESULT;
    }
}
