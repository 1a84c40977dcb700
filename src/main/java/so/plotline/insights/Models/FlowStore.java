package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/** The flows from init, pushes and campaign answers, indexed by trigger event, and the running flow. */
public class FlowStore {
    /**
     * Concurrent maps let showFlows and removeFlow iterate them while entries change, without
     * ConcurrentModificationException.
     */
    public Map<String, Flow> flowsById = new ConcurrentHashMap<>();
    public Map<String, Set<String>> flowIdsByEvent = new ConcurrentHashMap<>();
    public String currentFlowId = null;
    public String currentFlowVersion = null;
    // The flow whose steps the last campaign answer stored; shown by the next showFlows
    public String servedFlowId = null;

    /**
     * The running flow (currentFlowId) is left as it is.
     */
    public void clear() {
        flowsById.clear();
        flowIdsByEvent.clear();
        servedFlowId = null;
    }

    public void load(JSONArray flows) {
        storeFlows(flows);
    }

    /** Adds (or replaces) flows without clearing the others. */
    public void storeFlows(JSONArray flows) {
        for (int i = 0; i < flows.length(); i++) {
            try {
                JSONObject json = flows.optJSONObject(i);
                if (json == null) continue;
                Flow flow = new Flow(json);
                // The old copy is removed first, so events it no longer listens to stop pointing
                // at it.
                removeFlow(flow.id);
                flowsById.put(flow.id, flow);
                for (String event : flow.triggerEvents) {
                    Set<String> ids = flowIdsByEvent.get(event);
                    if (ids == null) {
                        // The set must be concurrent too, because removeFlow removes from it while
                        // iterating the map's values.
                        ids = Collections.newSetFromMap(new ConcurrentHashMap<>());
                        flowIdsByEvent.put(event, ids);
                    }
                    ids.add(flow.id);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public Flow getFlow(String flowId) {
        // The null check is needed because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        return flowId == null ? null : flowsById.get(flowId);
    }

    public void removeFlow(String flowId) {
        if (flowId == null) return;
        flowsById.remove(flowId);
        for (Set<String> ids : flowIdsByEvent.values()) {
            ids.remove(flowId);
        }
    }

    /** Stores the served steps of a flow, creating the flow if it is not (or no longer) stored. */
    public void storeFlowSteps(String flowId, String journeyId, JSONArray flowSteps) {
        try {
            Flow flow = getFlow(flowId);
            if (flow == null) {
                // The placeholder has only an id and no trigger events. It is therefore started
                // only as the served flow, which an empty trigger set allows.
                flow = new Flow(new JSONObject().put("id", flowId));
                flowsById.put(flowId, flow);
            }
            if (journeyId != null && !journeyId.isEmpty()) {
                flow.journeyId = journeyId;
            }
            flow.setSteps(flowSteps);
            // The flow is marked so that the next showFlows prefers it over event matching.
            servedFlowId = flowId;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public boolean isFirstStep(String stepId) {
        Flow flow = getFlow(currentFlowId);
        return flow != null && !flow.stepIds.isEmpty() && flow.stepIds.get(0).equals(stepId);
    }

    /**
     * Shows the first step of a stored flow with steps: the just-served flow when these events
     * trigger it (or it has no trigger events, or launchForcedly), else the first by priority of
     * the flows with steps that these events trigger. Nothing starts while a campaign is showing.
     */
    public void showFlows(Context context, Set<String> events, boolean launchForcedly) {
        try {
            if (Plotline.getInstance().getStudyShown() || !Plotline.getInstance().getShouldEnableFlows()) return;
            Flow chosen = null;
            Flow served = getFlow(servedFlowId);
            if (served != null && !served.stepIds.isEmpty()
                    && (launchForcedly || served.triggerEvents.isEmpty() || isTriggered(served, events))) {
                chosen = served;
            } else {
                List<Campaign> candidates = new ArrayList<>();
                for (Flow flow : flowsById.values()) {
                    if (!flow.stepIds.isEmpty() && isTriggered(flow, events)) {
                        candidates.add(flow);
                    }
                }
                if (candidates.isEmpty()) return;
                PlotlineUtils.sortCampaigns(candidates);
                chosen = (Flow) candidates.get(0);
            }
            Activity activity = Track.getResumedActivity(context);
            if (activity == null) return;
            // The served mark is cleared only once an activity is found, so a call without a
            // resumed activity leaves it for the next call.
            if (chosen == served) {
                servedFlowId = null;
            }
            currentFlowId = chosen.id;
            currentFlowVersion = chosen.version;
            // The count goes up once per flow started, not per step.
            Plotline.getInstance().incrementSessionCount();
            // The checks above guarantee stepIds is non-empty here.
            showStep(activity, chosen.steps.get(chosen.stepIds.get(0)));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static boolean isTriggered(Flow flow, Set<String> events) {
        // Null events never trigger a flow, and neither does a flow with no trigger events.
        return events != null && !Collections.disjoint(flow.triggerEvents, events);
    }

    public void showStep(Activity activity, FlowStep step) {
        // Posted to the main thread, because showFlows may be called from elsewhere.
        FlowManager.mainHandler.post(() -> FlowManager.showCampaign(activity, step, stepListener));
    }

    /**
     * Ends the running flow; its steps are dropped so that its next trigger requests it again. A
     * journey's flow is dropped instead, and its journey asked for once: the answer brings its next flow.
     */
    public void endFlow() {
        Flow flow = getFlow(currentFlowId);
        if (flow != null) {
            // With its steps cleared, the flow fails the stepIds check in showFlows until a new
            // answer stores them again.
            flow.stepIds.clear();
            flow.steps.clear();
        }
        if (flow != null && flow.journeyId != null) {
            removeFlow(flow.id);
            Campaign journey = Plotline.getInstance().getJourneyStore().journeysById.get(flow.journeyId);
            if (journey != null) {
                // The journey is asked for again, and its answer brings the next flow.
                Track.showEligibleCampaigns(new ArrayList<>(Collections.singletonList(journey)), null, null, null, null, true);
            }
        }
        currentFlowId = null;
        currentFlowVersion = null;
    }

    /** Moves the running flow along as its steps report. Runs after the reporting action is done. */
    public final FlowManager.StepListener stepListener = new FlowManager.StepListener() {
        @Override
        public void onStepShown(String flowStepId) {
            Flow flow = getFlow(currentFlowId);
            FlowStep step = flow != null ? flow.steps.get(flowStepId) : null;
            // The step may be null if the id is unknown. The event is still sent.
            ApiClient.sendFlowEvent(currentFlowId, flowStepId, step, currentFlowVersion, "show", null, false, null, null, null, null, null, null);
        }

        @Override
        public void onStepDone(String flowStepId) {
            FlowManager.mainHandler.post(() -> {
                Flow flow = getFlow(currentFlowId);
                // With stepIds [a, b, c], finishing b shows c and finishing c ends the flow. An
                // unknown id gives indexOf -1, so next is 0 and the flow ends.
                int next = flow != null ? flow.stepIds.indexOf(flowStepId) + 1 : 0;
                if (flow != null && next > 0 && next < flow.stepIds.size()) {
                    showNext(flow.steps.get(flow.stepIds.get(next)));
                } else {
                    endFlow();
                }
            });
        }

        @Override
        public void onStepAction(String flowStepId, String targetPage) {
            FlowManager.mainHandler.post(() -> {
                Flow flow = getFlow(currentFlowId);
                // targetPage is looked up as a step id of the running flow. An unknown id ends the
                // flow.
                FlowStep target = flow != null ? flow.steps.get(targetPage) : null;
                if (target != null) {
                    showNext(target);
                } else {
                    endFlow();
                }
            });
        }

        @Override
        public void onStepFailed(String flowStepId) {
            FlowManager.mainHandler.post(() -> endFlow());
        }
    };

    // The step that reported is finished, so its slot is freed for the next one.
    public void showNext(FlowStep step) {
        Activity activity = Track.getResumedActivity(null);
        // Without a resumed activity the next step cannot be shown, so the flow ends instead of
        // waiting.
        if (activity == null) {
            endFlow();
            return;
        }
        Plotline.getInstance().setStudyShown(false);
        FlowManager.showCampaign(activity, step, stepListener);
    }
}
