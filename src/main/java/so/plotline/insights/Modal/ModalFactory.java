package so.plotline.insights.Modal;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import so.plotline.insights.Plotline;

/**
 * The survey sheet of a study: its questions one after another, then the thank-you screen.
 * Dismissing it frees the study-shown flag.
 */
public class ModalFactory extends BottomSheetDialog {
    public final String studyId;
    public final List questions;
    public final boolean showThankYouScreen;
    public final String thankYouText;
    public final boolean hidePlotline;
    public final String thankYouImageUrl;
    public final int thankYouImageWidth;
    public final LinearLayout container;

    public ModalFactory(Activity activity, String studyId, List questions, boolean showThankYouScreen,
                        String thankYouText, boolean hidePlotline, String thankYouImageUrl, int thankYouImageWidth) {
        super(activity);
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouText = thankYouText;
        this.hidePlotline = hidePlotline;
        this.thankYouImageUrl = thankYouImageUrl;
        this.thankYouImageWidth = thankYouImageWidth;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);
        setOwnerActivity(activity);
        setOnDismissListener(d -> Plotline.getInstance().setStudyShown(false));
        // TODO(study): question views, answer upload and the thank-you screen.
    }

    public static ModalFactory create(Activity activity, String studyId, List questions, boolean showThankYouScreen,
                                      String thankYouText, boolean hidePlotline, String thankYouImageUrl, int thankYouImageWidth) {
        return new ModalFactory(activity, studyId, questions, showThankYouScreen, thankYouText, hidePlotline,
                thankYouImageUrl, thankYouImageWidth);
    }
}
