package so.plotline.insights.FlowViews;

import org.json.JSONArray;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * An element the element search looks for, and the flow it triggers.
 */
public class ElementSearchObject {
    public String flowId;
    public String clientFragmentId;
    public String clientElementId;
    // Used as the viewport of the visibility check; null means the whole screen.
    public JSONArray marginFilter;
    /**
     * The marginFilter above holds dp insets in [top, right, bottom, left] order, as
     * DisplayUtils.isInViewport reads them.
     */
    public ClientElementSelector clientElementSelector;
}
