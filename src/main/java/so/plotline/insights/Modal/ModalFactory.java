/*
 * Shows a study's questions one at a time in a bottom sheet, sends each answer as it is given, and
 * ends with an optional thank-you screen or by closing. The constructor builds one vertical
 * container; showQuestion rebuilds its contents for each step and answer picks the next step.
 * Colors come from the shared color theme and are applied only for keys it defines. Any dismissal
 * clears the SDK's study-shown flag.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Models.MockStudyData;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;

/**
 * The survey sheet of a study: its questions one after another, then the thank-you screen.
 * Dismissing it frees the study-shown flag.
 */
public class ModalFactory extends BottomSheetDialog {
    public final String studyId;
    /**
     * Raw list; each element is cast to MockStudyData.Question when used, and it must hold at
     * least one question because the constructor shows index 0.
     */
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
        // In landscape a studyLandscapeWidth above 0 is the sheet's width in dp
        int landscapeWidth = Plotline.getInstance().getStudyLandscapeWidth();
        if (landscapeWidth > 0 && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // With density 3, a width of 360 gives a maximum of 1080 pixels; in portrait or with 0
            // the sheet keeps its default width.
            getBehavior().setMaxWidth(dp(landscapeWidth));
        }
        ColorHelper theme = Plotline.getInstance().colorTheme;
        if (theme.get("backgroundColor") != null) {
            container.setBackgroundColor(theme.get("backgroundColor"));
        }
        setOwnerActivity(activity);
        // Fires on every dismissal, whether by the user or by answer closing the sheet after the
        // last question.
        setOnDismissListener(d -> Plotline.getInstance().setStudyShown(false));
        showQuestion(0);
    }

    // A choice question answers with the tapped option; a text question with its Submit button.
    void showQuestion(int index) {
        MockStudyData.Question question = (MockStudyData.Question) questions.get(index);
        // Clears the previous step's views so only the current question is shown.
        container.removeAllViews();
        addText(question.text, 18);
        if (MockStudyData.TYPE_CHOICE.equals(question.type)) {
            for (String option : question.options) {
                // Each lambda captures its own index and option, so a tap answers exactly the
                // question it was built for.
                addButton(option, () -> answer(index, option));
            }
        } else {
            EditText input = new EditText(getContext());
            container.addView(input);
            addButton("Submit", () -> answer(index, input.getText().toString()));
        }
        if (!hidePlotline) {
            addText("Powered by Plotline", 10);
        }
    }

    void answer(int index, String answer) {
        MockStudyData.Question question = (MockStudyData.Question) questions.get(index);
        // The answer is sent before moving on, so answers already given are sent even if the sheet
        // is closed midway.
        ApiClient.sendStudyResponse(studyId, question.id, question.type, answer);
        // E.g. with three questions, index 2 is the last: 3 < 3 fails and the thank-you or dismiss
        // branch runs.
        if (index + 1 < questions.size()) {
            showQuestion(index + 1);
        } else if (showThankYouScreen) {
            // The thank-you screen adds no button of its own, so it stays until the user dismisses
            // the sheet.
            container.removeAllViews();
            if (thankYouImageUrl != null && !thankYouImageUrl.isEmpty()) {
                ImageView image = new ImageView(getContext());
                image.setAdjustViewBounds(true);
                // A positive width fixes the image width in dp, with the height following its
                // aspect ratio through adjustViewBounds; otherwise the image keeps its own size.
                int width = thankYouImageWidth > 0 ? dp(thankYouImageWidth) : LinearLayout.LayoutParams.WRAP_CONTENT;
                container.addView(image, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Glide loads the image asynchronously, so the text below may appear before it.
                Glide.with(getContext()).load(thankYouImageUrl).into(image);
            }
            addText(thankYouText, 18);
        } else {
            dismiss();
        }
    }

    void addText(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        // setTextSize takes the value in sp, so the text follows the user's font scale.
        view.setTextSize(sp);
        Integer color = Plotline.getInstance().colorTheme.get("textColor");
        if (color != null) {
            view.setTextColor(color);
        }
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        container.addView(view);
    }

    void addButton(String text, Runnable onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> onClick.run());
        ColorHelper theme = Plotline.getInstance().colorTheme;
        if (theme.get("buttonColor") != null) {
            // Tinting recolors the default button background and keeps its shape.
            button.setBackgroundTintList(ColorStateList.valueOf(theme.get("buttonColor")));
        }
        if (theme.get("buttonTextColor") != null) {
            button.setTextColor(theme.get("buttonTextColor"));
        }
        container.addView(button);
    }

    int dp(int value) {
        // The cast truncates: 16 dp at density 1.5 gives 24, and 5 dp gives 7 rather than 7.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Only forwards its arguments to the constructor; the sheet appears once the caller calls
     * show.
     */
    public static ModalFactory create(Activity activity, String studyId, List questions, boolean showThankYouScreen,
                                      String thankYouText, boolean hidePlotline, String thankYouImageUrl, int thankYouImageWidth) {
        return new ModalFactory(activity, studyId, questions, showThankYouScreen, thankYouText, hidePlotline,
                thankYouImageUrl, thankYouImageWidth);
    }
}
