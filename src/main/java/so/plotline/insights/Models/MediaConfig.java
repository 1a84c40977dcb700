/*
 * Holds the size and control settings of a media node. The JSON constructor replaces each field
 * only when its key is present, and the no-argument constructor keeps every default.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

/** Size and controls of a media node; sizes in dp, icons are image URLs. */
public class MediaConfig {
    public int height = 0;
    public int width = 0;
    /**
     * maxWidth defaults to 200 dp, while height and width default to 0. optInt also accepts
     * numeric strings, so a value of "120" reads as 120.
     */
    public int maxWidth = 200;
    public boolean fullscreen = false;
    public boolean disablePip = false;
    public int iconSize = 24;
    public int expandIconSize = 24;
    public int iconMargin = 8;
    public String closeIcon = "";
    public String expandIcon = "";
    public String actionIcon = "";

    public MediaConfig() {
    }

    public MediaConfig(JSONObject json) {
        height = json.optInt("height", height);
        width = json.optInt("width", width);
        maxWidth = json.optInt("maxWidth", maxWidth);
        fullscreen = json.optBoolean("fullscreen", fullscreen);
        disablePip = json.optBoolean("disablePip", disablePip);
        iconSize = json.optInt("iconSize", iconSize);
        expandIconSize = json.optInt("expandIconSize", expandIconSize);
        iconMargin = json.optInt("iconMargin", iconMargin);
        closeIcon = json.optString("closeIcon", closeIcon);
        expandIcon = json.optString("expandIcon", expandIcon);
        actionIcon = json.optString("actionIcon", actionIcon);
    }

    public static boolean isRemoteUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }
}
