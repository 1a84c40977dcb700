/*
 * log and logException write to Logcat only while the debug flag is on. sendDebugEvent and
 * sendAnalyticsEvent each check their own init setting and then share send. send wraps the params
 * in a one-event array of eventName and properties, tags it with eventType DEBUG or ANALYTICS, and
 * hands it to ApiClient.sendEvents. Any failure while building or sending is logged and never
 * thrown to the caller.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;

/** Logging (only while Plotline.debug(true)) and the debug/analytics events sent to the backend. */
public final class DebugHelper {
    public static final String TAG = "Plotline";

    public static void log(String msg) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void logException(Exception e) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            Log.e(TAG, "Plotline exception", e);
        }
    }

    // Sent only while init's shouldEnableDebugEvents is on.
    public static void sendDebugEvent(DebugCode code, DebugParams params) {
        if (Plotline.getInstance().getShouldEnableDebugEvents()) {
            send(code.name(), "DEBUG", params);
        }
    }

    // Sent only for codes listed in init's enabledAnalyticsCodes.
    public static void sendAnalyticsEvent(AnalyticsCode code, Map<String, String> params) {
        if (Plotline.getInstance().getEnabledAnalyticsCodes().contains(code.name())) {
            send(code.name(), "ANALYTICS", params);
        }
    }

    static void send(String name, String kind, Map<String, String> params) {
        try {
            JSONObject properties = new JSONObject();
            if (params != null) {
                for (Map.Entry<String, String> p : params.entrySet()) {
                    properties.put(p.getKey(), p.getValue());
                }
            }
            // Set after the params are copied, so a param named eventType is overwritten by the
            // kind.
            properties.put("eventType", kind);
            log(kind + " event " + name + " " + properties);
            // For example, code X with params {a: 1} is sent as [{eventName: X, properties: {a: 1,
            // eventType: DEBUG}}].
            ApiClient.sendEvents(new JSONArray().put(new JSONObject().put("eventName", name).put("properties", properties)), null);
        } catch (Exception e) {
            logException(e);
        }
    }
}
