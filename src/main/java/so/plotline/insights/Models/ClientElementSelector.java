package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Finds a view by what it shows rather than by its resource id: its text, content description
 * or class name, taking the index-th match.
 */
public class ClientElementSelector {
    public String text = "";
    public String contentDescription = "";
    public String className = "";
    public int index = 0;

    public ClientElementSelector(JSONObject json) {
        text = json.optString("text", "");
        contentDescription = json.optString("contentDescription", "");
        className = json.optString("className", "");
        // An absent index is 0.
        index = json.optInt("index", 0);
    }

    /** A selector is usable when it names at least one criterion. */
    public static boolean isValid(ClientElementSelector sel) {
        // A selector naming only className "Button" is valid. A null selector, or one whose
        // criteria are all "", is not.
        return sel != null && (!sel.text.isEmpty() || !sel.contentDescription.isEmpty() || !sel.className.isEmpty());
    }
}
