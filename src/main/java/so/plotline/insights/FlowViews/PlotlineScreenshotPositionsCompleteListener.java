package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the positions of all elements on the page, once per request.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    /**
     * The elements arrive through the listener, so the lookup may finish later.
     */
    void onPositionsReady(JSONArray elements);
}
