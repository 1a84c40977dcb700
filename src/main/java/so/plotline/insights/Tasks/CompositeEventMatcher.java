/*
 * Evaluates composite-event definitions against one event's property object and returns the names
 * of the definitions whose conditions all hold. matchCompositeEvents walks each definition's
 * conditions and looks up each key in the properties. It then hands the value to holds, which
 * compares numerically when both sides parse as numbers (via toNumber) and as strings otherwise.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Matches an event's properties against init's compositeCodeEvents. A definition looks like
 * {"codeEventName": "checkout", "compositeEventName": "Big checkout",
 *  "conditions": [{"key": "amount", "operator": "GREATER_THAN", "value": 100}]}
 * and matches when every condition holds. Operators: EQUALS (default), NOT_EQUALS, CONTAINS,
 * GREATER_THAN, LESS_THAN. A missing property fails its condition.
 */
public class CompositeEventMatcher {

    /**
     * A definition with no conditions array, or an empty one, matches. A definition that throws,
     * such as one missing a key or compositeEventName, is logged and skipped, and the rest are
     * still evaluated.
     */
    public static Set<String> matchCompositeEvents(ArrayList<JSONObject> definitions, JSONObject properties) {
        Set<String> matched = new HashSet<>();
        for (JSONObject definition : definitions) {
            try {
                JSONArray conditions = definition.optJSONArray("conditions");
                boolean allHold = true;
                // allHold is part of the loop test, so evaluation stops at the first failing
                // condition.
                for (int i = 0; conditions != null && i < conditions.length() && allHold; i++) {
                    JSONObject condition = conditions.getJSONObject(i);
                    Object actual = properties.opt(condition.getString("key"));
                    // opt returns null for an absent key, so a missing property fails. An explicit
                    // JSON null comes back as JSONObject.NULL and is passed on to holds.
                    allHold = actual != null && holds(actual, condition.optString("operator", "EQUALS"), condition.opt("value"));
                }
                if (allHold) {
                    matched.add(definition.getString("compositeEventName"));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        // Because the result is a set, two definitions sharing a name give one entry.
        return matched;
    }

    public static boolean holds(Object actual, String operator, Object expected) {
        String a = String.valueOf(actual);
        String b = String.valueOf(expected);
        Double x = toNumber(actual);
        Double y = toNumber(expected);
        switch (operator) {
            case "NOT_EQUALS":
                // This negates the EQUALS branch, so numeric equality counts: 5 and "5.0" are
                // equal, which makes NOT_EQUALS false.
                return !holds(actual, "EQUALS", expected);
            case "CONTAINS":
                return a.contains(b);
            case "GREATER_THAN":
                return x != null && y != null && x > y;
            case "LESS_THAN":
                return x != null && y != null && x < y;
            default:
                // Example: "100" and 100 both parse to 100.0 and are equal, while "abc" and "ABC"
                // compare as case-sensitive strings and differ. Unknown operators also land here.
                return (x != null && y != null) ? x.equals(y) : a.equals(b);
        }
    }

    public static Double toNumber(Object value) {
        // Non-numbers go through their string form, so "1e3" gives 1000.0 and plain text gives
        // null.
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return null;
        }
    }
}
