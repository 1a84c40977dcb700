/*
 * Parses one served widget from JSON: ids, an optional step, its height, tracking data,
 * transition, refresh settings and story group. When its key is missing or not an object, step and
 * transition stay null. trackingData and storyGroup keep their empty defaults in that case, so
 * these two are never null after construction.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One widget served for an element: a single step (DEFAULT) or a story group (STORIES). */
public class WidgetData {
    public String widgetId = "";
    public String elementId = "";
    public String variantId = "";
    public String type = "DEFAULT";
    /**
     * Null when the JSON has no "step" object, so readers must check it before use.
     */
    public FlowStep step = null;
    // dp
    public double height = 0;
    public String loaderUrl = "";
    public JSONObject trackingData = new JSONObject();
    public TransitionConfig transition = null;
    public boolean refreshEnabled = false;
    // ms
    public int refreshInterval = 0;
    public StoryGroup storyGroup = new StoryGroup();

    public WidgetData(JSONObject json) {
        widgetId = json.optString("widgetId", "");
        elementId = json.optString("elementId", "");
        variantId = json.optString("variantId", "");
        type = json.optString("type", type);
        if (json.optJSONObject("step") != null) {
            step = new FlowStep(json.optJSONObject("step"));
            // A widget step belongs to the widget's element unless it names one itself.
            if (step.elementId.isEmpty()) {
                // This assumes FlowStep gives elementId a non-null value. For example, a step with
                // no elementId inside a widget whose elementId is "e1" gets "e1".
                step.elementId = elementId;
            }
        }
        height = json.optDouble("height", 0);
        loaderUrl = json.optString("loaderUrl", "");
        if (json.optJSONObject("trackingData") != null) {
            // Only a JSON object replaces the empty default. The parsed object itself is kept, so
            // changes to it show in the source JSON.
            trackingData = json.optJSONObject("trackingData");
        }
        if (json.optJSONObject("transition") != null) {
            transition = new TransitionConfig(json.optJSONObject("transition"));
        }
        refreshEnabled = json.optBoolean("refreshEnabled");
        // Read independently of refreshEnabled, so an enabled refresh can carry an interval of 0
        // when the key is missing.
        refreshInterval = json.optInt("refreshInterval", 0);
        if (json.optJSONObject("storyGroup") != null) {
            storyGroup = new StoryGroup(json.optJSONObject("storyGroup"));
        }
    }

    /**
     * The stories of a widget plus their settings. The no-argument form is an empty group with
     * default StorySettings.
     */
    public static class StoryGroup {
        public boolean hasStories = false;
        public List<Story> stories = new ArrayList<>();
        public StorySettings settings = new StorySettings();

        public StoryGroup() {
        }

        public StoryGroup(JSONObject json) {
            JSONArray arr = json.optJSONArray("stories");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                if (arr.optJSONObject(i) != null) {
                    stories.add(new Story(arr.optJSONObject(i)));
                }
            }
            // Derived from the parsed list rather than the raw array. A "stories" array containing
            // only non-objects therefore gives hasStories false.
            hasStories = !stories.isEmpty();
            if (json.optJSONObject("settings") != null) {
                settings = new StorySettings(json.optJSONObject("settings"));
            }
        }
    }
}
