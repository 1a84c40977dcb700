package so.plotline.insights.Activities;

import org.json.JSONObject;

/**
 * App listener for notification clicks; receives the notification's custom data.
 */
public interface PlotlineNotificationListener {
    void onNotificationClickedPayloadReceived(JSONObject payload);
}
