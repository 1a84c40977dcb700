/*
 * Builds the step's view with PipViewFactory and hosts it in a bottom sheet dialog. create returns
 * null when no view can be built. Cancelling the sheet reports back to the action listener.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.Models.FlowStep;

/**
 * BOTTOMSHEET: the step's content in a material bottom sheet, opened fully expanded.
 */
public class BottomSheetView extends BottomSheetDialog {
    public final FlowStep step;
    public final FlowManager.ActionListener actionListener;

    // Null when the content cannot be built.
    public static BottomSheetView create(Activity activity, FlowStep step, FlowManager.ActionListener actionListener) {
        // Building the content first lets create return null instead of an empty sheet.
        View content = PipViewFactory.createView(activity, step, actionListener);
        if (content == null) return null;
        return new BottomSheetView(activity, step, actionListener, content);
    }

    public BottomSheetView(Activity activity, FlowStep step, FlowManager.ActionListener actionListener, View content) {
        super(activity);
        this.step = step;
        this.actionListener = actionListener;
        setContentView(content);
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // Dragging down hides the sheet instead of stopping at a collapsed height.
        getBehavior().setSkipCollapsed(true);
        // Fires when the user cancels the sheet, for example with back or a tap outside; it
        // reports the step id with no action, shouldDismiss false and hasSubmit true.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(step.id, null, null, null, null, false, true);
            }
        });
    }
}
