/*
 * Parses one layout node from JSON and recursively builds its children in array order, so a step's
 * whole layout tree comes from its root object. A missing key leaves the field's default. The
 * nested style, action, media and web view settings are replaced only when their key holds a JSON
 * object. Margins always end up as four values.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a step's layout tree (CONTAINER, TEXT, IMAGE, BUTTON, VIDEO, LOTTIE, WEB, ...).
 * content holds the node's text, or the URL / HTML of its media.
 */
public class AnchorCriteria {
    public String type = "CONTAINER";
    public List<AnchorCriteria> children = new ArrayList<>();
    public ContainerStyle style = new ContainerStyle();
    // top, right, bottom, left in dp
    public float[] margins = new float[4];
    public ActionData action = new ActionData();
    public MediaConfig media = new MediaConfig();
    public String content = "";
    /**
     * This one stays null when absent, unlike the other nested objects, which default to empty
     * instances, so readers must check it for null.
     */
    public WebViewSettings webViewSettings = null;
    public String horizontalAnchor = "END";
    public String verticalAnchor = "BOTTOM";
    // dp; 0 means the node's default size, negative match parent
    public float width = 0;
    public float height = 0;
    public String orientation = "VERTICAL";

    public AnchorCriteria() {
    }

    public AnchorCriteria(JSONObject json) {
        type = json.optString("type", type);
        JSONArray arr = json.optJSONArray("children");
        // A missing "children" array gives no children, and entries that are not objects are
        // skipped, so the list can be shorter than the JSON array.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject child = arr.optJSONObject(i);
            if (child != null) {
                children.add(new AnchorCriteria(child));
            }
        }
        if (json.optJSONObject("style") != null) {
            style = new ContainerStyle(json.optJSONObject("style"));
        }
        // A missing or short array is padded with zeros, e.g. [8, 4] becomes {8, 4, 0, 0}.
        margins = FlowStep.floats4(json.optJSONArray("margins"));
        if (json.optJSONObject("action") != null) {
            action = new ActionData(json.optJSONObject("action"));
        }
        if (json.optJSONObject("media") != null) {
            media = new MediaConfig(json.optJSONObject("media"));
        }
        content = json.optString("content", content);
        if (json.optJSONObject("webViewSettings") != null) {
            webViewSettings = new WebViewSettings(json.optJSONObject("webViewSettings"));
        }
        horizontalAnchor = json.optString("horizontalAnchor", horizontalAnchor);
        verticalAnchor = json.optString("verticalAnchor", verticalAnchor);
        // A missing or non-numeric size falls back to 0.
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
        orientation = json.optString("orientation", orientation);
    }
}
