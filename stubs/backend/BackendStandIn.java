/*
 * STAND-IN FOR THE REAL BACKEND (test scope only). An in-process HTTP server on the loopback
 * address that answers the routes of so.plotline.insights.Network.ApiClient from the dashboard
 * config its caller loads and from what it has received; every request body is stored per route.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendStandIn {
    public static final String INIT = "/v1/sdk/init", REGISTER_EVENT = "/v1/events/register",
            REGISTER_ATTRIBUTES = "/v1/attributes/register", EVENTS = "/v1/events", CAMPAIGNS = "/v1/campaigns",
            FLOW_EVENT = "/v1/flows/event", WIDGET_EVENT = "/v1/widgets/event", SCREENSHOT = "/v1/screenshots",
            SCREENSHOT_ELEMENTS = "/v1/screenshots/elements", PUSH_TOKEN = "/v1/push/token",
            PUSH_PERMISSION = "/v1/push/permission", NOTIFICATION_EVENT = "/v1/notifications/event",
            PUSH_AMP_FETCH = "/v1/push-amp/fetch", CRASHES = "/v1/sdk/crashes", REPLAY_FRAMES = "/v1/sdk/replay/frames";

    public JSONObject config;
    public final Set<String> registeredEvents = new LinkedHashSet<>();
    public final Set<String> registeredAttributes = new LinkedHashSet<>();
    final Map<String, List<JSONObject>> received = new HashMap<>();
    /** Bodies served as they are (media files), by path. */
    public final Map<String, String> files = new HashMap<>();
    final Map<String, Integer> journeyProgress = new HashMap<>();
    final Map<String, String> journeyOfFlow = new HashMap<>();
    final List<JSONObject> pendingNotifications = new ArrayList<>();
    JSONArray updatedWidgets;
    HttpServer server;

    public BackendStandIn(JSONObject config) {
        setConfig(config);
    }

    /** Replaces the dashboard config; its pushAmplification.notifications become the pending ones. */
    public synchronized void setConfig(JSONObject config) {
        this.config = config;
        pendingNotifications.clear();
        JSONObject pushAmp = config.optJSONObject("pushAmplification");
        JSONArray notifications = pushAmp == null ? null : pushAmp.optJSONArray("notifications");
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            pendingNotifications.add(notifications.optJSONObject(i));
        }
    }

    /** Changes the config's widgets; the next events upload answers with them as updatedWidgets. */
    public synchronized void setWidgets(JSONArray widgets) throws Exception {
        config.put("widgets", widgets);
        updatedWidgets = widgets;
    }

    /** Starts on a free port and returns the URL to pass to Plotline.init. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath();
                JSONObject data = answer(path, new JSONObject(body.isEmpty() ? "{}" : body));
                String file = files.get(path);
                byte[] out = (file != null ? file : new JSONObject().put("data", data).toString()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        return url();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received on a route, oldest first. */
    public synchronized List<JSONObject> received(String route) {
        return new ArrayList<>(received.getOrDefault(route, new ArrayList<>()));
    }

    public synchronized int initRequests() {
        return received(INIT).size();
    }

    /** Names of all events uploaded through EVENTS (metric events, $identify), in arrival order. */
    public synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject upload : received(EVENTS)) {
            JSONArray events = upload.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) names.add(events.optJSONObject(i).optString("eventName"));
        }
        return names;
    }

    synchronized JSONObject answer(String route, JSONObject body) throws Exception {
        received.computeIfAbsent(route, r -> new ArrayList<>()).add(body);
        switch (route) {
            case INIT:
                return initData();
            case REGISTER_EVENT:
                registeredEvents.add(body.getString("eventName"));
                break;
            case REGISTER_ATTRIBUTES:
                JSONArray keys = body.getJSONArray("attributes");
                for (int i = 0; i < keys.length(); i++) registeredAttributes.add(keys.getString(i));
                break;
            case EVENTS:
                JSONObject data = new JSONObject().putOpt("updatedWidgets", updatedWidgets);
                updatedWidgets = null;
                return data;
            case CAMPAIGNS:
                return campaign(body.getJSONArray("campaigns"));
            case SCREENSHOT:
                return new JSONObject().put("key", "screenshot-" + received.get(route).size());
            case PUSH_AMP_FETCH:
                JSONObject pushAmp = config.optJSONObject("pushAmplification");
                int max = pushAmp == null ? 25 : pushAmp.optInt("maxBatchSize", 25);
                JSONArray batch = new JSONArray();
                while (batch.length() < max && !pendingNotifications.isEmpty()) batch.put(pendingNotifications.remove(0));
                return new JSONObject().put("notifications", batch);
        }
        return new JSONObject();
    }

    /** The config plus the names registered so far; flows go without their steps (a FLOW answer brings them). */
    JSONObject initData() throws Exception {
        JSONObject data = new JSONObject(config.toString());
        for (String key : new String[]{"events", "attributes", "studies", "compositeCodeEvents", "flows"}) {
            if (!data.has(key)) data.put(key, new JSONArray());
        }
        addAll(data.getJSONArray("events"), registeredEvents);
        addAll(data.getJSONArray("attributes"), registeredAttributes);
        JSONArray flows = data.getJSONArray("flows");
        for (int i = 0; i < flows.length(); i++) flows.getJSONObject(i).remove("flowSteps");
        return data;
    }

    static void addAll(JSONArray names, Set<String> more) throws Exception {
        Set<String> have = new LinkedHashSet<>();
        for (int i = 0; i < names.length(); i++) have.add(names.getString(i));
        for (String name : more) if (have.add(name)) names.put(name);
    }

    /**
     * The first requested campaign the config holds (by "id"): FLOW with its flowSteps, STUDY with
     * the study, JOURNEY with its next flow (journey "flowIds" in order; that flow's FLOW answer then
     * carries the journeyId), else NONE. Campaigns with
     * "controlGroup": true are not served but listed in newFlowsNotShown / newJourneysNotEntered.
     */
    JSONObject campaign(JSONArray ids) throws Exception {
        JSONObject data = new JSONObject().put("campaignType", "NONE");
        JSONArray flowsNotShown = new JSONArray(), journeysNotEntered = new JSONArray();
        for (int i = 0; i < ids.length() && data.getString("campaignType").equals("NONE"); i++) {
            String id = ids.getString(i);
            JSONObject flow = find("flows", id), study = find("studies", id), journey = find("journeys", id);
            if (flow != null && flow.optBoolean("controlGroup")) {
                flowsNotShown.put(id);
            } else if (flow != null) {
                data.put("campaignType", "FLOW").put("flowData", new JSONObject().put("flowId", id)
                        .put("flowSteps", flow.optJSONArray("flowSteps")).putOpt("labels", flow.opt("labels"))
                        .putOpt("journeyId", journeyOfFlow.get(id)));
            } else if (study != null) {
                JSONObject studyData = new JSONObject(study.toString()).put("studyId", id);
                if (!studyData.has("showThankYouScreen")) studyData.put("showThankYouScreen", false);
                if (!studyData.has("delay")) studyData.put("delay", 0);
                data.put("campaignType", "STUDY").put("studyData", studyData);
            } else if (journey != null && journey.optBoolean("controlGroup")) {
                journeysNotEntered.put(id);
            } else if (journey != null) {
                JSONArray flowIds = journey.optJSONArray("flowIds");
                int next = journeyProgress.getOrDefault(id, 0);
                JSONObject nextFlow = flowIds == null || next >= flowIds.length() ? null : find("flows", flowIds.getString(next));
                if (nextFlow == null) continue;
                journeyProgress.put(id, next + 1);
                journeyOfFlow.put(flowIds.getString(next), id);
                nextFlow = new JSONObject(nextFlow.toString()).put("journeyId", id);
                nextFlow.remove("flowSteps");
                data.put("campaignType", "JOURNEY").put("journeyData", new JSONObject().put("nextFlow", nextFlow));
            }
        }
        return data.put("newFlowsNotShown", flowsNotShown).put("newJourneysNotEntered", journeysNotEntered);
    }

    JSONObject find(String key, String id) {
        JSONArray items = config.optJSONArray(key);
        for (int i = 0; items != null && i < items.length(); i++) {
            if (id.equals(items.optJSONObject(i).optString("id"))) return items.optJSONObject(i);
        }
        return null;
    }
}
