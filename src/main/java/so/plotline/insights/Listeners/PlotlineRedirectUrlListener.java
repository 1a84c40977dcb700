package so.plotline.insights.Listeners;

/** Receives REDIRECT urls instead of the SDK opening them. */
public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
