/*
 * Robolectric tests that drive the SDK through its public Plotline calls against a BackendStandIn
 * and check what reaches the screen or the backend. The capture test builds a screen with a tagged
 * button and two tagged containers and makes the signed-in user a page-capture user. It drags and
 * taps the floating button, triggers a capture, then checks the screenshot and element uploads.
 * The orientation test feeds a PlotlineWebView's chrome client a full-screen view and hides it
 * again. The web view test registers a WebView, answers the bridge's position request by hand and
 * checks where the tooltip lands.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import backend.BackendStandIn;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.WebViewBridge;
import so.plotline.insights.Modal.FloatingButtonDialog;

/**
 * Capture: a page-capture user gets the floating button, whose capture uploads the screenshot and
 * the element positions. Web view: the page's answer through the bridge places a step at its element.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureWebViewTest {
    /**
     * Set only by TestSupport.init; the orientation test never inits, so tearDown has to allow
     * null.
     */
    BackendStandIn backend;
    Activity activity;

    /**
     * Runs before each test and clears the static singletons so a dialog or flow manager left by
     * an earlier test in the same JVM cannot leak in.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        FloatingButtonDialog.instance = null;
        // The floating button starts expanded, which the capture test asserts after its drag and
        // before its tap collapses it.
        FloatingButtonDialog.expanded = true;
        FlowManager.sWindowFocusListener = null;
        FlowManager.instance = null;
        // The window is shown so the views get laid out and their on-screen bounds can be
        // measured.
        activity = TestSupport.startActivity();
        TestSupport.showWindow(activity);
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    @Test
    public void testUserCapturesThePage() throws Exception {
        // The button is 200 px wide and centred, with the id name "button1"; the element upload
        // finds it by that name and reports that width.
        Button button = new Button(activity);
        button.setId(android.R.id.button1);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(button, new FrameLayout.LayoutParams(200, 100, Gravity.CENTER));
        // a tagged container with two children, and an empty one
        FrameLayout group = new FrameLayout(activity), empty = new FrameLayout(activity);
        group.setId(android.R.id.button2);
        group.addView(new View(activity));
        group.addView(new View(activity));
        empty.setId(android.R.id.button3);
        content.addView(group, new FrameLayout.LayoutParams(200, 100, Gravity.TOP));
        content.addView(empty, new FrameLayout.LayoutParams(200, 100, Gravity.BOTTOM));
        // The user id given to init below is "tester", which is listed here as a page-capture
        // user; that match is what brings up the floating button.
        JSONObject config = new JSONObject().put("pageCaptureUsers", new JSONObject().put("tester", true));
        backend = TestSupport.init(activity, config, "tester");
        // The dialog shows the plain screen name "Home", while the screenshot upload carries the
        // page as "a:Home".
        Plotline.trackPage("Home");

        TestSupport.waitFor(() -> FloatingButtonDialog.instance != null && FloatingButtonDialog.instance.isShowing(), 10000);
        FloatingButtonDialog dialog = FloatingButtonDialog.instance;
        TextView name = dialog.findViewById(R.id.plotlinefloatingbutton_screen_name);
        assertEquals("Home", name.getText().toString());

        // Dragging the logo moves the button (offsets from the bottom-right corner); a tap collapses it.
        View logo = dialog.findViewById(R.id.plotlinefloatingbutton_logo);
        // The drag runs from (300, 600) to (200, 450), 100 px left and 150 px up; the asserted
        // window offsets 100 and 150 equal those distances, counted from the bottom-right corner.
        touch(logo, MotionEvent.ACTION_DOWN, 300, 600);
        touch(logo, MotionEvent.ACTION_MOVE, 200, 450);
        touch(logo, MotionEvent.ACTION_UP, 200, 450);
        assertEquals(100, dialog.getWindow().getAttributes().x);
        assertEquals(150, dialog.getWindow().getAttributes().y);
        // A press that moved is a drag, not a tap, so the expanded state is unchanged.
        assertTrue(FloatingButtonDialog.isExpanded());
        // A down and up at the same point with no move counts as a tap and toggles the button to
        // collapsed.
        touch(logo, MotionEvent.ACTION_DOWN, 200, 450);
        touch(logo, MotionEvent.ACTION_UP, 200, 450);
        assertFalse(FloatingButtonDialog.isExpanded());

        dialog.captureButton.performClick();
        // The wait is only on the element list; the screenshot list is then read at index 0, so
        // the screenshot has to arrive no later than the elements.
        TestSupport.waitFor(() -> !backend.received(BackendStandIn.SCREENSHOT_ELEMENTS).isEmpty(), 15000);
        JSONObject shot = backend.received(BackendStandIn.SCREENSHOT).get(0);
        assertEquals("a:Home", shot.getString("page"));
        byte[] png = Base64.decode(shot.getString("image"), Base64.DEFAULT);
        // Bytes 1 to 3 of the PNG file signature are the ASCII letters "PNG" (byte 0 is not
        // ASCII), so this checks that the base64 image decodes to a PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        JSONObject saved = backend.received(BackendStandIn.SCREENSHOT_ELEMENTS).get(0);
        assertEquals("screenshot-1", saved.getString("key"));
        JSONArray elements = saved.getJSONArray("elements");
        JSONObject element = null;
        int groups = 0, empties = 0;
        // Each entry is matched by clientElementId: the button's entry is kept, and the two
        // containers' entries are counted.
        for (int i = 0; i < elements.length(); i++) {
            String id = elements.getJSONObject(i).getString("clientElementId");
            if ("button1".equals(id)) element = elements.getJSONObject(i);
            if ("button2".equals(id)) groups++;
            if ("button3".equals(id)) empties++;
        }
        assertEquals(200, element.getJSONObject("position").getInt("width"));
        // each container is listed once
        assertEquals(1, groups);
        // The container with no children is still reported, once, like the one with two.
        assertEquals(1, empties);
        // The button comes back once the capture is done.
        TestSupport.waitFor(dialog::isShowing, 10000);
    }

    /**
     * Checks that showing a full-screen custom view switches the activity to the user orientation,
     * and that hiding it restores the orientation the activity had requested before.
     */
    @Test
    public void fullScreenVideoGivesTheActivityItsOrientationBack() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        PlotlineWebView web = new PlotlineWebView(activity, null);
        // The custom-view callback is an empty lambda; only the orientation change is under test.
        web.chromeClient.onShowCustomView(new View(activity), () -> { });
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        web.chromeClient.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * Builds a one-pointer event at (x, y) with zero down and event times and dispatches it
     * straight to the view, bypassing the window.
     */
    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void webViewElementAnchorsAStep() throws Exception {
        WebView webView = new WebView(activity);
        // The WebView is 300 by 400 px and sits 100 px below the top of the content frame; the
        // placement check later measures from its actual bounds.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 400);
        params.topMargin = 100;
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(webView, params);
        // The step anchors to "promo", which no native view carries, and is limited to page
        // a:Home.
        JSONObject step = new JSONObject().put("id", "s1").put("type", "TOOLTIP").put("elementId", "promo")
                .put("pages", new JSONArray().put("a:Home")).put("layout", new JSONObject().put("type", "TEXT").put("content", "Web tip"));
        JSONObject flow = new JSONObject().put("id", "web").put("triggerEvents", new JSONArray().put("a:Home"))
                .put("flowSteps", new JSONArray().put(step));
        backend = TestSupport.init(activity, new JSONObject().put("flows", new JSONArray().put(flow)), "u1");
        Plotline.setWebView(webView);
        // Robolectric's shadow returns the object registered under the bridge's interface name;
        // assertSame shows that setWebView registered the singleton bridge.
        WebViewBridge bridge = (WebViewBridge) shadowOf(webView).getJavascriptInterface(WebViewBridge.INTERFACE_NAME);
        assertSame(WebViewBridge.getInstance(), bridge);

        // The step's element is not a native view: the page is asked for it.
        Plotline.trackPage("Home");
        // Waits until the script run in the WebView looks up the element "promo" by id.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("getElementById(\"promo\")"), 10000);
        // What the page's script answers: the element's rect in CSS px relative to the WebView.
        bridge.onPosition("promo", "{\"x\":10,\"y\":20,\"width\":100,\"height\":50}");
        View decor = activity.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.findText(decor, "Web tip") != null && TestSupport.findText(decor, "Web tip").getWidth() > 0, 10000);
        float d = activity.getResources().getDisplayMetrics().density;
        RectF web = DisplayUtils.getBounds(webView), placed = DisplayUtils.getBounds(TestSupport.findText(decor, "Web tip"));
        // The reported rect spans y 20 to 70 CSS px, so its bottom is 70 × density below the
        // WebView's top, where the tooltip's top should sit (to within 1 px).
        assertEquals(web.top + 70 * d, placed.top, 1);
        // The rect spans x 10 to 110, so its centre is 60 × density from the WebView's left edge,
        // and the tooltip is centred there.
        assertEquals(web.left + 60 * d, placed.centerX(), 1);

        // Clearing the web view turns the bridge off.
        Plotline.setWebView(null);
        assertFalse(WebViewBridge.isActive());
    }
}
