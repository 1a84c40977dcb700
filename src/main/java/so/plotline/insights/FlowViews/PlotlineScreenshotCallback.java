package so.plotline.insights.FlowViews;

import android.app.Activity;

/**
 * Takes a screenshot of the activity; the app may replace the default one.
 */
public interface PlotlineScreenshotCallback {
    /**
     * The result comes through the callback rather than a return value, so it may arrive later.
     */
    void onScreenshot(Activity currentActivity, PlotlineScreenshotBitmapCallback callback);
}
