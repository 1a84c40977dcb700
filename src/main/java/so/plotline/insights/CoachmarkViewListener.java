/*
 * Bridges coachmark lifecycle callbacks to the action listener held by a ViewPositionListener, so
 * showing or dismissing a coachmark reports an action for the step that listener was built for.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;

public class CoachmarkViewListener extends CoachmarkView.CoachmarkViewListener {
    /**
     * Supplies both the step whose id is reported and the action listener; each report is skipped
     * when that listener is null.
     */
    public final ViewPositionListener viewPositionListener;

    public CoachmarkViewListener(ViewPositionListener viewPositionListener) {
        this.viewPositionListener = viewPositionListener;
    }

    @Override
    public void onCoachmarkShown(CoachmarkView coachmarkView) {
        super.onCoachmarkShown(coachmarkView);
        // Shown and dismissed report the same action: the step id, null fields, shouldDismiss
        // false and hasSubmit true.
        if (viewPositionListener.actionListener != null) {
            viewPositionListener.actionListener.onAction(viewPositionListener.step.id, null,
                    null, null, null, false, true);
        }
    }

    @Override
    public void onCoachmarkDismissedByUser(CoachmarkView coachmarkView, boolean didDismissClick) {
        // Only delegates to the super implementation; no action is sent from this callback itself.
        super.onCoachmarkDismissedByUser(coachmarkView, didDismissClick);
    }

    @Override
    public void onCoachmarkDismissed(CoachmarkView coachmarkView) {
        super.onCoachmarkDismissed(coachmarkView);
        if (viewPositionListener.actionListener != null) {
            viewPositionListener.actionListener.onAction(viewPositionListener.step.id, null,
                    null, null, null, false, true);
        }
    }
}
