package so.plotline.insights.Tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * Searches the current page for the elements the loaded flows anchor to, and triggers a flow once
 * its element is present. Only one search runs at a time (Plotline.trackPage).
 */
public class ElementSearchTask {

    public String pageName;
    public boolean stopped = false;
    public boolean cancelled = false;
    // Flows already triggered, or whose user filters failed on show: not offered again by this search.
    public Set<String> skippedFlows = new HashSet<>();
    public Activity activity;
    /**
     * Searches and their results are handled on the main thread, so skippedFlows is only touched
     * there.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // Times the searches; each search runs on the main thread.
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written on the timer thread and read by whichever thread calls onScroll.
     */
    public volatile boolean scrollSearchPending = false;

    public ElementSearchTask(String pageName) {
        this.pageName = pageName;
    }

    // A null activity means the resumed one at each search.
    public void start(Activity activity) {
        this.activity = activity;
        // The first search is posted at once. The delay counts from the moment a search is queued
        // on the main thread, not from when it finishes.
        timer.scheduleWithFixedDelay(() -> handler.post(this::search), 0,
                Plotline.getInstance().searchIntervalMillis, TimeUnit.MILLISECONDS);
    }

    public void onScroll() {
        // At most one scroll-driven search is pending. After stop or cancel, the shut-down timer
        // would reject schedule with RejectedExecutionException.
        if (scrollSearchPending || timer.isShutdown()) return;
        scrollSearchPending = true;
        timer.schedule(() -> {
            // Cleared before posting, so a scroll during this search can queue the next one.
            scrollSearchPending = false;
            handler.post(this::search);
        }, Plotline.getInstance().scrollIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Looks for the anchors of the stored flows without steps that an element triggers (a valid
     * element selector) on this page (no trigger events, or this page among them).
     */
    public void search() {
        try {
            Plotline plotline = Plotline.getInstance();
            Activity current = activity != null ? activity : plotline.getResumedActivity();
            // Runs nothing while the task is cancelled or stopped, the SDK is off, flows are
            // disabled or a study is shown.
            if (cancelled || stopped || current == null || !plotline.getInitialized() || plotline.getShouldDisablePlotline() || !plotline.getShouldEnableFlows() || plotline.getStudyShown()) return;
            List<ElementSearchObject> objects = new ArrayList<>();
            for (Flow flow : plotline.getFlowStore().flowsById.values()) {
                // Skips flows with steps, flows already triggered, flows without a valid selector,
                // and flows whose trigger events name other pages.
                if (!flow.stepIds.isEmpty() || skippedFlows.contains(flow.id) || !ClientElementSelector.isValid(flow.elementSelector)
                        || !(flow.triggerEvents.isEmpty() || flow.triggerEvents.contains(pageName))) continue;
                ElementSearchObject o = new ElementSearchObject();
                o.flowId = flow.id;
                o.clientElementId = flow.elementId;
                o.clientFragmentId = flow.fragmentId;
                o.marginFilter = flow.marginFilter;
                o.clientElementSelector = flow.elementSelector;
                objects.add(o);
            }
            if (objects.isEmpty()) return;
            // The activity found now is the one the flows are shown on, even if the results arrive
            // later.
            PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(current, objects, present -> trigger(current, present));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Each present element's flow is requested once while on this page; the backend decides which shows.
    public void trigger(Activity current, List<ElementSearchObject> present) {
        // Rechecked because the task can be cancelled or stopped between the search and this
        // callback.
        if (cancelled || stopped) return;
        List<Campaign> flows = new ArrayList<>();
        for (ElementSearchObject o : present) {
            Flow flow = Plotline.getInstance().getFlowStore().getFlow(o.flowId);
            if (flow == null || skippedFlows.contains(flow.id)) continue;
            flow.pendingElementId = o.clientElementId;
            // Marked before eligibility is known, so an ineligible flow is not requested again by
            // this task.
            skipFlow(flow.id);
            flows.add(flow);
        }
        if (flows.isEmpty()) return;
        Campaign.evaluateEligibility(flows, (eligible, ineligible) -> Track.showEligibleCampaigns(eligible,
                pageName, Collections.singleton(pageName), null, current, true));
    }

    public boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        timer.shutdownNow();
        // Always returns true.
        return true;
    }

    public void stop() {
        stopped = true;
        timer.shutdownNow();
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void skipFlow(String flowId) {
        skippedFlows.add(flowId);
    }
}
