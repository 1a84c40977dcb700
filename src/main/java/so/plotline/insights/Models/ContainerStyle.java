package so.plotline.insights.Models;

import org.json.JSONObject;

/** Colours, border and text style of a layout node. Colours are "#RRGGBB" / "#AARRGGBB" or "". */
public class ContainerStyle {
    public String backgroundColor = "";
    public int cornerRadius = 0;
    public int borderWidth = 0;
    public String borderColor = "";
    public String textColor = "";
    // sp; 0 means the default size
    public float fontSize = 0;
    // top, right, bottom, left in dp
    public float[] padding = new float[4];

    public ContainerStyle() {
    }

    public ContainerStyle(JSONObject json) {
        backgroundColor = json.optString("backgroundColor", backgroundColor);
        // optInt truncates a fractional value, so 2.5 becomes 2.
        cornerRadius = json.optInt("cornerRadius", 0);
        borderWidth = json.optInt("borderWidth", 0);
        borderColor = json.optString("borderColor", borderColor);
        textColor = json.optString("textColor", textColor);
        fontSize = (float) json.optDouble("fontSize", 0);
        // The padding always has four values. A missing or short array is filled with zeros.
        padding = FlowStep.floats4(json.optJSONArray("padding"));
    }
}
