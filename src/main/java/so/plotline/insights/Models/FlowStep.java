/*
 * Turns a step's JSON into typed fields, and a missing key keeps the field's default. Nested
 * AutoAction and Anchor objects are parsed the same way. The package helpers strings and floats4
 * also serve the other model parsers. navigationSequence and attributes are never null, while
 * fallbackSequence, pages and haptic stay null when their key is absent, so "no list" and an empty
 * list can be told apart.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One step of a flow (or a widget's content), parsed from the step JSON. */
public class FlowStep {
    /**
     * Arrays.asList gives a fixed-size list, so adding to it or removing from it throws.
     */
    public static final Collection<String> TYPES_ELEMENT = Arrays.asList("TOOLTIP", "SPOTLIGHT", "BANNER", "COACHMARK", "BADGE");

    public String id;
    public String type;
    // -1 suppresses the screen action on pause
    public Integer index = 0;
    public List<String> navigationSequence = new ArrayList<>();
    /**
     * Null when the key is absent; an empty JSON array gives an empty list instead.
     */
    public List<String> fallbackSequence = null;
    public boolean alwaysPresent = false;
    public AutoAction autoAction = new AutoAction();
    public JSONObject reward = null;
    public String rewardId = null;
    // Pages an element step waits on; null means none
    public List<String> pages = null;
    public String fragmentId = "";
    public String elementId = "";
    public ClientElementSelector elementSelector = null;
    public Anchor anchor = new Anchor();
    public JSONArray marginFilter = null;
    public int showDelay = 0;
    public int autoDismissDelay = 0;
    public boolean hideBackdrop = false;
    public boolean attachAnchorView = false;
    // Root of the step's layout tree
    public AnchorCriteria layout = new AnchorCriteria();
    // Attribute keys whose change re-renders a widget step, and their last values
    public List<String> attributes = new ArrayList<>();
    /**
     * The constructor never fills this map, so it starts empty.
     */
    public Map<String, String> attributeValues = new HashMap<>();
    public float aspectRatio = 1f;
    // Sound URL, "" for none
    public String sound = "";
    public HapticConfig haptic = null;

    public FlowStep() {
    }

    public FlowStep(JSONObject json) {
        // Id and type are null when absent, and getStepId turns a null id into "".
        id = json.optString("id", null);
        type = json.optString("type", null);
        // A missing or non-numeric index becomes 0.
        index = json.optInt("index", 0);
        // strings always returns a list, so this is empty rather than null when the key is absent.
        navigationSequence = strings(json.optJSONArray("navigationSequence"));
        // The presence check comes first so that a missing key leaves null and not an empty list.
        if (json.optJSONArray("fallbackSequence") != null) {
            fallbackSequence = strings(json.optJSONArray("fallbackSequence"));
        }
        alwaysPresent = json.optBoolean("alwaysPresent");
        if (json.optJSONObject("autoAction") != null) {
            autoAction = new AutoAction(json.optJSONObject("autoAction"));
        }
        reward = json.optJSONObject("reward");
        rewardId = json.optString("rewardId", null);
        if (json.optJSONArray("pages") != null) {
            pages = strings(json.optJSONArray("pages"));
        }
        fragmentId = json.optString("fragmentId", "");
        elementId = json.optString("elementId", "");
        if (json.optJSONObject("elementSelector") != null) {
            elementSelector = new ClientElementSelector(json.optJSONObject("elementSelector"));
        }
        if (json.optJSONObject("anchor") != null) {
            anchor = new Anchor(json.optJSONObject("anchor"));
        }
        marginFilter = json.optJSONArray("marginFilter");
        showDelay = json.optInt("showDelay", 0);
        autoDismissDelay = json.optInt("autoDismissDelay", 0);
        hideBackdrop = json.optBoolean("hideBackdrop");
        attachAnchorView = json.optBoolean("attachAnchorView");
        if (json.optJSONObject("layout") != null) {
            layout = new AnchorCriteria(json.optJSONObject("layout"));
        }
        attributes = strings(json.optJSONArray("attributes"));
        // Falls back to 1 when absent or non-numeric.
        aspectRatio = (float) json.optDouble("aspectRatio", 1);
        sound = json.optString("sound", "");
        if (json.optJSONObject("haptic") != null) {
            haptic = new HapticConfig(json.optJSONObject("haptic"));
        }
    }

    /** The step id, or "" for a null step or id. */
    public static String getStepId(FlowStep step) {
        return step != null && step.id != null ? step.id : "";
    }

    /** What a submit with no effect does. */
    public static class AutoAction {
        public String effect = null;
        public String target = null;
        public String platform = "ANDROID";
        public Boolean requireDismiss = null;
        public Boolean isDismissed = null;

        public AutoAction() {
        }

        public AutoAction(JSONObject json) {
            // A null fallback keeps these fields null when their key is absent.
            effect = json.optString("effect", null);
            target = json.optString("target", null);
            platform = json.optString("platform", platform);
            // Without the has check a missing key would read as false. With it, the Boolean stays
            // null, meaning unset. A value present but not a boolean still reads as false.
            if (json.has("requireDismiss")) {
                requireDismiss = json.optBoolean("requireDismiss");
            }
            if (json.has("isDismissed")) {
                isDismissed = json.optBoolean("isDismissed");
            }
        }
    }

    /** Which rect of the anchor's ViewPosition each axis is taken from (see ViewPosition.getRect). */
    public static class Anchor {
        public int horizontal = ViewPosition.WINDOW;
        public int vertical = ViewPosition.WINDOW;

        public Anchor() {
        }

        public Anchor(JSONObject json) {
            // A missing key keeps ViewPosition.WINDOW for that axis.
            horizontal = json.optInt("horizontal", horizontal);
            vertical = json.optInt("vertical", vertical);
        }
    }

    static List<String> strings(JSONArray arr) {
        List<String> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            // Each entry goes through optString, so a number comes back as its text. A null array
            // gives an empty list.
            list.add(arr.optString(i));
        }
        return list;
    }

    // Four values (top, right, bottom, left); missing entries are 0
    static float[] floats4(JSONArray arr) {
        float[] values = new float[4];
        // At most four entries are read. For example, [1, 2, 3, 4, 5] gives {1, 2, 3, 4}, [8]
        // gives {8, 0, 0, 0}, and a non-numeric entry gives 0 in its slot.
        for (int i = 0; arr != null && i < 4 && i < arr.length(); i++) {
            values[i] = (float) arr.optDouble(i, 0);
        }
        return values;
    }
}
