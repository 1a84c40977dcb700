/*
 * Holds the process-wide pair of callbacks that locate on-screen elements and take screenshots,
 * with defaults that the static setters can replace on the lazily created singleton. The default
 * position callback looks for an element in three places in turn: the native view hierarchy via
 * FlowManager, Compose coordinates reported for the current page and element id, and the WebView
 * bridge when it is active. Results go back through listener objects, often after the calling
 * method has returned: after a View.post, a WebView reply or a PixelCopy completion. The
 * screenshot callback copies the content root and switches to a showing native dialog's window
 * when there is one.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebViewBridge;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinate;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

public class PlotlineInternal {
    // Default view position callback
    public PlotlineViewPositionCallback positionCallback = new PlotlineViewPositionCallback() {
        // Calls the listener with a ViewPosition or null. Order matters: a native view wins even
        // if a Compose coordinate exists for the same id, and the WebView is asked only when
        // neither gives a position. On every path except the WebView one, the listener is called
        // exactly once.
        @Override
        public void getViewPosition(
                Activity currentActivity,
                String clientFragmentId,
                String clientElementId,
                ClientElementSelector clientElementSelector,
                PlotlineViewPositionCompleteListener listener) {
            // Look for the element in the view hierarchy first
            View elementInFrame = FlowManager.findElementInActivity(
                    currentActivity,
                    clientFragmentId,
                    clientElementId,
                    clientElementSelector
            );
            if (elementInFrame != null) {
                // Posting defers the accessibility check and the bounds read to the view's message
                // queue, so the listener fires after getViewPosition has returned, not during it.
                elementInFrame.post(() -> {
                    // Get the visibility of the view so that we don't prompt a Survey in the case where the user had set the view to invisible but had still kept it in the viewport
                    boolean isVisibleToUser = false;
                    // If the accessibility query throws, isVisibleToUser stays false and the
                    // listener gets null, the same as for a hidden view.
                    try {
                        AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                        elementInFrame.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                        isVisibleToUser = accessibilityNodeInfo.isVisibleToUser();
                        accessibilityNodeInfo.recycle();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    if (isVisibleToUser) {
                        listener.onViewReady(new ViewPosition(
                                DisplayUtils.getScreenBounds(elementInFrame),
                                DisplayUtils.getBounds(elementInFrame)));
                    } else {
                        listener.onViewReady(null);
                    }
                });
                return;

            } else {
                // Compose positions are keyed by the pair of current page and element id, so a
                // coordinate reported on another page is never used here.
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance()
                        .getCurrentPage(), clientElementId))) {
                    ComposeCoordinate composeCoordinate = Plotline.getInstance().getComposeCoordinates()
                            .get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                    if (composeCoordinate != null) {
                        // Only coordinates reported more than 500 ms ago are used. With the clock
                        // at 10,000 ms, one stamped 9,400 passes (9,400 < 9,500), while one
                        // stamped 9,700 is skipped and the search falls through to the WebView.
                        if (composeCoordinate.timestamp < System.currentTimeMillis() - 500) {
                            // A coordinate from another fragment also falls through to the WebView
                            // search rather than returning null.
                            if (PlotlineUtils.isSameFragment(clientFragmentId, composeCoordinate.fragmentId)) {
                                // Compose gives a single rect, so it fills both slots of the
                                // ViewPosition.
                                ViewPosition composePosition = new ViewPosition(
                                        composeCoordinate.rect,
                                        composeCoordinate.rect
                                );

                                listener.onViewReady(
                                        composePosition
                                );
                                return;
                            }
                        }
                    }
                }
                if (WebViewBridge.isActive()) {
                    // Search all elements in the webview
                    DebugHelper.log("Search all elements in WebView");
                    // Only onPosition matters for this request; the other two callbacks are left
                    // empty.
                    WebViewBridge.findElementPosition(clientFragmentId, clientElementId,
                            new WebViewBridge.WebViewCallback() {
                                @Override
                                public void onPresentElements(List<ElementSearchObject> elementSearchObjects) {

                                }

                                @Override
                                public void onElements(JSONArray arr) {

                                }

                                @Override
                                public void onPosition(RectF webviewPosition) {
                                    if (webviewPosition == null) {
                                        listener.onViewReady(null);
                                    } else {
                                        // The bridge reports positions inside the WebView, so the
                                        // WebView's own left and top are added to both edges of
                                        // each axis. An element at top 50 inside a WebView whose
                                        // top is 200 ends up at top 250.
                                        RectF mainScreenShiftInCurrent = DisplayUtils.getBounds(
                                                WebViewBridge.getInstance().webView);
                                        RectF shiftedPosition = new RectF(
                                                webviewPosition.left + mainScreenShiftInCurrent.left,
                                                webviewPosition.top + mainScreenShiftInCurrent.top,
                                                webviewPosition.right + mainScreenShiftInCurrent.left,
                                                webviewPosition.bottom + mainScreenShiftInCurrent.top
                                        );
                                        ViewPosition viewPosition = new ViewPosition(
                                                shiftedPosition,
                                                shiftedPosition
                                        );
                                        listener.onViewReady(viewPosition);
                                    }
                                }
                            });
                } else {
                    // Neither a fresh enough Compose coordinate nor an active WebView was
                    // available.
                    listener.onViewReady(null);
                }
            }
        }

        // Synchronous yes or no answer used by areViewsPresent. Unlike getViewPosition it never
        // asks the WebView. For native views, a null viewport skips the viewport test.
        public boolean isElementVisible(
                Activity currentActivity,
                String clientFragmentId,
                String clientElementId,
                JSONArray viewport,
                ClientElementSelector clientElementSelector) {
            View elementView = FlowManager.findElementInActivity(
                    currentActivity,
                    clientFragmentId,
                    clientElementId,
                    clientElementSelector
            );
            if (elementView == null) {
                // Element has not been found
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance()
                        .getCurrentPage(), clientElementId))) {
                    ComposeCoordinate composeCoordinate = Plotline.getInstance().getComposeCoordinates()
                            .get(new Pair<>(Plotline.getInstance().getCurrentPage(), clientElementId));
                    // Same 500 ms age rule as getViewPosition, inverted: a coordinate reported
                    // within the last 500 ms counts as not visible yet.
                    if (composeCoordinate.timestamp >= System.currentTimeMillis() - 500) {
                        // Element was reported too recently
                        return false;
                    }
                    // For Compose the viewport argument goes to isInViewport as given, null
                    // included, and the fragment must also match.
                    if (!(DisplayUtils.isInViewport(
                            currentActivity,
                            composeCoordinate.rect,
                            viewport)) ||
                            !(PlotlineUtils.isSameFragment(clientFragmentId, composeCoordinate.fragmentId))) {
                        // Element is out of view or in another fragment
                        return false;
                    }
                    // Element is in view. It is in the correct fragment
                    return true;
                }
                // Element is right now not in Compose Coordinates and has also not been found in view hierchy
                return false;
            }

            // Starts true so each later check can only narrow it. The accessibility check runs
            // only when the Plotline instance asks for it.
            boolean result = true;
            try {
                // Get the visibility of the view so that we don't prompt a Survey in the case where the user had set the view to invisible but had still kept it in the viewport
                if (Plotline.getInstance().getShouldCheckAccessibilityNodeInfo()) {
                    AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                    elementView.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                    boolean isNodeVisible = accessibilityNodeInfo.isVisibleToUser();
                    accessibilityNodeInfo.recycle();
                    result = result && isNodeVisible;
                }

                DebugHelper.log(
                        "Element Visibility for elementID " + clientElementId + " is " + result
                );
                // The element rect is taken in WINDOW coordinates for the viewport test.
                if (result && viewport != null) {
                    RectF elementRect = new ViewPosition(
                            DisplayUtils.getScreenBounds(elementView),
                            DisplayUtils.getBounds(elementView)).getRect(ViewPosition.WINDOW, ViewPosition.WINDOW);
                    // Check if element is in viewport
                    if (!DisplayUtils.isInViewport(
                            currentActivity,
                            elementRect,
                                    viewport)) {
                        DebugHelper.log("Element going out of screen with elementID " + clientElementId);
                        return false;
                    }
                }
                // Check for height and width of views. If either are 0, it is safe to assume that this view is not visible
                result = result && elementView.getWidth() != 0;
                result = result && elementView.getHeight() != 0;
                return result;
            } catch (Exception e) {
                DebugHelper.logException(e);
                return false;
            }
        }

        // Only the native view hierarchy is searched, so Compose and WebView elements give null
        // here.
        @Override
        public View getView(
                Activity currentActivity,
                String clientFragmentId,
                String clientElementId,
                ClientElementSelector clientElementSelector) {
            return FlowManager.findElementInActivity(
                    currentActivity,
                    clientFragmentId,
                    clientElementId,
                    clientElementSelector
            );
        }

        // ScreenshotTask gathers the native elements first. Compose elements for the current page
        // that pass isInViewport with a null viewport are then appended to the same array. The
        // listener is called once, after the loop, even if building an entry throws part way;
        // entries added before the failure stay.
        @Override
        public void getAllElements(
                Activity currentActivity,
                PlotlineScreenshotPositionsCompleteListener listener) {
            ScreenshotTask.collectElements(
                    currentActivity,
                    elements -> {
                        try {
                            for (Pair composeCoordinateId :
                                    Plotline.getInstance().getComposeCoordinates().keySet()) {
                                ComposeCoordinate composeCoordinate = Plotline
                                        .getInstance()
                                        .getComposeCoordinates()
                                        .get(composeCoordinateId);
                                // A key whose coordinate is null is skipped.
                                if (composeCoordinate == null) continue;
                                // The key pair holds the page as first and the element id as
                                // second.
                                if (composeCoordinateId.first.equals(Plotline.getInstance()
                                        .getCurrentPage())) {
                                    // Check if this composeCoordinate is shown in the current activity
                                    if (DisplayUtils.isInViewport(
                                            currentActivity,
                                            composeCoordinate.rect,
                                            null)) {
                                        JSONObject currentElement = new JSONObject();
                                        currentElement.put(
                                                "clientElementId",
                                                composeCoordinateId.second
                                        );
                                        currentElement.put(
                                                "clientFragmentId",
                                                composeCoordinate.fragmentId
                                        );
                                        // isWidget is true when the element id is in the Compose
                                        // widget set.
                                        currentElement.put(
                                                "isWidget",
                                                Plotline.getInstance()
                                                        .getComposeWidgets()
                                                        .contains(composeCoordinateId.second)
                                        );
                                        JSONObject currentPosition = new JSONObject();
                                        // Position values are truncated toward zero by the int
                                        // cast: a left of 10.7 becomes 10, and a width of 99.9
                                        // becomes 99.
                                        currentPosition.put(
                                                "x",
                                                (int) composeCoordinate.rect.left
                                        );
                                        currentPosition.put(
                                                "y",
                                                (int) composeCoordinate.rect.top
                                        );
                                        currentPosition.put(
                                                "width",
                                                (int) composeCoordinate.rect.width()
                                        );
                                        currentPosition.put(
                                                "height",
                                                (int) composeCoordinate.rect.height()
                                        );
                                        currentElement.put(
                                                "position",
                                                currentPosition
                                        );
                                        DebugHelper.log("Adding position for " + currentElement);
                                        elements.put(currentElement);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                        listener.onPositionsReady(elements);
                    });
        }

        // Reports, through the listener, the search objects judged present. An empty input is
        // answered at once with an empty list, and the WebView is not asked. Otherwise each object
        // is checked natively with its marginFilter as the viewport, and when the bridge is active
        // its matches are appended before the single listener call.
        @Override
        public void areViewsPresent(
                Activity currentActivity,
                List<ElementSearchObject> elementSearchObjects,
                PlotlineViewsPresenceListener plotlineViewsPresenceListener) {
            List<ElementSearchObject> presentElements = new ArrayList<>();
            if (elementSearchObjects.size() == 0) {
                plotlineViewsPresenceListener.onViewsPresent(presentElements);
                return;
            }
            // Search for all elements in current activity and all current fragments
            for (ElementSearchObject elementSearchObject : elementSearchObjects) {
                if (isElementVisible(
                        currentActivity,
                        elementSearchObject.clientFragmentId,
                        elementSearchObject.clientElementId,
                        elementSearchObject.marginFilter,
                        elementSearchObject.clientElementSelector)) {
                    presentElements.add(elementSearchObject);
                }
            }
            // With the bridge active the listener is called from onPresentElements, so the answer
            // can arrive after this method returns.
            if (WebViewBridge.isActive()) {
                // Search for all elements using WebViewBridge
                DebugHelper.log("Checking for elements in WebView");
                WebViewBridge.findPresentElements(
                        elementSearchObjects,
                        new WebViewBridge.WebViewCallback() {
                            @Override
                            public void onPresentElements(List<ElementSearchObject> foundElements) {
                                DebugHelper.log(
                                        "Found elements in Webview:" +
                                                String.valueOf(foundElements.size())
                                );
                                presentElements.addAll(foundElements);
                                plotlineViewsPresenceListener.onViewsPresent(presentElements);
                            }

                            @Override
                            public void onElements(JSONArray arr) {

                            }

                            @Override
                            public void onPosition(RectF webviewPosition) {

                            }
                        }
                );
            } else {
                plotlineViewsPresenceListener.onViewsPresent(presentElements);
            }
        }
    };


    // Default screenshot callback
    public PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
        // Captures the content root view. From API 26 the capture is asynchronous through
        // PixelCopy, and the callback gets null on failure. Below that it is synchronous through
        // the drawing cache.
        @Override
        public void onScreenshot(
                Activity currentActivity,
                PlotlineScreenshotBitmapCallback plotlineScreenshotBitmapCallback) {
            // Create a screenshot of the current activity
            DialogFragment fragment = findNativeDialogFragment();
            View view =
                    currentActivity.getWindow().getDecorView().findViewById(android.R.id.content)
                            .getRootView();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The bitmap matches the root view's size, and the copy rect is that size offset
                // by the view's position in its window.
                final Bitmap bitmap = Bitmap.createBitmap(
                        view.getWidth(),
                        view.getHeight(),
                        Bitmap.Config.ARGB_8888
                );
                final int[] locationOfViewInWindow = new int[2];
                view.getLocationInWindow(locationOfViewInWindow);
                Window window = currentActivity.getWindow();
                // When a native dialog fragment is showing, its dialog window is copied instead,
                // since a dialog draws in a window separate from the activity's.
                if (fragment != null && fragment.getDialog() != null && fragment.getDialog()
                        .getWindow() != null && PlotlineUtils.isShowing(fragment)) {
                    window = fragment.getDialog().getWindow();
                }
                try {
                    PixelCopy.request(
                            window, new Rect(
                                    locationOfViewInWindow[0],
                                    locationOfViewInWindow[1],
                                    locationOfViewInWindow[0] + view.getWidth(),
                                    locationOfViewInWindow[1] + view.getHeight()
                            ), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    // The copy result arrives on the main looper; any result other
                                    // than SUCCESS gives null.
                                    if (copyResult == PixelCopy.SUCCESS) {
                                        plotlineScreenshotBitmapCallback.onBitmap(bitmap);
                                    } else {
                                        plotlineScreenshotBitmapCallback.onBitmap(null);
                                    }
                                }
                            }, new Handler(Looper.getMainLooper())
                    );
                } catch (final Exception e) {
                    // If the request itself throws, the callback still gets null, so the caller is
                    // not left waiting.
                    DebugHelper.logException(e);
                    plotlineScreenshotBitmapCallback.onBitmap(null);
                }
            } else {
                // The drawing cache is enabled only long enough to copy it: createBitmap makes an
                // independent bitmap before disabling the cache drops the cached one.
                view.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                plotlineScreenshotBitmapCallback.onBitmap(bitmap);
            }
        }
    };

    /**
     * Created on the first getInstance call without locking and held in a static field; the static
     * setters also go through it.
     */
    public static PlotlineInternal instance;

    public static PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    /**
     * Returns the navigation bar height in dp, not pixels: the pixel size is divided by density
     * and truncated. 126 px at density 3.0 gives 42, and 127 px also gives 42. Returns 0 when the
     * system defines no such dimension.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return (int) (resources.getDimensionPixelSize(resourceId) / resources.getDisplayMetrics().density);
        }
        return 0;
    }

    /**
     * Depth-first search for the first DialogFragment in a fragment's subtree. A fragment that is
     * not visible or has no view ends the search along that branch, children included. A fragment
     * is checked itself before its children are looked at.
     */
    public static DialogFragment findDialogFragment(Fragment fragment) {
        if (fragment == null || !fragment.isVisible() || fragment.getView() == null) {
            return null;
        }
        if (fragment instanceof DialogFragment) {
            return (DialogFragment) fragment;
        }
        if (fragment.getChildFragmentManager() == null) {
            return null;
        }
        for (Fragment childFragment : fragment.getChildFragmentManager().getFragments() ) {
            DialogFragment dialogFragment = findDialogFragment(childFragment);
            if (dialogFragment != null) {
                return dialogFragment;
            }
        }
        return null;
    }

    /**
     * Works only for the NATIVE framework and returns null for any other or unset framework.
     * Otherwise it returns the first dialog found under the current fragments whose root view is a
     * ViewGroup, or null on any exception.
     */
    public static DialogFragment findNativeDialogFragment() {
        try {
            if (Plotline.getInstance().getFramework() == null || !Plotline.getInstance().getFramework().equals("NATIVE")) {
                return null;
            }
            for (Fragment fragment : Plotline.getInstance().getCurrentFragments() ) {
                DialogFragment dialogFragment = findDialogFragment(fragment);
                if (dialogFragment != null && dialogFragment.getView() != null && dialogFragment.getView() instanceof ViewGroup) {
                    return dialogFragment;
                }
            }
            return null;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    /**
     * Static setters replace the default callbacks on the singleton, and later calls to the
     * getters return the replacement.
     */
    public static void setPositionCallback(PlotlineViewPositionCallback plotlineViewPositionCallback) {
        PlotlineInternal.getInstance().assignPositionCallback(plotlineViewPositionCallback);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback plotlineScreenshotCallback) {
        PlotlineInternal.getInstance().assignScreenshotCallback(plotlineScreenshotCallback);
    }

    public PlotlineViewPositionCallback getPositionCallback() {
        return positionCallback;
    }

    public void assignPositionCallback(PlotlineViewPositionCallback plotlineViewPositionCallback) {
        positionCallback = plotlineViewPositionCallback;
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {
        return screenshotCallback;
    }

    public void assignScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }
}
