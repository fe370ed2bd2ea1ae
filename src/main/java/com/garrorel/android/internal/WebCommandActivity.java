/*
 * Shows a WebCommand inside a GarroRelBaseActivity. onCreate requests window features, builds a
 * WebToolbarView whose close callback finishes the activity, and feeds page progress, title and
 * favicon into the activity window. It then installs the view inside a white frame as the content.
 * The URL is loaded only on a fresh start. After recreation, onRestoreInstanceState gives back the
 * web state that onSaveInstanceState stored under "garrorel:web".
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrorel.android.WebCommand;

import java.lang.reflect.Constructor;

/**
 * A CommandHolder Activity that handles Web based commands by displaying the WebToolbarView
 * inside a hosting Activity.
 */
final class WebCommandActivity extends CommandHolder<WebCommand> {
    /**
     * Created in onCreate and null before it, which is why the state save and restore methods
     * check it.
     */
    private WebToolbarView webContainer;

    WebCommandActivity(final GarroRelBaseActivity activity, final WebCommand command) {
        super(activity, command);
    }

    // Requests the action bar window feature where it is available.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void requestActionBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        }
    }

    @Override
    void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView at the end of onCreate; Android
        // throws if content was already added.
        requestActionBar();

        activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        activity.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        webContainer = new WebToolbarView(activity, new WebToolbarView.CloseListener() {
            @Override
            public void onClose() {
                activity.finish();
            }
        });

        webContainer.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // WebView reports 0 to 100 while the window progress scale runs 0 to 10000, so 45
                // becomes 4500.
                activity.setProgress(newProgress * 100);
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                activity.setTitle(title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon)
            {
                // Looks up the Resources-taking BitmapDrawable constructor by reflection so the
                // icon uses the activity's resources. Any failure leaves drawable null, and the
                // Bitmap-only constructor is used instead.
                try {
                    BitmapDrawable drawable = null;
                    try {
                        @SuppressWarnings("rawtypes")
                        Constructor ctor = BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class);
                        if(ctor != null) {
                            drawable = (BitmapDrawable) ctor.newInstance(activity.getResources(), icon);
                        }
                    } catch (Throwable ce) {
                        // fall back to the deprecated constructor below
                    }

                    if (drawable == null) {
                        drawable = new BitmapDrawable(icon);
                    }

                    // Shows the favicon in the left icon slot requested with FEATURE_LEFT_ICON
                    // above.
                    activity.setFeatureDrawable(Window.FEATURE_LEFT_ICON, drawable);
                } catch (Throwable e) {
                    // the icon is optional; failures are ignored
                }
            }
        });

        // Call deprecated WebIconDatabase APIs if we're running Android pre 4.3
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Enable the favicon database
            WebIconDatabase.getInstance().open(activity.getDir("icons", Context.MODE_PRIVATE).getPath());        }
        if (savedInstanceState == null) {
            // Only load the URL when there is no saved state to restore.
            webContainer.loadCommand(command);
        }

        FrameLayout webFrame = new FrameLayout(activity);
        webFrame.setBackgroundColor(0xffffffff); // show white while initializing
        webFrame.addView(webContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(webFrame);
    }

    /**
     * Nothing to do on start; all setup is done in onCreate.
     */
    @Override
    void onStart() {
    }

    @Override
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the Bundle that onSaveInstanceState stored under the same key; a missing entry
        // gives null and is skipped.
        Parcelable webContainerState = savedInstanceState.getParcelable("garrorel:web");
        if (webContainerState != null && webContainer != null) {
            webContainer.onRestoreInstanceState(webContainerState);
        }
    }

    @Override
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webContainer != null) {
            // Stores the view's own Bundle, including the WebView history, under the key that
            // onRestoreInstanceState reads.
            outState.putParcelable("garrorel:web", webContainer.onSaveInstanceState());
        }
    }
}
