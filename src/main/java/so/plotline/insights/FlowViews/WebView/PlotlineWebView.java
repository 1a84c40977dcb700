/*
 * A WebView that shows a flow step's web content, configured from the step's WebViewSettings or
 * from defaults when none are given. The constructor loads the content as inline HTML or as a URL
 * and registers a JsBridge under the name Plotline. Page scripts calling its onClick reach
 * dispatchAction and then the ActionListener given to setActionListener. CustomViewChromeClient
 * moves full-screen media into a dialog and restores the activity afterwards. In widget mode, set
 * by updateWidgetMode, touch handling keeps vertical drags from the parent. The view destroys
 * itself on detach unless it was marked preloaded.
 */
package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.AnchorCriteria;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.WebViewSettings;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Track;

public class PlotlineWebView extends WebView {
    /**
     * Found from the constructor context; the chrome client uses it for window flags and
     * orientation.
     */
    public Activity activity;
    public CustomViewChromeClient chromeClient;
    public FlowManager.ActionListener actionListener;
    /**
     * When true, detaching from the window leaves the WebView alive so it can be attached again.
     */
    public boolean preloaded = false;
    /**
     * Guards destroyWebView so its teardown runs at most once.
     */
    public boolean destroyed = false;
    /**
     * Set only by updateWidgetMode and read in onTouchEvent.
     */
    public boolean widgetMode = false;

    @SuppressLint("SetJavaScriptEnabled")
    public PlotlineWebView(@NonNull Context context, AnchorCriteria stepLayout) {
        super(context);
        activity = Track.findActivity(context);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start playing without a tap.
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        WebViewSettings settings = null;
        if (stepLayout != null) {
            settings = stepLayout.webViewSettings;
        }

        // A null stepLayout or missing settings falls back to a default WebViewSettings, so the
        // setters below always have a source.
        if (settings == null) {
            settings = new WebViewSettings();
        }

        getSettings().setSupportZoom(settings.supportZoom);
        getSettings().setBuiltInZoomControls(settings.builtInZoomControls);
        getSettings().setDisplayZoomControls(settings.displayZoomControls);
        getSettings().setUseWideViewPort(settings.useWideViewPort);
        getSettings().setLoadWithOverviewMode(settings.loadWithOverviewMode);

        chromeClient = new CustomViewChromeClient();
        // Lets scripts open windows without a user gesture; window requests then go to the chrome
        // client set next.
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setWebChromeClient(chromeClient);

        String content = null;

        if (stepLayout != null) {
            content = stepLayout.content;
        }

        if (content != null) {
            // Content counts as HTML when loadAsHtml is set or when it contains both an opening
            // and a closing html tag; otherwise it is passed to loadUrl as an address. Null
            // content loads nothing.
            if (settings.loadAsHtml || (content.contains("<html>") && content.contains("</html>"))) {
                // baseUrl gives relative references in the inline HTML an origin to resolve
                // against.
                loadDataWithBaseURL(settings.baseUrl, content, "text/html", "UTF-8", null);
            } else {
                loadUrl(content);
            }
        }

        // Enable debugging on inner webview
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Plotline.getInstance().getShouldEnableDebug()) {
                // This static switch applies to every WebView in the process, not just this one.
                PlotlineWebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Add a JS Bridge to the WebView
        addJavascriptInterface(new JsBridge(context, new PlotlineWebViewListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                // Bridge clicks go through dispatchAction, so the actionListener is read at click
                // time, not at construction.
                PlotlineWebView.this.dispatchAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
            }
        }), "Plotline");
    }

    public void updateWidgetMode(FlowStep stepConfig, AnchorCriteria stepLayout) {
        try {
            // Widget mode needs both a WIDGET step and nestedScrolling in the settings. An
            // exception, such as one from a null stepLayout, is logged and leaves widgetMode
            // unchanged.
            boolean isWidgetStep = stepConfig != null && stepConfig.type.equals("WIDGET");
            widgetMode = (stepLayout.webViewSettings != null) && stepLayout.webViewSettings.nestedScrolling && isWidgetStep;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (widgetMode) {
            try {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        // While the content can scroll vertically, the parent is told not to
                        // intercept, so drags scroll the page instead of the surrounding
                        // container.
                        if (isVerticallyScrollable()) {
                            if (this.getParent() != null) {
                                this.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Lifting or cancelling the gesture hands interception back to the parent.
                        if (this.getParent() != null) {
                            this.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        // The event always reaches the WebView, whether or not widget mode changed the parent's
        // interception.
        return super.onTouchEvent(event);
    }

    public void setActionListener(FlowManager.ActionListener listener) {
        actionListener = listener;
    }

    public void setPreloaded(boolean isPreloaded) {
        preloaded = isPreloaded;
    }

    public void destroyWebView() {
        // Repeated calls return here after the first.
        if (destroyed) {
            return;
        }

        destroyed = true;

        try {
            // Loading is stopped, the page paused and replaced with a blank page, and the bridge
            // removed, all before destroy, since the WebView cannot be used after destroy.
            stopLoading();
            onPause();
            loadUrl("about:blank");
            removeJavascriptInterface("Plotline");
            destroy();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();

            // A preloaded view is kept across detach, so its owner must call destroyWebView when
            // done with it.
            if (!preloaded && !destroyed) {
                destroyWebView();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void dispatchAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        // Without a listener the action is dropped.
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }

    public final boolean isVerticallyScrollable() {
        try {
            // True when the content is taller than the visible area, for example a range of 2000
            // px against an extent of 800 px; any exception counts as not scrollable.
            return computeVerticalScrollRange() > computeVerticalScrollExtent();
        } catch (Exception ignored) {
            return false;
        }
    }

    public class CustomViewChromeClient extends WebChromeClient {

        public WebChromeClient.CustomViewCallback customViewCallback;
        public View customView;
        public AlertDialog fullScreenDialog;
        /**
         * Saved in onShowCustomView and restored in onHideCustomView, together with
         * originalOrientation.
         */
        public int originalUiVisibility;
        public int originalOrientation;

        /**
         * The saved UI flags and orientation are restored before the page is told the view is
         * hidden.
         */
        @Override
        public void onHideCustomView() {
            try {

                if (fullScreenDialog != null) {
                    fullScreenDialog.dismiss();
                    fullScreenDialog = null;
                }

                activity.getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
                activity.setRequestedOrientation(originalOrientation);
                customViewCallback.onCustomViewHidden();
                // Clearing customView lets the next onShowCustomView show a new view instead of
                // hiding.
                customView = null;
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            try {
                // A second show request while a view is already displayed hides it instead of
                // stacking another dialog.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }

                customView = view;
                // The current UI flags and orientation are saved before being changed, so
                // onHideCustomView can put them back.
                originalUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = activity.getRequestedOrientation();
                customViewCallback = callback;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.FullScreenDialogStyle);
                // A non-cancelable dialog is not dismissed by Back; in this class it is closed
                // only through onHideCustomView.
                builder.setCancelable(false);
                fullScreenDialog = builder.create();
                ((FrameLayout) fullScreenDialog.getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                Window window = fullScreenDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.MATCH_PARENT;
                }
                fullScreenDialog.show();
                // Immersive flags on the dialog window hide the status and navigation bars while
                // the media fills the screen.
                fullScreenDialog.getWindow().getDecorView().getRootView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                );
                // SCREEN_ORIENTATION_USER lets the user rotate freely while in full screen.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A new ARGB_8888 bitmap starts fully transparent, so no default poster image is drawn
            // before the video plays.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

    }

    /**
     * Lets JsBridge report clicks without depending on the WebView directly.
     */
    public interface PlotlineWebViewListener {
        void onAction(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed);
    }

    public class JsBridge {
        public Context context;
        public PlotlineWebViewListener listener;

        public JsBridge(Context context, PlotlineWebViewListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @JavascriptInterface
        public void onClick(String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
            try {
                if (listener != null) {
                    listener.onAction(FlowManager.getCurrentStepId(), action, effect, target, platform, requireDismiss, isDismissed);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}
