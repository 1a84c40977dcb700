package so.plotline.insights.FlowViews;

/**
 * Set by the host to reload the widget itself instead of the widget reloading in place.
 */
public interface WidgetReloadCallback {
    /**
     * When set, this does the whole reload; the widget does not reload in place.
     */
    void onReload();
}
