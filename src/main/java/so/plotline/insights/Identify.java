package so.plotline.insights;

import org.json.JSONObject;

import so.plotline.insights.Database.AttributesUploadTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.TaskExecutor;

public class Identify {
    /**
     * Upload runs asynchronously on TaskExecutor. Failures to schedule are logged and never reach
     * the caller.
     */
    public static void setAttributes(JSONObject attributes) {
        try {
            TaskExecutor.execute(new AttributesUploadTask(attributes));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
