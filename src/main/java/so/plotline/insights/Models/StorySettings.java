package so.plotline.insights.Models;

import org.json.JSONObject;

/** Settings of a story group: loader, optional header layout and padding. */
public class StorySettings {
    // Lottie URL, "" for none
    public String loaderAnimation = "";
    // dp
    public int loaderSize = 48;
    // Header layout; null means no header
    public AnchorCriteria style = null;
    // top, right, bottom, left in dp
    public float[] padding = new float[4];

    /**
     * Defaults: no loader animation, a 48 dp loader, no header and zero padding.
     */
    public StorySettings() {
    }

    public StorySettings(JSONObject json) {
        loaderAnimation = json.optString("loaderAnimation", "");
        loaderSize = json.optInt("loaderSize", loaderSize);
        // style stays null unless "style" is an object, so a group has no header by default.
        if (json.optJSONObject("style") != null) {
            style = new AnchorCriteria(json.optJSONObject("style"));
        }
        padding = FlowStep.floats4(json.optJSONArray("padding"));
    }
}
