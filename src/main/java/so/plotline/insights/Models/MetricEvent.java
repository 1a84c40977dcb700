package so.plotline.insights.Models;

import org.json.JSONObject;

/** An event waiting for upload: its name and properties (may be null). */
public class MetricEvent {
    public String eventName;
    public JSONObject properties;

    public MetricEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    /**
     * Reads an upload item {eventName, properties}; a missing name becomes "" and missing
     * properties stay null.
     */
    public MetricEvent(JSONObject eventJson) {
        this(eventJson.optString("eventName"), eventJson.optJSONObject("properties"));
    }
}
