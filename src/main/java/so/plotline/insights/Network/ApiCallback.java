/*
 * Callback that receives one JSON object from an API call.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface ApiCallback {
    void onResponse(JSONObject response);
}
