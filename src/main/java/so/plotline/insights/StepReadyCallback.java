package so.plotline.insights;

import android.os.Handler;
import android.os.Looper;

import so.plotline.insights.FlowManager.FlowViewHandle;
import so.plotline.insights.FlowManager.ViewReadyListener;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FlowHaptics;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DebugParams;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.TaskExecutor;

/**
 * Takes the built step view, shows it on the main thread and optionally schedules its
 * auto-dismiss.
 */
public class StepReadyCallback implements ViewReadyListener {
    public final ResourceLoadCallback resourceLoadCallback;

    public StepReadyCallback(ResourceLoadCallback resourceLoadCallback) {
        this.resourceLoadCallback = resourceLoadCallback;
    }

    @Override
    public void onViewReady(FlowViewHandle viewHandle, FlowAudioPlayer audioPlayer, FlowHaptics haptics) {
        // The loader is dismissed on every path, including the rejected one below.
        FlowManager.getInstance().dismissLoader();

        // A null viewHandle is how upstream failures arrive, for example a missing or out-of-margin
        // anchor. Each rejection resets the shown flag and shows nothing.
        if (viewHandle == null || Plotline.getInstance().getShouldDisablePlotline() ||
                Plotline.getDisabledStepTypes().contains(resourceLoadCallback.step.type)) {
            Plotline.getInstance().setStudyShown(false);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED,
                    DebugParams.of("stepId", FlowStep.getStepId(resourceLoadCallback.step),
                            "flowId", Plotline.getInstance().getFlowStore().currentFlowId));
            return;
        }

        // This is set before posting so that the runnable and the delayed task both find this
        // viewHandle.
        FlowManager.getInstance().currentDialog = viewHandle;
        new Handler(Looper.getMainLooper()).post(new ShowStepRunnable(this, audioPlayer, haptics));

        final FlowStep step = resourceLoadCallback.step;
        // A delay of zero or less means the step stays until it is dismissed some other way.
        if (step.autoDismissDelay > 0) {
            // Auto-dismisses the step once its delay has passed
            FlowManager.getInstance().autoDismissTask = new DelayedTask(() -> {
                // The dialog may already be cleared, for example after a failed show, before the
                // delay ends.
                if (FlowManager.getInstance().currentDialog == null) {
                    return;
                }
                // Passes shouldDismiss and hasSubmit as true.
                FlowManager.getInstance().currentDialog.onAction(step.id, null, null, null, null, true, true);
            }, step.autoDismissDelay);
            TaskExecutor.execute(FlowManager.getInstance().autoDismissTask);
        }
    }
}
