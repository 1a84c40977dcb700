package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.material.badge.BadgeDrawable;

import backend.BackendStandIn;
import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DisplayUtils;

/**
 * The elements job: element steps are placed at their anchor (a view found by its id name, or
 * Compose coordinates), and the element search triggers a flow once its element is on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {
    BackendStandIn backend;
    Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Clearing the shared FlowManager makes each test build a fresh one, so no dialog or
        // queued flow from an earlier test is still current.
        FlowManager.instance = null;
        activity = TestSupport.startActivity();
        // The window must be showing for views to be laid out; every bounds check below compares
        // laid-out positions.
        TestSupport.showWindow(activity);
    }

    @After
    public void tearDown() {
        // Null when init did not get as far as assigning the backend.
        if (backend != null) backend.stop();
    }

    // A button whose id name is "button1", in the middle of the activity.
    Button addButton() {
        Button button = new Button(activity);
        button.setId(android.R.id.button1);
        button.setText("Buy");
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(button, new FrameLayout.LayoutParams(200, 100, Gravity.CENTER));
        // Lets the button be measured and laid out before its bounds are read.
        TestSupport.settle(50);
        return button;
    }

    // A flow triggered by this event whose one step of this type, on page Home, anchors to elementId.
    static JSONObject flow(String id, String trigger, String type, String elementId) throws Exception {
        JSONObject step = new JSONObject().put("id", "s-" + id).put("type", type).put("elementId", elementId)
                .put("pages", new JSONArray().put("a:Home"))
                .put("layout", new JSONObject().put("type", "TEXT").put("content", "Tip " + id));
        return new JSONObject().put("id", id).put("triggerEvents", new JSONArray().put(trigger))
                .put("flowSteps", new JSONArray().put(step));
    }

    View tip(String id) {
        return TestSupport.findText(activity.getWindow().getDecorView(), "Tip " + id);
    }

    void dismissCurrent() {
        FlowManager.getInstance().currentDialog.dismiss();
        // Resets the shown flag so the next flow is allowed to show. The absent-element case below
        // checks that the flag comes back false on its own.
        Plotline.getInstance().setStudyShown(false);
    }

    @Test
    public void elementStepsArePlacedAtTheirAnchor() throws Exception {
        Button button = addButton();
        JSONArray flows = new JSONArray().put(flow("tip", "a:Home", "TOOLTIP", "button1"))
                .put(flow("coach", "coach", "COACHMARK", "button1"))
                .put(flow("badge", "badge", "BADGE", "button1"))
                .put(flow("absent", "absent", "TOOLTIP", "no_such_view"))
                .put(flow("compose", "compose", "TOOLTIP", "compose_card"));
        backend = TestSupport.init(activity, new JSONObject().put("flows", flows), "u1");

        // The page event triggers the tooltip, shown just below the button and centred on it.
        Plotline.trackPage("Home");
        // A non-zero width means the tip has been laid out, not just attached, so its bounds are
        // final.
        TestSupport.waitFor(() -> tip("tip") != null && tip("tip").getWidth() > 0, 10000);
        RectF anchor = DisplayUtils.getBounds(button), placed = DisplayUtils.getBounds(tip("tip"));
        // A tolerance of 1 pixel absorbs float rounding in the computed bounds.
        assertEquals(anchor.bottom, placed.top, 1);
        assertEquals(anchor.centerX(), placed.centerX(), 1);
        dismissCurrent();

        // A coachmark covers the decor view and shows the step below the anchor.
        Plotline.track("coach");
        TestSupport.waitFor(() -> tip("coach") != null, 10000);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The coachmark is the last child added to the decor view, so it sits on top of the page.
        View coachmark = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(coachmark instanceof CoachmarkView);
        TestSupport.waitFor(() -> coachmark.getWidth() == decor.getWidth() && coachmark.getHeight() == decor.getHeight(), 5000);
        assertEquals(anchor.bottom, DisplayUtils.getBounds(tip("coach")).top, 1);
        dismissCurrent();

        // A badge with the step's text goes into the button's overlay, over its bounds; dismissing detaches it.
        Plotline.track("badge");
        TestSupport.waitFor(() -> FlowManager.getInstance().currentDialog instanceof BadgeFlowView
                && FlowManager.getInstance().currentDialog.isShowing(), 10000);
        BadgeDrawable badge = ((BadgeFlowView) FlowManager.getInstance().currentDialog).badge;
        assertEquals("Tip badge", badge.getText());
        // The badge's drawable callback is the button overlay's internal view group, which is only
        // reachable by reflection. That callback shows the badge is attached to this button.
        assertEquals(ReflectionHelpers.getField(button.getOverlay(), "mOverlayViewGroup"), badge.getCallback());
        // These are the button's own 200 x 100 size, in the button's coordinates.
        assertEquals(new Rect(0, 0, 200, 100), badge.getBounds());
        dismissCurrent();
        // A null callback means the badge is no longer attached to any view.
        assertNull(badge.getCallback());

        // With its element absent, nothing shows and the slot is freed.
        Plotline.track("absent");
        // Four campaign reports: tip, coach, badge and now absent. The absent flow is still
        // reported although nothing can be shown.
        TestSupport.waitFor(() -> backend.received(BackendStandIn.CAMPAIGNS).size() == 4, 10000);
        // Gives a late display time to appear before asserting that nothing did.
        TestSupport.settle(500);
        assertNull(tip("absent"));
        assertFalse(Plotline.getInstance().getStudyShown());

        // Compose coordinates on this page anchor a step the same way once settled (500 ms).
        Plotline.addComposeCoordinates("compose_card", new RectF(40, 300, 240, 360));
        // 600 ms is longer than the 500 ms the coordinates need to settle.
        TestSupport.settle(600);
        Plotline.track("compose");
        TestSupport.waitFor(() -> tip("compose") != null && tip("compose").getWidth() > 0, 10000);
        placed = DisplayUtils.getBounds(tip("compose"));
        // The tip goes under the card's rect (40, 300, 240, 360): its top is the card's bottom,
        // 360, and its centre x is (40 + 240) / 2 = 140.
        assertEquals(360, placed.top, 1);
        assertEquals(140, placed.centerX(), 1);
    }

    @Test
    public void elementSearchTriggersTheFlowOnceItsElementIsPresent() throws Exception {
        // Anchored to the text "Buy": not triggered by the page event but by the element search.
        JSONObject anchored = flow("buy", "a:Home", "TOOLTIP", "button1")
                .put("elementId", "button1").put("elementSelector", new JSONObject().put("text", "Buy"));
        // The 60 s interval keeps the periodic search from running during the test, so only the
        // scroll can find the button.
        JSONObject config = new JSONObject().put("flows", new JSONArray().put(anchored)).put("searchIntervalMillis", 60000);
        backend = TestSupport.init(activity, config, "u1");

        Plotline.trackPage("Home");
        TestSupport.settle(500);
        // The page event alone sends no campaign, because the anchored element is not present yet.
        assertTrue(backend.received(BackendStandIn.CAMPAIGNS).isEmpty());

        // The button appears; a scroll searches again before the next interval.
        addButton();
        // The button text "Buy" matches the selector. The scroll starts a search without waiting
        // for the next interval.
        Plotline.notifyScroll();
        TestSupport.waitFor(() -> tip("buy") != null, 10000);
        // Exactly one report: the search triggered the flow once, and the earlier page event did
        // not.
        assertEquals(1, backend.received(BackendStandIn.CAMPAIGNS).size());
        assertEquals("buy", backend.received(BackendStandIn.CAMPAIGNS).get(0).getJSONArray("campaigns").getString(0));
    }
}
