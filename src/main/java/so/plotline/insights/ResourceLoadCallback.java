/*
 * Receives the outcome of loading a flow step's resources. On success it picks the activity to
 * show the step in and hands off to FlowManager.showFlowStep with a StepReadyCallback that wraps
 * this object. On failure it logs, sends debug and analytics events, clears the shown flag and
 * tells the step listener. StepReadyCallback and ShowStepRunnable later read step and callback
 * through this object.
 */
package so.plotline.insights;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.LinkedHashMap;

import so.plotline.insights.FlowManager.StepListener;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DebugParams;
import so.plotline.insights.Helpers.CanvasHelper;
import so.plotline.insights.Models.FlowStep;

public class ResourceLoadCallback implements CanvasHelper.CanvasListener {
    public final Activity activity;
    public final FlowStep step;
    public final StepListener callback;

    public ResourceLoadCallback(Activity activity, FlowStep step, StepListener callback) {
        this.activity = activity;
        this.step = step;
        this.callback = callback;
    }

    @Override
    public void onLoaded() {
        Activity act = activity;
        if (act instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) act;
            // The step moves to another activity only when the captured one is not resumed, the
            // framework is native and a resumed activity is known. A captured activity that is not
            // a FragmentActivity is used as it is.
            if (fragmentActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED &&
                Plotline.getInstance().getFramework().equals("NATIVE") &&
                Plotline.getInstance().getResumedActivity() != null) {
                act = Plotline.getInstance().getResumedActivity();
            }
        }
        FlowManager.showFlowStep(act, step, callback, new StepReadyCallback(this));
    }

    @Override
    public void onFailed(String reason) {
        DebugHelper.log("Failed to load flow resources: " + reason);
        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED,
                DebugParams.of("stepId", step.id,
                        "flowId", Plotline.getInstance().getFlowStore().currentFlowId));
        DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED,
                new LinkedHashMap(DebugParams.of("stepId", step.id,
                        "flowId", Plotline.getInstance().getFlowStore().currentFlowId)));

        // The shown flag is reset before the listener hears of the failure, and it is reset even
        // when no listener was given.
        Plotline.getInstance().setStudyShown(false);
        if (callback != null) {
            callback.onStepFailed(step.id);
        }
    }
}
