package so.plotline.insights;

import org.json.JSONObject;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import so.plotline.insights.Database.AttributesUploadTask;
import so.plotline.insights.Helpers.DebugHelper;

public class Identify {
    public static final Executor serial = Executors.newSingleThreadExecutor();

    /**
     * Upload runs asynchronously, one at a time in call order (unlike TaskExecutor's pool), since
     * each task reads an attribute before inserting or updating it. Failures to schedule are logged and never reach
     * the caller.
     */
    public static void setAttributes(JSONObject attributes) {
        try {
            new AttributesUploadTask(attributes).executeOnExecutor(serial);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
