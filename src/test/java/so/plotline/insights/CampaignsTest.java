/*
 * Robolectric tests of flow and study delivery. They check which campaigns a trigger event asks
 * the backend for, how served flows show as dialogs and move between steps, and how the session
 * limit, user filters, control groups and scheduler-driven journeys behave. Each test initialises
 * a BackendStandIn with a config built from step JSON and tracks events. It then checks the
 * campaign requests, flow events and event names the backend received, along with the latest
 * dialog. tearDown stops the decision scheduler and the backend so no timer runs into the next
 * test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.TestSupport.findText;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendStandIn;
import so.plotline.insights.Tasks.DecisionScheduler;

@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {
    BackendStandIn backend;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        DecisionScheduler.stop();
        if (backend != null) backend.stop();
    }

    /**
     * Builds one MODAL step with a text line and a Next button whose next action has value SKIP
     * and names the target step in extra. Journey tests swap SKIP for END. The single quotes and
     * bare keys rely on org.json's lenient parsing.
     */
    static String step(String id, String text, String target) {
        return "{id:'" + id + "', type:'MODAL', layout:{type:'CONTAINER', children:[{type:'TEXT', content:'" + text + "'},"
                + "{type:'BUTTON', content:'Next', action:{type:'next', value:'SKIP', extra:'" + target + "'}}]}}";
    }

    static boolean showsText(String text) {
        // Looks only at the latest dialog Robolectric recorded, which must still be showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), text) != null;
    }

    static List<String> flowEvents(BackendStandIn b, String type) {
        List<String> steps = new java.util.ArrayList<>();
        // Collects the flowStepId of each received flow event of the given type, in arrival order.
        for (JSONObject e : b.received(BackendStandIn.FLOW_EVENT)) if (type.equals(e.optString("type"))) steps.add(e.optString("flowStepId"));
        return steps;
    }

    @Test
    public void disabledFlowsAreNotRequestedButStudiesAre() throws Exception {
        // Flows are turned off, and a flow and a study share the checkout trigger.
        JSONObject config = new JSONObject("{shouldEnableFlows:false, flows:[{id:'f1', triggerEvents:['checkout'], flowSteps:["
                + step("s1", "Step one", "") + "]}], studies:[{id:'st1', triggerEvents:['checkout'], questions:[{id:'q1', type:'TEXT', text:'Why?'}]}]}");
        backend = TestSupport.init(TestSupport.startActivity(), config, "user-1");

        // the trigger requests only the study, which shows
        Plotline.track("checkout");
        TestSupport.waitFor(() -> !backend.received(BackendStandIn.CAMPAIGNS).isEmpty(), 15000);
        // The request names only the study; the disabled flow is left out.
        assertEquals("[\"st1\"]", backend.received(BackendStandIn.CAMPAIGNS).get(0).getJSONArray("campaigns").toString());
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof so.plotline.insights.Modal.ModalFactory, 15000);
    }

    @Test
    public void triggeredFlowIsRequestedShownAndMovedAlong() throws Exception {
        // sessionLimit is one flow, and f1 counts toward it while f6 does not set
        // countsTowardFlowsLimit.
        JSONObject config = new JSONObject("{sessionLimit:1, flows:[{id:'f1', countsTowardFlowsLimit:true, triggerEvents:['checkout'], flowSteps:["
                + step("s1", "Step one", "s2") + "," + step("s2", "Step two", "none") + "]},"
                + "{id:'f6', triggerEvents:['reorder'], flowSteps:[" + step("s6", "Exempt step", "") + "]}]}");
        backend = TestSupport.init(TestSupport.startActivity(), config, "user-1");

        Plotline.track("checkout");
        TestSupport.waitFor(() -> showsText("Step one"), 15000);
        TestSupport.waitFor(() -> flowEvents(backend, "show").contains("s1"), 15000);
        // The only request so far names f1 together with the triggering event.
        JSONObject request = backend.received(BackendStandIn.CAMPAIGNS).get(0);
        assertEquals("[\"f1\"]", request.getJSONArray("campaigns").toString());
        assertEquals("checkout", request.getString("event"));
        TestSupport.waitFor(() -> backend.eventNames().contains("Plotline Target Group Assigned"), 15000);

        // its button's SKIP target is the second step, whose own target is unknown and ends the flow
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Next").performClick();
        TestSupport.waitFor(() -> showsText("Step two"), 15000);
        TestSupport.waitFor(() -> flowEvents(backend, "show").contains("s2"), 15000);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Next").performClick();
        // currentFlowId going back to null marks the end of the flow.
        TestSupport.waitFor(() -> Plotline.getInstance().getFlowStore().currentFlowId == null, 15000);
        assertFalse(showsText("Step two"));
        // The finished flow's stored steps are emptied.
        assertTrue(Plotline.getInstance().getFlowStore().getFlow("f1").stepIds.isEmpty());

        // the session limit of one flow is reached: a flow that counts toward it is requested no more,
        // one that does not count still is
        Plotline.track("checkout");
        // An absent request has nothing to wait for, so the test waits a fixed time and then
        // counts.
        TestSupport.settle(1500);
        // Still one request, since the limit held f1 back.
        assertEquals(1, backend.received(BackendStandIn.CAMPAIGNS).size());
        Plotline.track("reorder");
        TestSupport.waitFor(() -> backend.received(BackendStandIn.CAMPAIGNS).size() == 2, 15000);
        assertEquals("[\"f6\"]", backend.received(BackendStandIn.CAMPAIGNS).get(1).getJSONArray("campaigns").toString());
    }

    @Test
    public void filtersNoneAndJourneys() throws Exception {
        // decisionTaskInterval 1 runs the decision scheduler every second. f4 and f5 have no
        // trigger of their own and belong to journey j1, which join triggers.
        JSONObject config = new JSONObject("{decisionTaskInterval:1, flows:["
                + "{id:'f2', triggerEvents:['upgrade'], userFilters:[{type:'ATTRIBUTE', key:'plan', operator:'EQUALS', value:'pro'}], flowSteps:[" + step("a", "Upgrade", "") + "]},"
                + "{id:'f3', triggerEvents:['browse'], controlGroup:true, flowSteps:[" + step("b", "Browse", "") + "]},"
                + "{id:'f4', flowSteps:[" + step("c", "Journey step", "").replace("SKIP", "END") + "]},"
                + "{id:'f5', flowSteps:[" + step("d", "Next journey step", "").replace("SKIP", "END") + "]}],"
                + "journeys:[{id:'j1', triggerEvents:['join'], flowIds:['f4', 'f5']}]}");
        backend = TestSupport.init(TestSupport.startActivity(), config, "user-1");

        // f2's user filter fails: not requested; f3 is in the control group: NONE, nothing shown
        Plotline.track("upgrade");
        Plotline.track("browse");
        TestSupport.waitFor(() -> backend.eventNames().contains("Plotline Control Group Assigned"), 15000);
        TestSupport.settle(1500);
        List<JSONObject> requests = backend.received(BackendStandIn.CAMPAIGNS);
        // One request in all, since the upgrade event sent none.
        assertEquals(1, requests.size());
        assertEquals("[\"f3\"]", requests.get(0).getJSONArray("campaigns").toString());
        // The control-group answer shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        // a JOURNEY answer stores the journey's next flow, which the decision scheduler then requests and shows
        Plotline.track("join");
        TestSupport.waitFor(() -> showsText("Journey step"), 15000);
        // The stored f4 carries journey j1, which is what makes DecisionScheduler pick it up.
        assertEquals("j1", Plotline.getInstance().getFlowStore().getFlow("f4").journeyId);
        // Three requests so far: f3, then j1 for join, then f4 from the scheduler.
        assertEquals(3, backend.received(BackendStandIn.CAMPAIGNS).size());

        // its END asks for the journey, whose next flow is then requested and shown once
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Next").performClick();
        TestSupport.waitFor(() -> showsText("Next journey step"), 15000);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Next").performClick();
        TestSupport.waitFor(() -> Plotline.getInstance().getFlowStore().currentFlowId == null, 15000);
        // after the last flow the journey answers NONE: nothing more is requested or shown
        TestSupport.settle(3000);
        List<String> asked = new java.util.ArrayList<>();
        for (JSONObject r : backend.received(BackendStandIn.CAMPAIGNS)) asked.add(r.getJSONArray("campaigns").getString(0));
        // Each journey flow is requested after a j1 request, and j1 is asked once more after f5
        // ends.
        assertEquals(List.of("f3", "j1", "f4", "j1", "f5", "j1"), asked);
        assertFalse(showsText("Journey step") || showsText("Next journey step"));
    }
}
