package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives the position of a looked-up element; null when it is not found or not visible.
 */
public interface PlotlineViewPositionCompleteListener {
    /**
     * Check position for null before reading it.
     */
    void onViewReady(ViewPosition position);
}
