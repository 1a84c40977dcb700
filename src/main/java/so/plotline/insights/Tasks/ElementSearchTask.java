package so.plotline.insights.Tasks;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Searches the current page for the elements the loaded flows anchor to, and triggers a flow once
 * its element is present. Only one search runs at a time (Plotline.trackPage).
 */
public class ElementSearchTask {

    public String pageName;
    public boolean stopped = false;
    public boolean cancelled = false;
    // Flows whose user filters failed on show; they are not offered again by this search.
    public Set<String> skippedFlows = new HashSet<>();

    public ElementSearchTask(String pageName) {
        this.pageName = pageName;
    }

    public void start(Activity activity) {
        // TODO(elements): search every searchIntervalMillis and trigger the flows whose anchor is present
    }

    public void onScroll() {
        // TODO(elements): search again, at most every scrollIntervalMillis
    }

    public boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        return true;
    }

    public void stop() {
        stopped = true;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void skipFlow(String flowId) {
        skippedFlows.add(flowId);
    }
}
