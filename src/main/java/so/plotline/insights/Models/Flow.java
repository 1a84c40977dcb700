package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A flow campaign. Its steps arrive when it is served (or with the flow itself, for pushed and
 * journey flows); a flow with steps is shown by FlowStore.showFlows.
 */
public class Flow extends Campaign {
    public String version = "";
    public String journeyId = null;
    // Step ids in their order, and the steps by id
    public List<String> stepIds = new ArrayList<>();
    public Map<String, FlowStep> steps = new HashMap<>();
    // Element a flow is triggered by instead of events (see ElementSearchTask)
    public ClientElementSelector elementSelector = null;
    // Where the element search looks for it (ElementSearchObject)
    public String elementId = "";
    public String fragmentId = "";
    public JSONArray marginFilter = null;
    // Element whose appearance triggered the pending request
    public String pendingElementId = null;

    public Flow(JSONObject json) {
        super(json);
        version = json.optString("version", "");
        // An absent key gives null, which FlowStore.endFlow treats as a flow outside any journey.
        journeyId = json.optString("journeyId", null);
        if (json.optJSONObject("elementSelector") != null) {
            elementSelector = new ClientElementSelector(json.optJSONObject("elementSelector"));
        }
        elementId = json.optString("elementId", "");
        fragmentId = json.optString("fragmentId", "");
        marginFilter = json.optJSONArray("marginFilter");
        // Without flowSteps the flow has no steps, and showFlows skips it until storeFlowSteps
        // supplies them.
        if (json.optJSONArray("flowSteps") != null) {
            setSteps(json.optJSONArray("flowSteps"));
        }
    }

    /**
     * Replaces any previous steps and keeps their order. With a duplicate id, stepIds lists the id
     * twice but the map keeps only the later step.
     */
    public void setSteps(JSONArray flowSteps) {
        stepIds.clear();
        steps.clear();
        for (int i = 0; i < flowSteps.length(); i++) {
            JSONObject stepJson = flowSteps.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (stepJson == null) continue;
            FlowStep step = new FlowStep(stepJson);
            stepIds.add(step.id);
            steps.put(step.id, step);
        }
    }
}
