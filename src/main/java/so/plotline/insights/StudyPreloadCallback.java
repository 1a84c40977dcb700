package so.plotline.insights;

import so.plotline.insights.Helpers.CanvasHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Modal.ModalFactory;

/**
 * Shows the study sheet once its images are loaded. On failure the study-shown flag is cleared.
 */
public class StudyPreloadCallback implements CanvasHelper.CanvasListener {
    public final ModalFactory modal;
    public final String studyId;

    public StudyPreloadCallback(ModalFactory modal, String studyId) {
        this.modal = modal;
        this.studyId = studyId;
    }

    @Override
    public void onLoaded() {
        // CanvasHelper calls back on the main thread.
        try {
            modal.show();
        } catch (Exception e) {
            DebugHelper.logException(e);
            // Clears the flag so the study does not stay marked as shown. Element searches and
            // decisions skip every run while the flag is set.
            Plotline.getInstance().setStudyShown(false);
        }
    }

    @Override
    public void onFailed(String reason) {
        DebugHelper.log("Failed to load study resources: " + studyId + " " + reason);
        // Cleared for the same reason as a failed show.
        Plotline.getInstance().setStudyShown(false);
    }
}
