package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * A node's click action, passed to ActionListener.onAction as (action = type, effect = value,
 * redirect = extra, platform, shouldDismiss = proceed, hasSubmit = dismiss).
 */
public class ActionData {
    public String type = "";
    public String value = "";
    public String extra = null;
    public String platform = "ANDROID";
    public Boolean proceed = null;
    public Boolean dismiss = null;

    public ActionData() {
    }

    /**
     * Keys that are absent keep the field defaults. proceed and dismiss stay null when absent, so
     * absent can be told apart from false.
     */
    public ActionData(JSONObject json) {
        type = json.optString("type", type);
        value = json.optString("value", value);
        // A JSON null leaves extra as Java null rather than the text "null".
        if (json.has("extra") && !json.isNull("extra")) {
            // An object target (e.g. a CALLBACK's arguments) is passed on as its JSON string.
            extra = json.opt("extra").toString();
        }
        platform = json.optString("platform", platform);
        if (json.has("proceed")) {
            proceed = json.optBoolean("proceed");
        }
        if (json.has("dismiss")) {
            dismiss = json.optBoolean("dismiss");
        }
    }
}
