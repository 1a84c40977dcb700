package so.plotline.insights.Listeners;

/** Tells whether the widget content differs from what is shown. */
public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean changed);
}
