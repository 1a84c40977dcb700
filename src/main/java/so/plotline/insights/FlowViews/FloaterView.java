package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Models.FlowStep;

/**
 * FLOATER: the step's content in a small window pinned to the corner the layout anchors name.
 * The app stays usable around it.
 */
public class FloaterView extends Dialog {
    public final FlowStep step;
    public final FlowManager.ActionListener actionListener;

    // Null when the content cannot be built.
    public static FloaterView create(Activity activity, FlowStep step, FlowManager.ActionListener actionListener) {
        View content = PipViewFactory.createView(activity, step, actionListener);
        if (content == null) return null;
        return new FloaterView(activity, step, actionListener, content);
    }

    public FloaterView(Activity activity, FlowStep step, FlowManager.ActionListener actionListener, View content) {
        super(activity);
        this.step = step;
        this.actionListener = actionListener;
        // Must come before setContentView; a window feature cannot be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touches outside the window go to the activity, and the screen is not dimmed.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Any value but START pins to the end, and any but BOTTOM pins to the top, so missing
        // anchors give top-end.
        int horizontal = "START".equals(step.layout.horizontalAnchor) ? Gravity.START : Gravity.END;
        int vertical = "BOTTOM".equals(step.layout.verticalAnchor) ? Gravity.BOTTOM : Gravity.TOP;
        window.setGravity(horizontal | vertical);
        // Outside touches go to the app, so the floater stays while the app is used.
        setCanceledOnTouchOutside(false);
        // Cancelling, for example with back, reports dismiss without proceed, as the other step
        // dialogs do.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(step.id, null, null, null, null, false, true);
            }
        });
    }
}
