package so.plotline.insights.Models;

import org.json.JSONObject;

/** How a widget animates in: height from 0, optionally fading (EXPAND_AND_FADE). */
public class TransitionConfig {
    public boolean animateOnce = false;
    public boolean animateHeight = false;
    public String animationType = "";

    /**
     * Missing keys give false and "", the same values as the field defaults.
     */
    public TransitionConfig(JSONObject json) {
        animateOnce = json.optBoolean("animateOnce");
        animateHeight = json.optBoolean("animateHeight");
        animationType = json.optString("animationType", "");
    }
}
