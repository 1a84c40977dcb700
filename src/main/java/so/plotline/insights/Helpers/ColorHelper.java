package so.plotline.insights.Helpers;

import android.graphics.Color;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/** The app's product colours (Plotline.setColor / init's productColors) and colour-string checks. */
public class ColorHelper {
    /**
     * Concurrent, so get can run while setColors writes.
     */
    public final ConcurrentHashMap<String, String> colors = new ConcurrentHashMap<>();

    // Later calls add to or replace earlier colours; invalid colour strings are skipped.
    public void setColors(JSONObject theme) {
        Iterator<String> keys = theme.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A missing or null value gives null, which isValidColor rejects.
            String value = theme.optString(key, null);
            if (isValidColor(value)) {
                colors.put(key, value);
            }
        }
    }

    // The theme colour under this key (e.g. the study sheet's "backgroundColor", "textColor",
    // "buttonColor", "buttonTextColor"), or null when none is set.
    public Integer get(String key) {
        String value = colors.get(key);
        // Only strings that passed isValidColor are stored, so parsing here does not throw.
        return value == null ? null : Color.parseColor(value);
    }

    // Valid means Color.parseColor accepts it; null and "" are not.
    public static boolean isValidColor(String color) {
        if (color == null || color.isEmpty()) return false;
        try {
            Color.parseColor(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Throws for a string Color.parseColor rejects; for "#80FF0000" it gives 128.
     */
    public static int getAlpha(String color) {
        return Color.alpha(Color.parseColor(color));
    }
}
