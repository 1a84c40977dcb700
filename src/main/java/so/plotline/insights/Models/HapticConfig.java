package so.plotline.insights.Models;

import org.json.JSONObject;

/** A vibration: duration in ms and amplitude 1-255 (-1 for the device default). */
public class HapticConfig {
    public long duration = 50;
    public int amplitude = -1;

    /**
     * Keys that are missing keep the defaults, so an empty object gives 50 ms at the
     * device-default amplitude.
     */
    public HapticConfig(JSONObject json) {
        duration = json.optLong("duration", duration);
        amplitude = json.optInt("amplitude", amplitude);
    }
}
