/*
 * Shows one step as a full activity: a caller stores the step and listener in static fields, then
 * starts the activity, whose onCreate builds the content from them. A weak reference to the live
 * instance lets dismissActivity and isShowing reach it without keeping it alive after it is
 * destroyed.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.Models.FlowStep;

/**
 * ACTIVITY: shows the step's content as its own activity. The step and listener are handed over
 * statically before the intent starts it.
 */
public class FlowActivity extends AppCompatActivity {
    public static FlowStep flowStep;
    public static FlowManager.ActionListener actionListener;
    public static WeakReference<FlowActivity> current = new WeakReference<>(null);

    public static void setFlowStepAndActionListener(FlowStep step, FlowManager.ActionListener listener) {
        flowStep = step;
        actionListener = listener;
    }

    public static void dismissActivity() {
        FlowActivity activity = current.get();
        if (activity != null) {
            activity.finish();
        }
    }

    public static boolean isShowing() {
        FlowActivity activity = current.get();
        // A finishing activity counts as gone, so this turns false as soon as finish is called.
        return activity != null && !activity.isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = PipViewFactory.createView(this, flowStep, actionListener);
        // Without content (or after a restart without a step) there is nothing to show.
        if (content == null) {
            finish();
            return;
        }
        current = new WeakReference<>(this);
        setContentView(content);
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the activity before the step is reported dismissed.
        super.onBackPressed();
        if (actionListener != null && flowStep != null) {
            actionListener.onAction(flowStep.id, null, null, null, null, false, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Only cleared when it still points here, so an instance destroyed late does not erase a
        // newer one.
        if (current.get() == this) {
            current.clear();
        }
        super.onDestroy();
    }
}
