package so.plotline.insights.Database;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Checks a campaign's user filters against the stored attributes and events. Each filter is a
 * JSONObject {type: ATTRIBUTE|EVENT, key, operator, value}; an ATTRIBUTE filter tests the stored
 * value, an EVENT filter the stored count. All filters must pass. Runs off the main thread.
 */
public class UserFilterEvaluator {

    /**
     * An empty list passes. Returns false when there is no database or on any exception, such as a
     * missing key, a non-JSONObject item or a non-numeric comparison.
     */
    public static Boolean evaluate(List filters, String flowId, String stepId, Object extra) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null) return false;
            for (Object item : filters) {
                JSONObject filter = (JSONObject) item;
                String key = filter.getString("key");
                String actual;
                // Compared ignoring case. Any other type, including none, reads an attribute.
                if (filter.optString("type").equalsIgnoreCase("EVENT")) {
                    Event event = db.getEventDao().getEvent(key);
                    // The count becomes text, so both filter kinds share matches.
                    actual = (event == null || event.count == null) ? null : String.valueOf(event.count);
                } else {
                    Attribute attribute = db.getAttributeDao().getAttribute(key);
                    actual = attribute == null ? null : attribute.value;
                }
                // The first failing filter stops the evaluation.
                if (!matches(actual, filter.optString("operator"), filter.optString("value"))) {
                    DebugHelper.log("User filter on " + key + " failed for flow " + flowId + ", step " + stepId);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return false;
    }

    public static boolean matches(String actual, String operator, String value) {
        // ROOT locale keeps upper-casing locale-independent, so "equals" maps to EQUALS even under
        // a Turkish locale.
        switch (operator.toUpperCase(Locale.ROOT)) {
            case "EXISTS":
                return actual != null;
            case "NOT_EXISTS":
                return actual == null;
            case "EQUALS":
                // A missing actual makes EQUALS false and NOT_EQUALS true.
                return value.equals(actual);
            case "NOT_EQUALS":
                return !value.equals(actual);
            case "CONTAINS":
                return actual != null && actual.contains(value);
            case "GREATER_THAN":
                // The comparison is numeric, so "10" > "9" holds. Non-numeric text throws, and
                // evaluate returns false.
                return actual != null && Double.parseDouble(actual) > Double.parseDouble(value);
            case "LESS_THAN":
                // A missing value (e.g. a never-tracked event) counts as 0.
                return Double.parseDouble(actual == null ? "0" : actual) < Double.parseDouble(value);
            default:
                // An unknown or empty operator fails the filter.
                return false;
        }
    }
}
