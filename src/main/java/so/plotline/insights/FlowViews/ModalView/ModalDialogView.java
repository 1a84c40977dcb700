/*
 * Builds the step's content through PipViewFactory and puts it in a title-less dialog that spans
 * the screen width and wraps its height, reporting a cancel to the action listener as a dismissal.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.Models.FlowStep;

/**
 * MODAL: the step's content centred over a dimmed screen. Cancelling it (back or outside tap)
 * reports dismiss without proceed, like the other step dialogs.
 */
public class ModalDialogView extends Dialog {
    public final FlowStep step;
    public final FlowManager.ActionListener actionListener;

    // Null when the content cannot be built.
    public static ModalDialogView create(Activity activity, FlowStep step, FlowManager.ActionListener actionListener) {
        View content = PipViewFactory.createView(activity, step, actionListener);
        if (content == null) return null;
        return new ModalDialogView(activity, step, actionListener, content);
    }

    public ModalDialogView(Activity activity, FlowStep step, FlowManager.ActionListener actionListener, View content) {
        super(activity);
        this.step = step;
        this.actionListener = actionListener;
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        // With the window's own background made transparent, only the content's background is
        // drawn, over the dialog's default dim.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOnCancelListener(dialog -> {
            // Without a listener a cancel closes the dialog and nothing is reported.
            if (actionListener != null) {
                actionListener.onAction(step.id, null, null, null, null, false, true);
            }
        });
    }
}
