/*
 * Holds push-amplification settings read from the init response. fromJson starts from defaults
 * (disabled, an 1800-second interval, a batch of 25) and overrides them only with positive values;
 * a null input returns the defaults. toJson writes the three fields back.
 */
package so.plotline.insights.Tasks;

import org.json.JSONObject;

public class PushAmplificationConfig {
    public boolean enabled = false;
    public long syncIntervalSeconds = 1800;
    public int maxBatchSize = 25;

    public static PushAmplificationConfig fromJson(JSONObject json) {
        PushAmplificationConfig config = new PushAmplificationConfig();
        if (json == null) return config;
        config.enabled = json.optBoolean("enabled", false);
        long interval = json.optLong("syncIntervalSeconds", 1800);
        // A zero or negative value, for example -5, leaves the 1800-second default.
        if (interval > 0) config.syncIntervalSeconds = interval;
        int batchSize = json.optInt("maxBatchSize", 25);
        if (batchSize > 0) config.maxBatchSize = batchSize;
        return config;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", enabled);
            json.put("syncIntervalSeconds", syncIntervalSeconds);
            json.put("maxBatchSize", maxBatchSize);
        } catch (Exception e) {
            // unlikely
        }
        return json;
    }
}
