package so.plotline.insights.Crash;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;

import so.plotline.insights.Helpers.DebugHelper;

/** The most recent events and screens, saved with a crash report. */
public final class BreadcrumbLogger {
    public static final int MAX_BREADCRUMBS = 50;
    /**
     * ArrayDeque is not thread-safe, so reads and writes should go through the synchronized
     * methods below.
     */
    public static final ArrayDeque<JSONObject> breadcrumbs = new ArrayDeque<>();

    public static void logEvent(String eventName) {
        add("event", eventName);
    }

    public static void logScreen(String screenName) {
        add("screen", screenName);
    }

    // The oldest entry is dropped once the list is full.
    static synchronized void add(String type, String name) {
        try {
            breadcrumbs.addLast(new JSONObject().put("type", type).put("name", name).put("timestamp", System.currentTimeMillis()));
            // With the list full, each add grows it to 51 and this removes one, leaving the newest
            // 50.
            while (breadcrumbs.size() > MAX_BREADCRUMBS) {
                breadcrumbs.removeFirst();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Oldest first.
    public static synchronized JSONArray getBreadcrumbs() {
        // A copy, so later adds do not change an array that a crash report already holds.
        return new JSONArray(breadcrumbs);
    }
}
