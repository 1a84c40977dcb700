package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;
import so.plotline.insights.FlowViews.FlowPipDialog;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.Models.FlowStep;

/**
 * The views job: a FLOW answer shows each step type with its text and button, and the button's
 * effect runs (REDIRECT opens the URL and sends the click flow event, LAUNCH_CAMPAIGN shows the
 * named flow, TRACK_EVENT tracks); a step's images load before it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Each type is used as both the flow id and the step type, so "Go MODAL" belongs to the MODAL
     * step.
     */
    static final String[] TYPES = {"MODAL", "BOTTOMSHEET", "FULLPAGEMODAL", "FULLPAGECONTENT", "ACTIVITY", "FLOATER", "PIPVIDEO"};
    BackendStandIn backend;

    @Before
    public void setUp() {
        TestSupport.reset();
        // FlowManager keeps a static instance, which would otherwise carry over from an earlier
        // test.
        FlowManager.instance = null;
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    // A flow triggered by "open_<id>" whose one step shows a title and a button with this action.
    static JSONObject flow(String id, String type, JSONObject action) throws Exception {
        // The button comes first and the title second. Both texts include the id so that
        // findOnScreen can tell the steps apart.
        JSONObject layout = new JSONObject().put("type", "CONTAINER").put("children", new JSONArray()
                .put(new JSONObject().put("type", "BUTTON").put("content", "Go " + id).put("action", action))
                .put(new JSONObject().put("type", "TEXT").put("content", "Title " + id)));
        // The step id is "s-" + id, which clicks() matches against.
        JSONObject step = new JSONObject().put("id", "s-" + id).put("type", type).put("layout", layout)
                .put("haptic", new JSONObject().put("duration", 60));
        return new JSONObject().put("id", id).put("triggerEvents", new JSONArray().put("open_" + id))
                .put("flowSteps", new JSONArray().put(step));
    }

    // The shown view with this text in any window (activity, dialogs).
    static View findOnScreen(String text) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        // Steps show in dialogs, overlays or their own activity, so every window root is searched.
        for (String name : wm.getViewRootNames()) {
            View found = TestSupport.findText(wm.getRootView(name), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void eachStepTypeShowsAndItsButtonActs() throws Exception {
        ActivityController<TestSupport.HostActivity> host = Robolectric.buildActivity(TestSupport.HostActivity.class).setup();
        Activity activity = host.get();
        JSONArray flows = new JSONArray();
        for (String type : TYPES) {
            flows.put(flow(type, type, new JSONObject().put("type", "BUTTON").put("value", "REDIRECT")
                    .put("extra", "https://example.com/" + type)));
        }
        // LAUNCH's button launches TRACK, whose button tracks an event; BADIMG's image cannot load.
        flows.put(flow("LAUNCH", "MODAL", new JSONObject().put("type", "BUTTON").put("value", "LAUNCH_CAMPAIGN")
                .put("extra", new JSONObject().put("flowId", "TRACK"))));
        flows.put(flow("TRACK", "MODAL", new JSONObject().put("type", "BUTTON").put("value", "TRACK_EVENT")
                .put("extra", new JSONObject().put("eventName", "promo_tapped").put("properties", new JSONObject().put("k", "v")))));
        // Its button has an empty action. Only the unloadable image matters for this flow.
        JSONObject badImage = flow("BADIMG", "MODAL", new JSONObject());
        badImage.getJSONArray("flowSteps").getJSONObject(0).getJSONObject("layout").getJSONArray("children")
                .put(new JSONObject().put("type", "IMAGE").put("content", "file:///missing.png"));
        flows.put(badImage);
        JSONObject config = new JSONObject().put("flows", flows).put("metricEventsType", "ALL")
                .put("metricEvents", new JSONArray().put("promo_tapped"));
        backend = TestSupport.init(activity, config, "u1");

        for (String type : TYPES) {
            Plotline.track("open_" + type);
            ActivityController<FlowActivity> flowActivity = null;
            if (type.equals("ACTIVITY")) {
                // Robolectric records the start but does not launch the activity, so the test
                // builds FlowActivity from the intent.
                TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(FlowActivity.class.getName(), intent.getComponent().getClassName());
                // Host pauses, the flow activity resumes, then the host stops: the order Android
                // uses when one activity starts another.
                host.pause();
                flowActivity = Robolectric.buildActivity(FlowActivity.class, intent).setup();
                host.stop();
            }
            TestSupport.waitFor(() -> findOnScreen("Go " + type) != null, 10000);
            assertNotNull(type, findOnScreen("Title " + type));
            assertTrue(type, findOnScreen("Go " + type) instanceof Button);
            // The step's haptic played when it showed.
            assertEquals(type, 60, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

            // REDIRECT: the URL opens, the step closes and the click flow event reaches the stand-in.
            findOnScreen("Go " + type).performClick();
            // Counts only this step's click events, so each type starts from zero.
            TestSupport.waitFor(() -> clicks(type) == 1, 10000);
            // Started intents are taken in order. For ACTIVITY, the FlowActivity intent was
            // already taken above, so this one is the redirect.
            Intent redirect = shadowOf(activity).getNextStartedActivity();
            assertEquals(type, Intent.ACTION_VIEW, redirect.getAction());
            assertEquals("https://example.com/" + type, redirect.getDataString());
            if (flowActivity != null) {
                // The activity step finishes; the controllers then go back to the host as Android would.
                assertTrue(flowActivity.get().isFinishing());
                flowActivity.pause();
                // Host restarts and resumes before the finished flow activity stops and is
                // destroyed, as when Android goes back.
                host.restart().resume();
                flowActivity.stop().destroy();
            }
            // The step must close before the next type is tracked, since only one step shows at a
            // time.
            TestSupport.waitFor(() -> findOnScreen("Go " + type) == null, 10000);
        }

        // LAUNCH_CAMPAIGN shows the named flow; its TRACK_EVENT button tracks the event with its properties.
        Plotline.track("open_LAUNCH");
        TestSupport.waitFor(() -> findOnScreen("Go LAUNCH") != null, 10000);
        findOnScreen("Go LAUNCH").performClick();
        TestSupport.waitFor(() -> findOnScreen("Go TRACK") != null, 10000);
        findOnScreen("Go TRACK").performClick();
        TestSupport.waitFor(() -> backend.received(BackendStandIn.EVENTS).toString().contains("{\"k\":\"v\"}"), 10000);
        assertTrue(backend.eventNames().contains("promo_tapped"));

        // Images load before a step shows: one that cannot load leaves the step unshown and the slot free.
        TestSupport.waitFor(() -> !Plotline.getInstance().getStudyShown(), 10000);
        Plotline.track("open_BADIMG");
        // The campaign request shows BADIMG was triggered, so its absence on screen below comes
        // from the image.
        TestSupport.waitFor(() -> backend.received(BackendStandIn.CAMPAIGNS).toString().contains("BADIMG"), 10000);
        // Time for the image load to fail and for any wrongly shown step to appear.
        TestSupport.settle(1500);
        assertNull(findOnScreen("Title BADIMG"));
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    /** A host activity that counts the back presses that reach it. */
    public static class BackCountingActivity extends TestSupport.HostActivity {
        int backPresses;

        @Override
        public void onBackPressed() {
            backPresses++;
            super.onBackPressed();
        }
    }

    @Test
    public void oneBackPressPassesOnOnceAfterTheActivityResumedAgain() throws Exception {
        ActivityController<BackCountingActivity> host = Robolectric.buildActivity(BackCountingActivity.class).setup();
        backend = TestSupport.init(host.get(), new JSONObject(), "u1");
        // Two pause and resume cycles. The single back press below must still reach the activity
        // exactly once.
        host.pause().resume().pause().resume();
        host.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, host.get().backPresses);
    }

    @Test
    public void aNewOverlayTakesTheOldOneOffAndAPipWithoutContentTakesTouches() throws Exception {
        Activity activity = TestSupport.startActivity();
        FrameLayout parent = new FrameLayout(activity);
        View first = new View(activity), second = new View(activity);
        parent.addView(first);
        parent.addView(second);
        FlowManager.showOverlay(first, parent);
        FlowManager.showOverlay(second, parent);
        // Showing the second overlay takes the first out of its parent.
        assertNull(first.getParent());
        // Leaves no overlay for later code.
        FlowManager.removeOverlay();

        // a layout node that cannot be built leaves the PiP window without content
        FlowStep step = new FlowStep(new JSONObject().put("id", "pip").put("type", "PIPVIDEO").put("layout", new JSONObject()
                .put("type", "CONTAINER").put("children", new JSONArray().put(new JSONObject().put("type", "TEXT").put("content", "Hi")))));
        // A null child is the layout node that cannot be built.
        step.layout.children.add(null);
        FlowPipDialog dialog = new FlowPipDialog(activity, null, step);
        dialog.show();
        // The window has no content. The test passes if this touch is handled without throwing.
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dialog.dismiss();
    }

    int clicks(String flowId) {
        int n = 0;
        for (JSONObject body : backend.received(BackendStandIn.FLOW_EVENT)) {
            // Counts only "click" events whose flowStepId is this flow's step, "s-" + flowId.
            if ("click".equals(body.optString("type")) && ("s-" + flowId).equals(body.optString("flowStepId"))) n++;
        }
        return n;
    }
}
