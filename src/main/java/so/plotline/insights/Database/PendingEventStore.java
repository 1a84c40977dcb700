/*
 * Groups a JSON array of widgets by elementId into one WidgetData row each, writes them in one
 * transaction, then posts to the main thread to notify the widget render callbacks and the data
 * listener. The constructors default to reloading widgets and to a full write.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * Writes the backend's widgets into widget_data, one row per element id holding that element's
 * widgets as a JSON array. A full write replaces every row (an empty array clears them); a partial
 * write replaces only the rows of the elements it names.
 */
public class PendingEventStore extends AsyncTask<Void, Void, Void> {

    /**
     * Told on the main thread after each successful write.
     */
    public interface WidgetsDataListener {
        void onWidgetsDataUpdated();
    }

    public final JSONArray widgets;
    public final boolean shouldReloadWidgets;
    /**
     * True keeps the rows of elements not in this batch; false deletes every row first.
     */
    public final boolean isPartial;

    public PendingEventStore(JSONArray widgets) {
        this(widgets, true, false);
    }

    public PendingEventStore(JSONArray widgets, boolean shouldReloadWidgets) {
        this(widgets, shouldReloadWidgets, false);
    }

    public PendingEventStore(JSONArray widgets, boolean shouldReloadWidgets, boolean isPartial) {
        this.widgets = widgets;
        this.shouldReloadWidgets = shouldReloadWidgets;
        this.isPartial = isPartial;
    }

    @Override
    public Void doInBackground(Void... voids) {
        UserDatabase db = Plotline.getInstance().getDb();
        // With no open database nothing is written and no listener is told.
        if (db == null) return null;
        try {
            // Group the widgets by element id, keeping their order.
            Map<String, JSONArray> byElement = new LinkedHashMap<>();
            for (int i = 0; i < widgets.length(); i++) {
                JSONObject widget = widgets.getJSONObject(i);
                // getString throws for a widget without elementId, abandoning the whole batch:
                // nothing is written and no listener is told.
                String elementId = widget.getString("elementId");
                // For widgets with element ids A, B, A in that order this gives rows A holding the
                // first and third widget and B holding the second.
                if (!byElement.containsKey(elementId)) {
                    byElement.put(elementId, new JSONArray());
                }
                byElement.get(elementId).put(widget);
            }
            List<WidgetData> rows = new ArrayList<>();
            // Every row of one batch gets the same lastUpdated time.
            long now = System.currentTimeMillis();
            for (Map.Entry<String, JSONArray> entry : byElement.entrySet()) {
                WidgetData row = new WidgetData();
                row.clientElementId = entry.getKey();
                row.widgetData = entry.getValue().toString();
                row.lastUpdated = now;
                rows.add(row);
            }
            WidgetDataDao dao = db.getWidgetDataDao();
            db.runInTransaction(() -> {
                if (!isPartial) {
                    dao.deleteAll();
                }
                // The DAO's REPLACE overwrites the row of an element named again; for a full write
                // with an empty array no rows are inserted after the delete, so the table ends
                // empty.
                dao.insert(rows.toArray(new WidgetData[0]));
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
            // A failed write returns before posting, so listeners are only told of stored data.
            return null;
        }
        // Widgets re-check their data on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (shouldReloadWidgets) {
                    // Iterates a copy, so callbacks registered or removed by a listener do not
                    // change this pass.
                    for (PlotlineWidget.RenderListener listener : new ArrayList<>(Plotline.getInstance().getWidgetsReadyCallbacks())) {
                        listener.onLayoutReady();
                    }
                }
                WidgetsDataListener dataListener = Plotline.getInstance().getWidgetsDataListener();
                if (dataListener != null) {
                    dataListener.onWidgetsDataUpdated();
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
        return null;
    }
}
