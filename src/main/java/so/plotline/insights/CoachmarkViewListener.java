package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

/**
 * Forwards coachmark shown and dismissed events to the step's action listener.
 */
public class CoachmarkViewListener extends CoachmarkView.CoachmarkViewListener {
    public final ViewPositionListener viewPositionListener;

    public CoachmarkViewListener(ViewPositionListener viewPositionListener) {
        this.viewPositionListener = viewPositionListener;
    }

    @Override
    public void onCoachmarkShown(CoachmarkView ct) {
        super.onCoachmarkShown(ct);
        // Shown and dismissed report the same action: the step id, null fields, shouldAutoDismiss
        // false and shouldDismissBg true.
        if (viewPositionListener.actionListener != null) {
            viewPositionListener.actionListener.onAction(viewPositionListener.step.id, null,
                    null, null, null, false, true);
        }
    }

    @Override
    public void onCoachmarkDismissedByUser(CoachmarkView ct, boolean didDismissClick) {
        super.onCoachmarkDismissedByUser(ct, didDismissClick);
    }

    @Override
    public void onCoachmarkDismissed(CoachmarkView ct) {
        super.onCoachmarkDismissed(ct);
        if (viewPositionListener.actionListener != null) {
            viewPositionListener.actionListener.onAction(viewPositionListener.step.id, null,
                    null, null, null, false, true);
        }
    }
}
