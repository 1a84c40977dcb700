package so.plotline.insights.Listeners;

import java.util.Map;

/** Receives CALLBACK actions with their arguments as strings. */
public interface PlotlineRedirectListener {
    void onPlotlineRedirect(Map<String, String> args);
}
