/*
 * Sends JSON POST requests to the backend endpoint with api key, user id and test-user headers,
 * and parses each reply as a JSON object. post() makes the blocking call. enqueue() runs it on one
 * shared background thread, so queued requests go out one at a time in submission order and their
 * callbacks run on that thread. enqueueData() and requestCampaigns() wrap enqueue and drop
 * failures silently. The route helpers build a body with body() and queue it, mostly with no
 * callback.
 */
package so.plotline.insights.Network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.Database.ResponseCache;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;

/**
 * JSON-over-HTTP calls to the backend at Plotline's endpoint. Every response has the form
 * {"data": ...}. Calls with callbacks run in order on one background thread; callbacks run there.
 */
public class ApiClient {

    /**
     * This single thread is shared by every queued request and by uploadSessionFrame, so one slow
     * call delays all those after it. Nothing here shuts it down.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Synchronous POST; returns the whole response object or throws. */
    public static JSONObject post(String route, JSONObject body) throws Exception {
        Plotline plotline = Plotline.getInstance();
        // The route is appended to the endpoint as given, so each route starts with "/".
        HttpURLConnection conn = (HttpURLConnection) new URL(plotline.getEndpoint() + route).openConnection();
        try {
            // Read when the request runs, not when it was queued. A request queued before a user
            // id change therefore carries the new id. A null id is sent as an empty header.
            String userId = plotline.getIdentityManager().getUserId();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            // Connecting and reading each get 15 s. A timeout surfaces as an IOException from the
            // stream calls, which callers treat as a failure.
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-api-key", plotline.getApiKey());
            conn.setRequestProperty("x-user-id", userId == null ? "" : userId);
            conn.setRequestProperty("x-test-user", plotline.getIsTestUserHeader());
            try (OutputStream os = conn.getOutputStream()) {
                // The body is always UTF-8 JSON text. The stream is closed before getResponseCode
                // reads the status.
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status outside 200-299, such as 404 or 503, becomes an IOException naming the
            // route, and the error body is not read.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + route);
            try (InputStream is = conn.getInputStream()) {
                // A reply that is not a JSON object throws JSONException here, which is also
                // reported as a failure.
                return new JSONObject(new String(readAll(is), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs after a success and after any throw, releasing the connection either way.
            conn.disconnect();
        }
    }

    /** Runs the POST on the executor; a failure is logged and reaches onFailure. */
    public static void enqueue(String route, JSONObject body, ResponseCallback cb) {
        // Both callbacks run on the executor thread, so UI work inside them must be posted to the
        // main thread. An exception thrown by onSuccess falls outside the try and never becomes
        // onFailure.
        executor.execute(() -> {
            JSONObject response;
            try {
                response = post(route, body);
            } catch (Exception e) {
                DebugHelper.logException(e);
                // cb may be null for fire-and-forget routes, in which case a failure is only
                // logged.
                if (cb != null) {
                    cb.onFailure();
                }
                return;
            }
            if (cb != null) {
                cb.onSuccess(response);
            }
        });
    }

    /** Like enqueue, handing the callback the response's "data" object (nothing on failure). */
    public static void enqueueData(String route, JSONObject body, ApiCallback cb) {
        enqueue(route, body, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The callback gets null when the reply has no "data" object. On failure it is
                // never called, so a caller waiting on it gets no signal.
                cb.onResponse(response.optJSONObject("data"));
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /** Builds a body from key, value pairs; null values are left out. */
    public static JSONObject body(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Reads keyValues[i] as the key and keyValues[i + 1] as its value. JSONObject.put with
            // a null value removes the key, so body("a", 1, "b", null) gives {"a":1}.
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (Exception e) {
            // A bad argument list stops at the failing pair, e.g. an odd count, a non-String key
            // or a NaN number. Pairs before it are kept, and the partial body is still returned.
            DebugHelper.logException(e);
        }
        return json;
    }

    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the stream in 8 KB chunks until read reports end of stream. An empty stream gives
        // an empty array.
        byte[] buf = new byte[8192];
        int n = is.read(buf);
        while (n > 0) {
            out.write(buf, 0, n);
            n = is.read(buf);
        }
        return out.toByteArray();
    }

    /* Init: the init object itself goes to the callback, after it is cached. */
    public static void fetchInitData(ApiCallback cb) {
        enqueueData("/v1/sdk/init", new JSONObject(), init -> {
            // The cache is written before the caller sees the data, both on the executor thread.
            // init is null when the reply has no data object, and it is still passed to both.
            ResponseCache.save(init);
            cb.onResponse(init);
        });
    }

    /* Registers an event name with its property keys (never their values). */
    public static void sendEvent(String eventName, ArrayList<String> keys, JSONObject properties, ResponseCallback cb) {
        // new JSONArray(keys) builds the key list. The properties object is also put in the body,
        // and a null one drops out.
        enqueue("/v1/events/register", body("eventName", eventName, "keys", new JSONArray(keys), "properties", properties), cb);
    }

    public static void registerAttributes(JSONArray keys) {
        // No callback, so a failure here is only logged.
        enqueue("/v1/attributes/register", body("attributes", keys), null);
    }

    /* Metric events and $identify: items {eventName, properties?}. */
    public static void sendEvents(JSONArray events, ResponseCallback cb) {
        enqueue("/v1/events", body("events", events), cb);
    }

    /* One request for all eligible campaigns, in priority order; the callback gets the whole response. */
    public static void requestCampaigns(List<Campaign> campaigns, String event, JSONObject properties, ApiCallback cb) {
        // The ids keep the list's order. An empty list still sends a request, with an empty
        // "campaigns" array.
        JSONArray ids = new JSONArray();
        for (Campaign c : campaigns) {
            ids.put(c.id);
        }
        // Failures are dropped, so cb runs only when the request succeeds.
        enqueue("/v1/campaigns", body("campaigns", ids, "event", event, "properties", properties), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                cb.onResponse(response);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Queued with no callback. stepType comes from step when one is given. Null arguments such as
     * step, action, reward or properties drop their keys from the body, while the primitive
     * isAutoEnd is always sent.
     */
    public static void sendFlowEvent(String flowId, String flowStepId, FlowStep step, String flowVersion, String eventType, String action, boolean isAutoEnd, String submitReason, Object reward, String rewardId, String effect, String redirect, JSONObject properties) {
        String stepType = null;
        if (step != null) {
            stepType = step.type;
        }
        enqueue("/v1/flows/event", body("flowId", flowId, "flowStepId", flowStepId, "stepType", stepType,
                "flowVersion", flowVersion, "type", eventType, "action", action, "isAutoEnd", isAutoEnd, "submitReason", submitReason,
                "reward", reward, "rewardId", rewardId, "effect", effect, "redirect", redirect, "properties", properties), null);
    }

    /* Widget and story impressions ("show") and clicks. */
    public static void sendEvent(String widgetId, String stepId, FlowStep step, String variantId, String eventType, String actionId, boolean isEnding, String ctaLink, String effect, String payload, JSONObject trackingData) {
        // stepType stays null, and so is left out of the body, when no step is given.
        String stepType = null;
        if (step != null) {
            stepType = step.type;
        }
        // Uses the same body rules as sendFlowEvent: null values drop out and isEnding is always
        // present. This overload differs from the event-register sendEvent only by its parameters
        // and route.
        enqueue("/v1/widgets/event", body("widgetId", widgetId, "stepId", stepId, "stepType", stepType,
                "variantId", variantId, "type", eventType, "actionId", actionId, "isEnding", isEnding, "ctaLink", ctaLink,
                "effect", effect, "payload", payload, "trackingData", trackingData), null);
    }

    /* Screenshot as base64 PNG; the callback gets {"key"} naming the stored upload. */
    public static void uploadScreenshot(String page, String filePath, ApiCallback cb) {
        // The whole file is read and base64-encoded on the calling thread before the request is
        // queued. A missing file or read error is logged, and cb is never called.
        try (InputStream is = new FileInputStream(filePath)) {
            enqueueData("/v1/screenshots", body("page", page, "image", Base64.encodeToString(readAll(is), Base64.NO_WRAP)), cb);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void saveScreenshotElements(String key, String page, int height, int width, JSONArray elements, String orientation) {
        // No callback. height, width and orientation are sent exactly as passed.
        enqueue("/v1/screenshots/elements", body("key", key, "page", page, "height", height, "width", width,
                "elements", elements, "orientation", orientation), null);
    }

    /* A session recording frame as base64 PNG; compressed here, off the main thread. */
    public static void uploadSessionFrame(String sessionId, int index, String page, long timestamp, Bitmap frame) {
        // Compression runs on the executor, in order with queued requests. This method takes
        // ownership of frame, so the caller must not use or recycle it afterwards.
        executor.execute(() -> {
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.PNG, 100, png);
                // Recycled right after compressing and before the upload, so the pixels are freed
                // even when post fails.
                frame.recycle();
                // Calls post directly because this already runs on the executor. The frame
                // therefore goes out in order with queued requests, and a failure is only logged.
                post("/v1/sdk/replay/frames", body("sessionId", sessionId, "index", index, "page", page, "timestamp", timestamp,
                        "image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    public static void sendPushToken(Context context, String token, String type) {
        // No callback. The token and its type are sent as given.
        enqueue("/v1/push/token", body("token", token, "type", type), null);
    }

    public static void sendPushPermission(boolean isGranted) {
        enqueue("/v1/push/permission", body("isGranted", isGranted), null);
    }

    /* One answer of a study's question. */
    public static void sendStudyResponse(String studyId, String questionId, String questionType, String answer) {
        // answer is always sent as text, whatever questionType is, and any null argument drops out
        // of the body.
        enqueue("/v1/studies/response", body("studyId", studyId, "questionId", questionId, "questionType", questionType, "answer", answer), null);
    }

    /* Notification received/show/click; source "PUSH_AMP" for amplified posts, with their shown time. */
    public static void trackNotificationEvent(Context context, String notificationId, String campaignId, String event, JSONObject properties, String source, Long shownAtMs) {
        // Runs on the calling thread before queuing, so state restored from context is in place
        // when post later reads the endpoint, key and user id.
        Plotline.restoreStored(context);
        // shownAtMs is a boxed Long, so passing null leaves it out of the body, and a null source
        // is left out the same way.
        enqueue("/v1/notifications/event", body("notificationId", notificationId, "campaignId", campaignId, "event", event,
                "properties", properties, "source", source, "shownAtMs", shownAtMs), null);
    }

    /* Synchronous: the next pending push-amp batch {"notifications": [...]}, or null on failure. */
    public static JSONObject fetchPushAmpNotifications(Context context) {
        try {
            Plotline.restoreStored(context);
            // Blocks the calling thread for up to the two 15 s timeouts, so this must not run on
            // the main thread. A reply without "data" makes getJSONObject throw, which lands in
            // the catch and yields null.
            return post("/v1/push-amp/fetch", new JSONObject()).getJSONObject("data");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}
