/*
 * Receives a network call's outcome: the parsed JSON response, or a bare failure.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface ResponseCallback {
    void onSuccess(JSONObject response);

    void onFailure();
}
