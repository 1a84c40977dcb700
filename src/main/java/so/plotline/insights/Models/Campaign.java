/*
 * Parses the fields that all campaigns share, and splits a list of campaigns into eligible and
 * ineligible ones by their user filters. evaluateEligibility fills both lists in an AsyncTask run
 * through TaskExecutor. It hands the lists to the callback in onPostExecute, so they are written
 * only in the background and read only after that work is finished.
 */
package so.plotline.insights.Models;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.Database.UserFilterEvaluator;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.TaskExecutor;

/** What flows, studies and journeys share: their trigger events, priority and user filters. */
public class Campaign {
    public String id;
    public Set<String> triggerEvents = new HashSet<>();
    public int priority = 0;
    // JSONObject filters, all of which must pass (see UserFilterEvaluator)
    public List<Object> userFilters = new ArrayList<>();
    public boolean countsTowardFlowsLimit = false;
    public JSONObject labels = null;

    public Campaign(JSONObject json) {
        // A missing id becomes "" rather than null.
        id = json.optString("id", "");
        triggerEvents.addAll(FlowStep.strings(json.optJSONArray("triggerEvents")));
        priority = json.optInt("priority", 0);
        JSONArray filters = json.optJSONArray("userFilters");
        for (int i = 0; filters != null && i < filters.length(); i++) {
            // Entries are stored as they come, through opt, so non-object entries are kept too and
            // reach the evaluator unchanged.
            userFilters.add(filters.opt(i));
        }
        // Missing means false.
        countsTowardFlowsLimit = json.optBoolean("countsTowardFlowsLimit");
        labels = json.optJSONObject("labels");
    }

    public interface EligibilityCallback {
        void onEvaluated(List<Campaign> eligible, List<Campaign> ineligible);
    }

    /**
     * Checks each campaign's user filters against the stored attributes and events in the
     * background, then calls back on the main thread. A campaign without filters is eligible.
     */
    public static void evaluateEligibility(List<Campaign> campaigns, EligibilityCallback callback) {
        final List<Campaign> eligible = new ArrayList<>();
        final List<Campaign> ineligible = new ArrayList<>();
        TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                for (Campaign c : campaigns) {
                    try {
                        // Each campaign is checked in its own try block, so an evaluator exception
                        // marks only that campaign ineligible and the loop goes on. A null result
                        // also counts as ineligible. Both lists keep the input order.
                        if (c.userFilters == null || c.userFilters.isEmpty()
                                || Boolean.TRUE.equals(UserFilterEvaluator.evaluate(c.userFilters, c.id, null, null))) {
                            eligible.add(c);
                        } else {
                            ineligible.add(c);
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                        ineligible.add(c);
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void v) {
                // This runs once even for an empty input, in which case both lists are empty.
                callback.onEvaluated(eligible, ineligible);
            }
        });
    }
}
