package so.plotline.insights.Models;

import org.json.JSONObject;

/** A layout node placed over a slide; x, y, width, height are fractions (0..1) of the slide. */
public class CanvasElement {
    public AnchorCriteria layout = new AnchorCriteria();
    public float x, y, width, height;

    /**
     * Missing coordinates are 0. For example, x = 0.25 on a slide 400 dp wide puts the element 100
     * dp from its left edge.
     */
    public CanvasElement(JSONObject json) {
        if (json.optJSONObject("layout") != null) {
            layout = new AnchorCriteria(json.optJSONObject("layout"));
        }
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
    }
}
