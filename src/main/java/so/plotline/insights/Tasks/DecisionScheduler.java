package so.plotline.insights.Tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * Every intervalSeconds asks the backend to decide on the stored flows that no event triggers: a
 * journey's next flow (stored by Track on a JOURNEY answer) has no trigger event, so the backend
 * decides when it is due. A served flow is shown at once, as LAUNCH_CAMPAIGN does.
 */
public class DecisionScheduler {

    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public DecisionScheduler(int intervalSeconds) {
        // At least one second, because scheduleWithFixedDelay rejects a delay of zero or less.
        int interval = Math.max(intervalSeconds, 1);
        // Runs on the timer thread. With a fixed delay, a slow run pushes the next one back
        // instead of overlapping it.
        timer.scheduleWithFixedDelay(DecisionScheduler::decide, interval, interval, TimeUnit.SECONDS);
    }

    public static void decide() {
        try {
            Plotline plotline = Plotline.getInstance();
            Activity activity = plotline.getResumedActivity();
            // Skipped while a study is shown, or when there is no resumed activity to show a flow
            // on.
            if (!plotline.getInitialized() || !plotline.getShouldEnableFlows() || plotline.getStudyShown() || activity == null) return;
            List<Campaign> due = new ArrayList<>();
            for (Flow flow : plotline.getFlowStore().flowsById.values()) {
                // Only a journey's flows: others without triggers are launched (LAUNCH_CAMPAIGN), and
                // flows anchored to an element are the element search's to trigger.
                if (flow.journeyId != null && flow.stepIds.isEmpty() && flow.triggerEvents.isEmpty()
                        && !ClientElementSelector.isValid(flow.elementSelector)) {
                    due.add(flow);
                }
            }
            // Nothing is due, so no eligibility call is made.
            if (due.isEmpty()) return;
            Campaign.evaluateEligibility(due, (eligible, ineligible) ->
                    Track.showEligibleCampaigns(eligible, null, null, null, activity, true));
        } catch (Exception e) {
            // Must catch everything: an uncaught exception would cancel every later run of the
            // scheduled task.
            DebugHelper.logException(e);
        }
    }

    /**
     * Stops the scheduler held by Plotline; the next init creates a new one.
     */
    public static void stop() {
        DecisionScheduler scheduler = Plotline.getInstance().getDecisionTask();
        if (scheduler == null) return;
        // Interrupts a decide that is in progress and stops all later runs.
        scheduler.timer.shutdownNow();
        Plotline.getInstance().setDecisionScheduler(null);
    }
}
