package so.plotline.insights.FlowViews;

/**
 * Implemented by the host app; told the widget's size in dp each time it renders, 0x0 when empty.
 */
public interface PlotlineWidgetListener {
    /**
     * Both values are in dp, not px. A value of 0x0 means the widget rendered nothing.
     */
    void onWidgetReady(int width, int height);
}
