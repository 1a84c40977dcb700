package so.plotline.insights.FlowViews;

import java.util.List;

/**
 * Receives the searched elements that are present and visible.
 */
public interface PlotlineViewsPresenceListener {
    /**
     * The present list holds entries from the list given to areViewsPresent.
     */
    void onViewsPresent(List<ElementSearchObject> present);
}
