/*
 * Builds lists of survey questions in one of two ways: one Question per object of a study's JSON
 * array, or a fixed two-question mock survey. Each question carries an id, a type string
 * (SINGLE_CHOICE or TEXT), its text and its options.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Survey questions: parsed from a study, or the fixed mock survey. */
public class MockStudyData {
    public static final String TYPE_CHOICE = "SINGLE_CHOICE";
    public static final String TYPE_TEXT = "TEXT";

    public static class Question {
        public String id = "";
        public String type = TYPE_TEXT;
        public String text = "";
        public List<String> options = new ArrayList<>();

        public Question(String id, String type, String text, List<String> options) {
            this.id = id;
            this.type = type;
            this.text = text;
            this.options = options;
        }

        public Question(JSONObject json) {
            id = json.optString("id", "");
            type = json.optString("type", TYPE_TEXT);
            text = json.optString("text", "");
            // The options come from FlowStep.strings applied to the "options" array, which may be
            // absent from the JSON.
            options = FlowStep.strings(json.optJSONArray("options"));
        }
    }

    /**
     * Unlike the other parsers in this package, this one uses getJSONObject. An element that is
     * not an object therefore throws JSONException and fails the whole list instead of being
     * skipped.
     */
    public static List<Question> parseQuestions(JSONArray questions) throws JSONException {
        List<Question> list = new ArrayList<>();
        for (int i = 0; i < questions.length(); i++) {
            list.add(new Question(questions.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Builds a new list on each call. The rating question's four options come from Arrays.asList,
     * which is fixed-size, so adding to them throws. The TEXT question gets an empty, growable
     * list.
     */
    public static List<Question> getMockSteps() {
        List<Question> list = new ArrayList<>();
        list.add(new Question("mock_q1", TYPE_CHOICE, "How would you rate your experience?",
                Arrays.asList("Great", "Good", "Okay", "Poor")));
        list.add(new Question("mock_q2", TYPE_TEXT, "What could we do better?", new ArrayList<>()));
        return list;
    }
}
