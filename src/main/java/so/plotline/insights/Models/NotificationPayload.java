/*
 * Turns a push data map, given as JSON, into typed fields. Every missing key gets a default.
 * customData is never null after construction, while progressData stays null unless the payload
 * supplies it. Nested objects may arrive as JSON objects or as their JSON text, and object()
 * decodes the text. Malformed text makes the constructor throw JSONException.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push payload. Missing keys take defaults that still let a notification show: type
 * "notification", empty texts and URLs, the default channel, deepLink "".
 */
public class NotificationPayload {
    public String type;
    public boolean isPlotline;
    public String notificationId;
    public String campaignId;
    public boolean suppressWhenLoggedOut;
    public String title;
    public String message;
    public String subtitle;
    public String summary;
    public String channelId;
    public String channelName;
    public String channelDescription;
    public String image;
    public String iconImage;
    public String smallIconColour;
    public String deepLink;
    public String priority;
    public JSONObject customData;
    public boolean ongoing;
    // {"TIMER": ms, "PROGRESS": ms, ...}; null for a plain notification
    public JSONObject progressData;
    public long timeoutMillis;

    public NotificationPayload(JSONObject json) throws JSONException {
        type = json.optString("type", "notification");
        // optBoolean with no default gives false for a missing key. It also accepts the strings
        // "true" and "false", which matters because push values arrive as text.
        isPlotline = json.optBoolean("isPlotline");
        notificationId = json.optString("notificationId", "");
        campaignId = json.optString("campaignId", "");
        suppressWhenLoggedOut = json.optBoolean("suppressWhenLoggedOut");
        title = json.optString("title", "");
        message = json.optString("message", "");
        subtitle = json.optString("subtitle", "");
        summary = json.optString("summary", "");
        channelId = json.optString("channelId", "default");
        channelName = json.optString("channelName", "General");
        channelDescription = json.optString("channelDescription", "");
        image = json.optString("image", "");
        iconImage = json.optString("iconImage", "");
        smallIconColour = json.optString("smallIconColour", "#000000");
        deepLink = json.optString("deepLink", "");
        priority = json.optString("priority", "DEFAULT");
        // customData is set to an empty object when the key is missing, empty or not an object, so
        // later reads need no null check.
        customData = object(json, "customData");
        if (customData == null) {
            customData = new JSONObject();
        }
        ongoing = json.optBoolean("ongoing");
        // Unlike customData, progressData stays null when absent. That null is what marks a plain
        // notification.
        progressData = object(json, "progressData");
        // Defaults to 0 when absent. optLong also parses text, so "30000" reads as 30000.
        timeoutMillis = json.optLong("timeoutMillis", 0);
    }

    // Push data values arrive as strings, so an object may be given as its JSON text.
    public static JSONObject object(JSONObject json, String key) throws JSONException {
        // Returns an object value unchanged and parses non-empty text. Text that is not a JSON
        // object, such as "[1]", throws JSONException. A missing key, an empty string or any other
        // type, such as a number, gives null.
        Object value = json.opt(key);
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String && !((String) value).isEmpty()) return new JSONObject((String) value);
        return null;
    }
}
