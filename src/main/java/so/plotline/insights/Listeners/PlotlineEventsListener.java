package so.plotline.insights.Listeners;

import org.json.JSONObject;

/** Receives the events the SDK tracks; properties may be null. */
public interface PlotlineEventsListener {
    /**
     * Rewards arrive here as the "Plotline Reward" event, with the reward as properties.
     */
    void onEvent(String eventName, JSONObject properties);
}
