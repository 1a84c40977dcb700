/*
 * Once element positions are known, starts a ScreenshotTask with the captured bitmap and the
 * positions array, and shows the floating button dialog when that task runs its completion
 * callback.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Tasks.ScreenshotTask;

public class ScreenshotPositionsListener implements PlotlineScreenshotPositionsCompleteListener {
    public final Activity activity;
    public final FloatingButtonDialog floatingButtonDialog;
    public final Bitmap bitmap;

    public ScreenshotPositionsListener(Activity activity, FloatingButtonDialog floatingButtonDialog, Bitmap bitmap) {
        this.activity = activity;
        this.floatingButtonDialog = floatingButtonDialog;
        this.bitmap = bitmap;
    }

    @Override
    public void onPositionsReady(JSONArray elements) {
        new ScreenshotTask(activity, () -> {
            // Runs as the task's completion callback and shows the dialog passed at construction.
            floatingButtonDialog.show();
        }, bitmap, elements).execute();
    }
}
