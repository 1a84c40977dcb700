/*
 * Parses one story from JSON: its id, title, cover image and ordered slides. Missing keys give
 * empty strings, and a missing "slides" array gives an empty list.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Story {
    public String storyId = "";
    public String title = "";
    // Cover image URL
    public String coverImage = "";
    public List<Slide> slides = new ArrayList<>();

    public Story(JSONObject json) {
        storyId = json.optString("storyId", "");
        title = json.optString("title", "");
        coverImage = json.optString("coverImage", "");
        JSONArray arr = json.optJSONArray("slides");
        // Each object entry becomes a Slide in order. A non-object entry is dropped rather than
        // failing the story.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (arr.optJSONObject(i) != null) {
                slides.add(new Slide(arr.optJSONObject(i)));
            }
        }
    }
}
