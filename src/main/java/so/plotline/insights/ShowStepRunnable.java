/*
 * Runs on the main thread to show the handle that StepReadyCallback stored in
 * FlowManager.currentDialog. It then reports the step as shown and plays its audio and haptics.
 * Any exception during this clears the shown state and reports the step as failed.
 */
package so.plotline.insights;

import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FlowHaptics;
import so.plotline.insights.Helpers.DebugHelper;

public class ShowStepRunnable implements Runnable {
    public final FlowAudioPlayer audioPlayer;
    public final FlowHaptics haptics;
    public final StepReadyCallback stepReadyCallback;

    public ShowStepRunnable(StepReadyCallback stepReadyCallback, FlowAudioPlayer audioPlayer, FlowHaptics haptics) {
        this.stepReadyCallback = stepReadyCallback;
        this.audioPlayer = audioPlayer;
        this.haptics = haptics;
    }

    @Override
    public void run() {
        try {
            FlowManager.getInstance().currentDialog.show();
            // Audio and haptics play only when a step listener exists, because they sit inside
            // this check.
            if (stepReadyCallback.resourceLoadCallback.callback != null) {
                stepReadyCallback.resourceLoadCallback.callback.onStepShown(stepReadyCallback.resourceLoadCallback.step.id);
                audioPlayer.play();
                haptics.play();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            Plotline.getInstance().setStudyShown(false);
            // Clearing currentDialog also makes a pending auto-dismiss task return early, since
            // that task checks for null.
            FlowManager.getInstance().currentDialog = null;
            // The flow is told the step failed, so it does not wait for it.
            if (stepReadyCallback.resourceLoadCallback.callback != null) {
                stepReadyCallback.resourceLoadCallback.callback.onStepFailed(stepReadyCallback.resourceLoadCallback.step.id);
            }
        }
    }
}
