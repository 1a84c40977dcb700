/*
 * Collects the settings a CoachmarkView reads: create sets the anchor and texts, and the chained
 * setters, each returning the same builder, add the spotlight radius, the step with its activity,
 * and the action listener.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Rect;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Models.FlowStep;

/**
 * Settings of a CoachmarkView: the anchor (window px), the spotlight radius (dp), and the step
 * whose content is shown beside the anchor.
 */
public class CoachmarkBuilder {
    public Rect anchor;
    public String title;
    public String description;
    /**
     * Read in dp; left at 0 the spotlight circle has no size, so the whole backdrop is dimmed.
     */
    public int radius;
    public FlowStep step;
    public Activity activity;
    public FlowManager.ActionListener actionListener;

    public static CoachmarkBuilder create(Rect anchor, String title, String description) {
        CoachmarkBuilder builder = new CoachmarkBuilder();
        builder.anchor = anchor;
        builder.title = title;
        builder.description = description;
        return builder;
    }

    public CoachmarkBuilder setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    /**
     * CoachmarkView builds its content from this step together with the action listener.
     */
    public CoachmarkBuilder setStep(FlowStep step, Activity activity) {
        this.step = step;
        this.activity = activity;
        return this;
    }

    public CoachmarkBuilder setActionListener(FlowManager.ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
