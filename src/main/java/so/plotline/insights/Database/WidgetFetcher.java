/*
 * doInBackground opens the database, reads the element's row, parses its JSON array into model
 * widgets and drops those whose step is in failedStepIds; onPostExecute then passes the list to
 * the callback. failedStepIds is static and shared by all fetchers, and onStepFailed adds to it.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Reads an element's widgets from widget_data and hands them to the callback on the main thread;
 * the list is empty when none are stored, never null.
 */
public class WidgetFetcher extends AsyncTask<Void, Void, List<so.plotline.insights.Models.WidgetData>> {

    public interface WidgetsCallback {
        void onWidgetsFetched(List<so.plotline.insights.Models.WidgetData> widgets);
    }

    // Steps whose resources failed to load; their widgets are left out for the rest of the process.
    public static final Set<String> failedStepIds = ConcurrentHashMap.newKeySet();

    public final Context context;
    public final String elementId;
    public final WidgetsCallback callback;

    public WidgetFetcher(Context context, String elementId, WidgetsCallback callback) {
        this.context = context;
        this.elementId = elementId;
        this.callback = callback;
    }

    /**
     * A null id is skipped because the set, backed by a ConcurrentHashMap, rejects null keys.
     */
    public static void onStepFailed(String stepId) {
        if (stepId != null) {
            failedStepIds.add(stepId);
        }
    }

    @Override
    public List<so.plotline.insights.Models.WidgetData> doInBackground(Void... voids) {
        List<so.plotline.insights.Models.WidgetData> result = new ArrayList<>();
        try {
            // Opens the database if needed before getDb is used.
            Plotline.getInstance().initializeDb(context);
            WidgetData row = Plotline.getInstance().getDb().getWidgetDataDao().getWidgetData(elementId);
            // A missing row or empty column yields the empty list.
            if (row == null || row.widgetData == null) return result;
            // If parsing fails partway, the catch keeps the widgets already added, so the callback
            // receives a partial list.
            JSONArray widgets = new JSONArray(row.widgetData);
            for (int i = 0; i < widgets.length(); i++) {
                so.plotline.insights.Models.WidgetData widget = new so.plotline.insights.Models.WidgetData(widgets.getJSONObject(i));
                // A widget with no step is always kept.
                if (widget.step != null && failedStepIds.contains(widget.step.id)) continue;
                result.add(widget);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(List<so.plotline.insights.Models.WidgetData> widgets) {
        // With no callback the fetched list is discarded.
        if (callback != null) {
            callback.onWidgetsFetched(widgets);
        }
    }
}
