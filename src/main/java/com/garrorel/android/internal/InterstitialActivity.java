/*
 * Shows an interstitial ad inside a host activity. onCreate reads an options bundle, a base URL
 * and HTML from the host's intent, builds an AdContainerView with its listeners, and loads the
 * markup. While the page loads, an optional progress dialog shows the percentage; its display is
 * delayed 500 ms so quick loads never show it, and it hides at 100. Container callbacks drive the
 * window: status bar changes toggle fullscreen, orientation requests lock the activity's
 * orientation, and a close or the first opened URL finishes the activity.
 */
package com.garrorel.android.internal;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity component that displays an interstitial ad, hosting the ad markup
 * in a webview with a progress dialog while it loads.
 */
final class InterstitialActivity extends ThemedComponent {
    /**
     * Progress dialog shown while an interstitial ad loads.
     */
    private static final class ProgressDialog extends Dialog {
        // delay display for a while
        private boolean showPending = false;
        /**
         * The no-argument Handler binds to the constructing thread's looper; the delayed show and
         * its cancellation in hide and onStop both go through it.
         */
        private final Handler handler = new Handler();
        private final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                // hide and onStop clear showPending, so a show cancelled during the delay does
                // nothing even if the runnable still runs.
                if (showPending) {
                    showPending = false;
                    // do the real show
                    showNow();
                }
            }
        };

        // progress value
        private ProgressBar progressBar;
        /**
         * Kept so a value set before onCreate builds the bar is applied once the bar exists.
         */
        private int progress = 0;

        public ProgressDialog(Context context) {
            // The translucent theme, together with the dim settings below, leaves the page visible
            // behind the centered bar.
            super(context, android.R.style.Theme_Translucent);
            // Being cancelable lets Back fire the cancel listener that finishes the activity;
            // touches outside the dialog do not cancel it.
            setCancelable(true);
            setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // remove title
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // create the progress bar
            progressBar = new ProgressBar(getContext());
            // A determinate 0 to 100 bar, which matches the range that onProgressChanged reports.
            progressBar.setMax(100);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setContentView(progressBar, params);

            // adjust the window attributes
            Window window = getWindow();
            window.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.2f;
            // The assignment replaces the window's existing flags with only FLAG_DIM_BEHIND, which
            // is what makes dimAmount 0.2 take effect.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
        }

        /**
         * Displays the dialog immediately.
         */
        private void showNow() {
            // Calls Dialog.show directly and skips the delay; only the posted runnable calls it.
            super.show();
        }

        /**
         * Displays the dialog after a short delay to avoid flicker for loads
         * that finish quickly.
         */
        public void show() {
            // A repeated call while a show is pending is ignored. For example, progress events at
            // 10, 40 and 70 post only one runnable.
            if (showPending == true) return;
            showPending = true;
            // If the page reaches 100 within 500 ms, hide removes this runnable before it runs, so
            // the dialog never appears.
            handler.postDelayed(showRunnable, 500);
        }

        @Override
        public void hide() {
            super.hide();

            // remove progress display
            showPending = false;
            handler.removeCallbacks(showRunnable);
        }

        @Override
        public void onStop() {
            super.onStop();

            // release progress display
            showPending = false;
            // A null token removes every callback and message posted to this handler.
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Sets the current download progress percentage.
         */
        public void setProgress(int p) {
            progress = p;
            if (progressBar != null) {
                progressBar.setProgress(p);
            }
        }
    }

    // components
    private AdContainerView webView;
    /**
     * Null when the bundle sets no_progress; the chrome client that uses it is only installed when
     * the dialog exists.
     */
    private ProgressDialog progressDialog;

    // fill device screen
    private boolean fullscreen = true;

    /**
     * Creates the interstitial component attached to the given host activity.
     */
    InterstitialActivity(GarroRelBaseActivity activity) {
        super(activity);
    }

    /** Applies the current fullscreen preference to the window flags. */
    private void applyFullscreen() {
        // Applied at each status bar change from the creative and again once the page finishes
        // loading.
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();

        // no title
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // create web view
        final Bundle bundle = intent.getBundleExtra("com.garrorel.android.InterstitialOpts");
        // Creates the container for the interstitial placement. Its state listener maps the
        // creative's status bar and orientation requests onto this activity's window.
        webView = new AdContainerView(activity, bundle, MraidController.Placement.INTERSTITIAL, new AdContainerView.StateListener() {
            @Override
            public void onStatusBarChanged(boolean statusBarHidden) {
                fullscreen = statusBarHidden;
                applyFullscreen();
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onOrientationChanged(int orientation) {
                int sdkVersion = Build.VERSION.SDK_INT;
                // Any orientation other than portrait or landscape keeps SCREEN_ORIENTATION_USER,
                // which releases an earlier lock.
                int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // On API 18 and later, the USER variants are used because they respect the
                        // user's rotation lock; older versions fall back to the sensor variants.
                        requestedOrientation = (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        requestedOrientation = (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                }
                activity.setRequestedOrientation(requestedOrientation);
            }
        });

        // setup progress view if needed
        boolean showProgress = !bundle.getBoolean("no_progress", false);
        // When no_progress is absent it defaults to false, so the dialog is used unless the bundle
        // opts out.
        if (showProgress) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog, for example with Back during loading, leaves the ad
                    // by finishing the activity.
                    activity.finish();
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 the dialog hides and any pending delayed show is dropped. For
                    // example, 30 schedules the show and sets the bar to 30; a 100 that arrives
                    // before 500 ms means the dialog never appears.
                    if (newProgress == 100) {
                        progressDialog.hide();
                    } else {
                        progressDialog.show();
                        progressDialog.setProgress(newProgress);
                    }
                }
            });
        }

        // finish setup once the page has loaded
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The ad becomes viewable only once the page has finished loading.
                webView.setViewable(true);
                // Reapplied after loading so the latest status bar preference takes effect.
                applyFullscreen();
            }
        });

        // setup web view callback
        final AtomicBoolean responded = new AtomicBoolean(false);
        webView.setListener(new AdContainerView.AdEventListener() {
            @Override
            public void onClosed(AdContainerView containerView, boolean immediate) {
                // The container reports the creative's close here (MraidController.closeView),
                // which finishes the activity.
                activity.finish();
            }

            @Override
            public void onExpanded(AdContainerView containerView) {
                // do not handle
            }

            @Override
            public void onCollapsed(AdContainerView containerView) {
            }

            // Returning true claims the URL. The shared responded flag lets only the first call
            // send the URL to the host and finish the activity; every later call returns false.
            @Override
            public boolean shouldOpenUrl(AdContainerView containerView, String url) {
                // forward to outer handler
                if (responded.compareAndSet(false, true)) {
                    activity.sendOpenUrl(url);
                    activity.finish();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // set content view as web view
        activity.setContentView(webView);

        // load ad content
        String baseUrl = intent.getStringExtra("com.garrorel.android.BaseUrl");
        String htmlContent = intent.getStringExtra("com.garrorel.android.HtmlContent");
        // The base URL serves both as the document base and as the history URL; the markup is
        // loaded as UTF-8 text/html.
        webView.loadData(baseUrl, htmlContent, "text/html", "UTF-8", baseUrl);
    }

    @Override
    void onStop() {
        // The null check matters because onDestroy clears webView, so lifecycle calls after
        // destruction do nothing.
        if (webView != null) {
            webView.pause();
        }
    }

    @Override
    void onRestart() {
        if (webView != null) {
            webView.resume();
        }
    }

    @Override
    void onDestroy() {
        // hide progress dialog
        if (progressDialog != null) {
            // dismiss, rather than hide, removes the dialog window with the activity, and the
            // dialog's onStop clears any pending show.
            progressDialog.dismiss();
        }
        if (webView != null) {
            webView.destroy();
            // Cleared so later onStop or onRestart calls skip the destroyed container.
            webView = null;
        }
    }
}
