/*
 * Tests that a study triggered by an event appears as a ModalFactory sheet only after its delay,
 * walks through its questions, posts one response per answer and shows its thank-you text.
 * TestSupport.init starts the backend with the study config and waits for Plotline's init
 * callback. texts and find walk the sheet's view tree so the test can read questions and reach the
 * option button, text field and Submit.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendStandIn;
import so.plotline.insights.Modal.ModalFactory;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    /**
     * Each body posted here carries a single answer, so two questions give two bodies.
     */
    static final String RESPONSES = "/v1/studies/response";
    BackendStandIn backend;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    @Test
    public void studyAnswerShowsQuestionsSendsAnswersAndThanks() throws Exception {
        TestSupport.HostActivity activity = TestSupport.startActivity();
        // The check after the sheet appears reads delay 1 as at least 1000 ms.
        backend = TestSupport.init(activity, new JSONObject("{\"events\":[\"checkout\"],\"studies\":[{\"id\":\"s1\","
                + "\"triggerEvents\":[\"checkout\"],\"delay\":1,\"showThankYouScreen\":true,\"thankYouScreenText\":\"Thank you!\","
                + "\"questions\":[{\"id\":\"q1\",\"type\":\"SINGLE_CHOICE\",\"text\":\"Rate us\",\"options\":[\"Good\",\"Bad\"]},"
                + "{\"id\":\"q2\",\"type\":\"TEXT\",\"text\":\"Why?\"}]}]}"), "u1");

        // Wall-clock start, matching waitFor, which sleeps in real time.
        long start = System.currentTimeMillis();
        Plotline.track("checkout");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ModalFactory, 15000);
        assertTrue("shown before the study's delay", System.currentTimeMillis() - start >= 1000);
        ModalFactory sheet = (ModalFactory) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The flag stays true while the sheet is up and must be false again after dismiss.
        assertTrue(Plotline.getInstance().getStudyShown());
        assertTrue(texts(sheet.container).contains("Rate us"));

        // Choosing an option brings the TEXT question into the same container.
        find(sheet.container, Button.class, "Bad").performClick();
        assertTrue(texts(sheet.container).contains("Why?"));
        ((EditText) find(sheet.container, EditText.class, null)).setText("Too slow");
        find(sheet.container, Button.class, "Submit").performClick();

        TestSupport.waitFor(() -> backend.received(RESPONSES).size() == 2, 10000);
        List<JSONObject> answers = backend.received(RESPONSES);
        assertEquals("s1", answers.get(0).getString("studyId"));
        assertEquals("q1", answers.get(0).getString("questionId"));
        assertEquals("Bad", answers.get(0).getString("answer"));
        assertEquals("q2", answers.get(1).getString("questionId"));
        assertEquals("Too slow", answers.get(1).getString("answer"));
        assertTrue(texts(sheet.container).contains("Thank you!"));

        sheet.dismiss();
        // Lets the dismiss callbacks run on the main looper before the flag is read.
        TestSupport.settle(100);
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Button and EditText extend TextView, so their text is collected too, each entry ending
        // in a newline.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static View find(View view, Class<?> type, String text) {
        // Pre-order search returning the first match; with text null any view of the type matches,
        // and with text set the cast means only TextView types may be passed.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
