/*
 * Declares how elements on the current activity are found. A single element is found by fragment
 * id, element id and selector, either as a position through a listener or directly as a View.
 * Another method reports all elements on the page, and another reports which of several searched
 * elements are present.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * Element lookup used by flows and the element search. The app may replace the default one with
 * PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    /**
     * Answers through the listener instead of a return value, so the lookup can finish later.
     */
    void getViewPosition(Activity currentActivity, String clientFragmentId, String clientElementId,
                         ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener listener);

    View getView(Activity currentActivity, String clientFragmentId, String clientElementId,
                 ClientElementSelector clientElementSelector);

    void getAllElements(Activity currentActivity, PlotlineScreenshotPositionsCompleteListener listener);

    void areViewsPresent(Activity currentActivity, List<ElementSearchObject> elementSearchObjects,
                         PlotlineViewsPresenceListener listener);
}
