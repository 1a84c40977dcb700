/*
 * Starts library setup by passing the context, API key and user ID to a PlotlineInitTask run
 * through TaskExecutor; scheduling errors are logged, never thrown.
 */
package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Tasks.PlotlineInitTask;
import so.plotline.insights.Tasks.TaskExecutor;

public class Init {
    public static void init(Context context, String apiKey, String userId) {
        try {
            TaskExecutor.execute(new PlotlineInitTask(context, apiKey, userId));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
