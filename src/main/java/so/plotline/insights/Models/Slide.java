/*
 * Parses one slide from JSON. Missing strings become "", a missing type falls back to IMAGE, and
 * only the object entries of "canvasElements" become CanvasElements.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One story slide: an IMAGE, LOTTIE or VIDEO at url, with optional canvas elements over it. */
public class Slide {
    public String id = "";
    public String type = "IMAGE";
    public String url = "";
    public String backgroundColor = "";
    public List<CanvasElement> canvasElements = new ArrayList<>();

    public Slide(JSONObject json) {
        id = json.optString("id", "");
        type = json.optString("type", type);
        url = json.optString("url", "");
        backgroundColor = json.optString("backgroundColor", "");
        JSONArray arr = json.optJSONArray("canvasElements");
        // Entries that are not objects are skipped. Positions in canvasElements can therefore
        // differ from those in the source array, e.g. [obj, 5, obj] gives two elements.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (arr.optJSONObject(i) != null) {
                canvasElements.add(new CanvasElement(arr.optJSONObject(i)));
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * False for a null or empty url, so a slide with only a backgroundColor counts as having no
     * media.
     */
    public boolean hasMedia() {
        return url != null && !url.isEmpty();
    }
}
