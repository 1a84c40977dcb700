/*
 * Captures element positions on the current screen and uploads a screenshot together with them.
 * collectElements walks the content view, or a dialog fragment that can be captured, and builds
 * one JSON entry per visible, non-zero-size view that has a client element id. It can drop views
 * covered by fragments, and it appends WebView elements converted to pixels before calling the
 * listener. The task then crops the supplied bitmap to screen size, writes it as a PNG in the
 * app's files directory and uploads it. The element positions are saved against the key that the
 * upload returns, and onPostExecute notifies the listener and shows the result text.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebViewBridge;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

public class ScreenshotTask extends AsyncTask<Void, Void, String> {

    public Activity activity;
    public CompletionListener listener;
    public String currentPage;
    public int height;
    public int width;
    public JSONArray elements;
    public String filePath;
    public String orientation = "PORTRAIT";
    public Bitmap screenshot;

    public interface CompletionListener {
        void onComplete();
    }

    public ScreenshotTask(Activity activity, CompletionListener listener, Bitmap screenshotBm,
                          JSONArray elements) {
        this.activity = activity;
        this.listener = listener;
        this.elements = elements;
        // A fixed file name, so each task overwrites the previous screenshot file.
        this.filePath = activity.getFilesDir() + "/lumcsbtjdersaxql.png";
        this.height = DisplayUtils.getScreenHeight(activity, 0);
        this.width = DisplayUtils.getScreenWidth(activity, 0);
        // Read at construction, so the upload and saved elements use this page even if the page
        // changes while the task runs.
        this.currentPage = Plotline.getInstance().getCurrentPage();

        if (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            this.orientation = "LANDSCAPE";
        }

        this.screenshot = screenshotBm;
    }

    public static void collectElements(@NonNull Activity activity, final PlotlineScreenshotPositionsCompleteListener listener) {
        ViewGroup parent = activity.findViewById(android.R.id.content);
        DialogFragment visibleFragment = PlotlineInternal.findNativeDialogFragment();
        DebugHelper.log("getAllElements: viewGroup Present : " + parent + " Visible Fragment : " + visibleFragment);
        DebugHelper.log("getAllElements: Activity :" + activity + " className: " + activity.getLocalClassName());
        DebugHelper.log("getAllElements: visibleFragment: " + visibleFragment);

        // Added to every native element's y when a fragment's view is captured; it stays 0 for the
        // activity content view.
        int navBarHeightOffset = 0;
        if (visibleFragment != null) {
            if (PlotlineUtils.shouldCaptureFragment(visibleFragment)) {
                parent = (ViewGroup) visibleFragment.getView();
                navBarHeightOffset = PlotlineInternal.getNavigationBarHeight(activity);
                DebugHelper.log("getAllElements: Fragment selected for screenshot :" + parent);
            } else {
                // A fragment that should not be captured falls back to the content view, and
                // clearing it sends NATIVE elements through the search over all fragments below.
                visibleFragment = null;
            }
            DebugHelper.log("getAllElements: visibleFragment: viewGroup: " + parent);
            DebugHelper.log("getAllElements: visibleFragment: navBarHeightOffset: " + navBarHeightOffset);
        }
        JSONArray elements = new JSONArray();
        List<RectF> fragmentRects = new ArrayList<>();
        // Fragment bounds are gathered once per call and then checked against each element.
        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            DebugHelper.log("getAllElements: should detect overlapping fragments enabled");
            fragmentRects.addAll(PlotlineUtils.getFragmentRects());
        }
        DebugHelper.log("getAllElements: fragmentRects: " + fragmentRects);

        DebugHelper.log("getAllElements: ViewGroupChildCount: " + parent.getChildCount());
        // Walks each direct child's subtree; the parent itself is not examined.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View sourceView = parent.getChildAt(i);
            // Collect every view under this child
            ArrayList<View> children = getAllChildren(sourceView);
            DebugHelper.log("getAllElements: children : " + children);

            for (int j = 0; j < children.size(); j++) {
                View view = children.get(j);

                String clientElementId = PlotlineUtils.getClientElementId(view);
                DebugHelper.log("getAllElements: clientElementId: " + clientElementId);

                // Only views with a client element id are reported.
                if (clientElementId == null) {
                    continue;
                }

                int[] location = new int[2];
                view.getLocationInWindow(location);

                JSONObject element = new JSONObject();
                try {
                    if (clientElementId.contains("plotlinefloatingbutton"))
                        continue;

                    String clientFragmentId = "";
                    // Framework other than NATIVE: the fragment id stays empty. NATIVE with a
                    // captured dialog fragment: that fragment's class name. NATIVE without one:
                    // search every fragment.
                    if (!Plotline.getInstance().getFramework().equals("NATIVE")
                            || visibleFragment != null) {

                        if (Plotline.getInstance().getFramework().equals("NATIVE")
                                && visibleFragment != null) {
                            clientFragmentId = visibleFragment.getClass().getSimpleName();
                            DebugHelper.log("getAllElements: getAllFragments: clientFragmentId: " + clientFragmentId);
                        }
                    } else {
                        // Search all fragments for the one holding this view
                        try {
                            List<Fragment> fragments = PlotlineUtils.getAllFragments();
                            for (Fragment fragment : fragments) {
                                DebugHelper.log("getAllElements: getAllFragments: fragment: " + fragment);

                                if (fragment instanceof NavHostFragment) {
                                    NavHostFragment navHostFragment = (NavHostFragment) fragment;
                                    DebugHelper.log("getAllElements: getAllFragments: navHostFragment: " + navHostFragment);
                                    // A nav host is replaced by its primary navigation fragment,
                                    // which may be null and is checked next.
                                    fragment = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                                    DebugHelper.log("getAllElements: getAllFragments: fragmentInternal: " + fragment);
                                }

                                if (null != fragment && fragment.isVisible() && null != fragment.getView()) {
                                    // The view found by id inside the fragment must be this exact
                                    // view, not just one with the same id; if several fragments
                                    // match, the last one in the list wins.
                                    if (PlotlineUtils.findView(activity, fragment.getView(), clientElementId, null) != null &&
                                            PlotlineUtils.findView(activity, fragment.getView(), clientElementId, null) == view) {
                                        clientFragmentId = fragment.getClass().getSimpleName();
                                    }
                                }
                                DebugHelper.log("getAllElements: getAllFragments: clientFragmentId: " + clientFragmentId);
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    DebugHelper.log("Adding element with clientElementId:" + clientElementId
                            + " FragmentId: " + clientFragmentId);
                    element.put("clientElementId", clientElementId);
                    element.put("clientFragmentId", clientFragmentId);
                    if (view instanceof PlotlineWidget) {
                        element.put("isWidget", true);
                    } else {
                        element.put("isWidget", false);
                    }

                    JSONObject position = new JSONObject();
                    position.put("x", location[0]);
                    // For example, a view at window y 300 with a 126 px navigation bar offset is
                    // reported at y 426.
                    position.put("y", location[1] + navBarHeightOffset);
                    position.put("width", view.getWidth());
                    position.put("height", view.getHeight());
                    element.put("position", position);

                    DebugHelper.log("getAllElements: Element has width: " +
                            view.getWidth() + " height: " + view.getHeight());
                    // Zero-size views are skipped after their JSON is built, so they produce no
                    // entry.
                    if (view.getHeight() == 0 || view.getWidth() == 0) {
                        continue;
                    }

                    DebugHelper.log("getAllElements: Element has valid height/width");

                    AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                    // Visibility to the user is taken from the accessibility node info that the
                    // view fills in.
                    view.onInitializeAccessibilityNodeInfo(nodeInfo);

                    DebugHelper.log("getAllElements: nodeInfo" + nodeInfo);
                    if (nodeInfo.isVisibleToUser()) {
                        DebugHelper.log("getAllElements: nodeInfo is visible to user");
                        nodeInfo.recycle();

                        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                            DebugHelper.log("[Overlapping Fragment] Is Overlapping Fragment " + clientElementId + ", " + clientFragmentId);
                            // Drops elements that another fragment's bounds cover, given the
                            // element's own fragment id.
                            if (PlotlineUtils.isOverlappedByFragment(view, clientFragmentId, fragmentRects)) {
                                continue;
                            }
                        }
                        DebugHelper.log("getAllElements: Adding element");
                        elements.put(element);
                    }
                } catch (Exception e) {
                    // Skip this element
                }
            }
        }

        // With an active WebView bridge the listener is called later from its callback; otherwise
        // it is called synchronously with only the native elements.
        if (WebViewBridge.isActive()) {
            // Add webview elements after native elements
            WebViewBridge.getWebViewElements(new WebViewBridge.WebViewCallback() {
                @Override
                public void onElements(JSONArray webviewElements) {
                    if (webviewElements != null) {
                        for (int i = 0; i < webviewElements.length(); i++) {
                            try {
                                // Web element positions arrive in dp relative to the WebView. For
                                // example, with the WebView top at 200 px and dpToPx turning 10 dp
                                // into 25, y becomes 225.
                                RectF webviewPos = DisplayUtils.getBounds(WebViewBridge.getInstance().webView);
                                JSONObject position = webviewElements.getJSONObject(i).getJSONObject("position");
                                position.put("x", (int) (webviewPos.left + DisplayUtils.dpToPx(position.getInt("x"))));
                                position.put("y", (int) (webviewPos.top + DisplayUtils.dpToPx(position.getInt("y"))));
                                position.put("width", (int) DisplayUtils.dpToPx(position.getInt("width")));
                                position.put("height", (int) DisplayUtils.dpToPx(position.getInt("height")));
                                webviewElements.getJSONObject(i).put("position", position);
                                elements.put(webviewElements.getJSONObject(i));
                            } catch (JSONException e) {
                                DebugHelper.logException(e);
                            }
                        }
                    }
                    // Called once after all web elements are merged, even when the array is null.
                    listener.onPositionsReady(elements);
                }

                @Override
                public void onPosition(RectF boundingElement) {
                    // do nothing
                }

                @Override
                public void onPresentElements(List<ElementSearchObject> foundObjects) {
                    // do nothing
                }
            });
        } else {
            listener.onPositionsReady(elements);
        }
    }

    /**
     * Every ViewGroup is added once, before its children's subtrees; an empty group is added too.
     */
    public static ArrayList<View> getAllChildren(View v) {
        // A leaf view yields a list containing only itself.
        if (!(v instanceof ViewGroup)) {
            DebugHelper.log("getAllChildren: View is not instance of ViewGroup");
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            DebugHelper.log("getAllChildren: Adding view" + v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) v;
        DebugHelper.log("getAllChildren: Source View: " + v);
        // Pre-order: a group A with a leaf B and a group C holding D gives [A, B, C, D].
        result.add(v);
        DebugHelper.log("getAllChildren: Adding view " + v);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            DebugHelper.log("getAllChildren: Iterating through children: " + i);

            View child = viewGroup.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<View>();

            viewArrayList.addAll(getAllChildren(child));
            DebugHelper.log("getAllChildren: ArrayList after adding getAllChildren" + viewArrayList);
            DebugHelper.log("getAllChildren: ArrayList Count: " + viewArrayList.size());

            result.addAll(viewArrayList);
        }

        DebugHelper.log("getAllChildren: Result: " + result);
        DebugHelper.log("getAllChildren: ResultLength: " + result.size());
        return result;
    }

    @Override
    public String doInBackground(Void... params) {
        // Without a bitmap, nothing is written or uploaded.
        if (screenshot == null) {
            return("Screenshot Capture Failed");
        }

        // Crops from the top-left only when the bitmap covers the screen in both dimensions; for
        // example, 1080×2400 on a 1080×2340 screen keeps the top 2340 rows. A smaller bitmap is
        // saved unchanged.
        if (screenshot.getHeight() >= height && screenshot.getWidth() >= width) {
            screenshot = Bitmap.createBitmap(screenshot, 0, 0, width, height);
        }

        File pictureFile = new File(filePath);
        // PNG is lossless, so the quality value 85 has no effect; try-with-resources closes the
        // stream.
        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
        } catch (Exception e) {
            DebugHelper.logException(e);
            return("Screenshot Save Failed");
        }

        // Upload the screenshot, then send the element positions for it
        ApiClient.uploadScreenshot(currentPage, filePath, new ApiCallback() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    // If the response has no key, the JSONException is logged and the elements are
                    // not sent.
                    ApiClient.saveScreenshotElements(result.getString("key"), currentPage,
                            height, width, elements, orientation);
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }
        });

        return("Screenshot Capture Successful");
    }

    @Override
    public void onPostExecute(String text) {
        super.onPostExecute(text);
        // The listener runs before the toast, so a toast failure cannot stop it.
        listener.onComplete();
        try {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

}
