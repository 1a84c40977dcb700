/*
 * Shows a step as a dialog over the whole window, picking its layout from the step type:
 * FULLPAGEMODAL wraps the content's first child to its height on a dim background, and any other
 * type stretches it to full height on white. Cancelling the dialog reports the step dismissed
 * through the action listener.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.Models.FlowStep;

/**
 * FULLPAGECONTENT fills the screen with the step's content; FULLPAGEMODAL centres it on a
 * dimmed full-screen window.
 */
public class FullPageDialogView extends Dialog {
    public final FlowStep step;
    public final FlowManager.ActionListener actionListener;

    // Null when the content cannot be built.
    public static FullPageDialogView create(Activity activity, FlowStep step, FlowManager.ActionListener actionListener) {
        View content = PipViewFactory.createView(activity, step, actionListener);
        if (content == null) return null;
        return new FullPageDialogView(activity, step, actionListener, content);
    }

    public FullPageDialogView(Activity activity, FlowStep step, FlowManager.ActionListener actionListener, View content) {
        // The translucent, title-less theme lets the page cover the activity without a frame
        // around it.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.step = step;
        this.actionListener = actionListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean modal = "FULLPAGEMODAL".equals(step.type);
        // The content root's only child is the layout's view; it fills the page or is centred.
        View layoutView = ((ViewGroup) content).getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutView.getLayoutParams();
        params.height = modal ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        // Centring only shows in the modal case, where the child is shorter than the page.
        params.gravity = Gravity.CENTER;
        layoutView.setLayoutParams(params);
        content.setBackgroundColor(modal ? 0x99000000 : Color.WHITE);
        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A transparent window background leaves the content's own colour as the only backdrop.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(step.id, null, null, null, null, false, true);
            }
        });
    }
}
