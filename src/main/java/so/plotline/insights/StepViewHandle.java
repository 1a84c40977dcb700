/*
 * Holds everything needed to attach a coachmark later. The show method adds the view to the given
 * group with the stored layout params, dismiss delegates to the coachmark, and actions are
 * forwarded to the ViewPositionListener's action listener.
 */
package so.plotline.insights;

import android.view.ViewGroup;

import so.plotline.insights.FlowManager.FlowViewHandle;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

/**
 * Wraps a CoachmarkView as a FlowViewHandle so StepReadyCallback can show it like the other step
 * views.
 */
public class StepViewHandle implements FlowViewHandle {
    public final ViewGroup group;
    public final CoachmarkView coachmarkView;
    public final ViewGroup.LayoutParams params;
    public final ViewPositionListener viewPositionListener;

    public StepViewHandle(ViewPositionListener viewPositionListener, ViewGroup group, CoachmarkView coachmarkView, ViewGroup.LayoutParams params) {
        this.viewPositionListener = viewPositionListener;
        this.group = group;
        this.coachmarkView = coachmarkView;
        this.params = params;
    }

    @Override
    public void show() {
        // ViewPositionListener passes the window's decor view with MATCH_PARENT params, so the
        // coachmark is laid over the whole window.
        group.addView(coachmarkView, params);
    }

    @Override
    public void dismiss() {
        coachmarkView.dismiss(true);
    }

    @Override
    public boolean isShowing() {
        // Reports false when no coachmark was given, instead of throwing.
        return coachmarkView != null && coachmarkView.isShowing();
    }

    @Override
    public void onAction(String stepId, String action, String effect, String redirect, String platform,
                         Boolean shouldDismiss, Boolean hasSubmit) {
        // Auto-dismiss calls land here with shouldDismiss true; when no action listener was given,
        // they are dropped.
        if (viewPositionListener.actionListener != null) {
            viewPositionListener.actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
        }
    }
}
