package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Stores a tracked event and the composite events it matched: each name's count, first and last
 * use, its latest timestamps and properties go to events.
 */
public class EventTask extends AsyncTask<Void, Void, Void> {
    public final String event;
    public final Set<String> compositeEvents;
    public final JSONObject properties;
    // Tasks run in parallel; events are stored one at a time in the order they were tracked.
    public static final ConcurrentLinkedQueue<EventTask> tracked = new ConcurrentLinkedQueue<>();

    public EventTask(String event, Set<String> compositeEvents, JSONObject properties) {
        this.event = event;
        this.compositeEvents = compositeEvents;
        this.properties = properties;
        // Queued in the constructor, so the storing order is the order the tasks were created,
        // whatever order they execute in.
        tracked.add(this);
    }

    @Override
    public Void doInBackground(Void... voids) {
        // One task at a time drains the whole queue. A later task may find it empty because an
        // earlier one already stored its event.
        synchronized (tracked) {
            EventTask task = tracked.poll();
            while (task != null) {
                task.store();
                task = tracked.poll();
            }
        }
        return null;
    }

    public void store() {
        Plotline plotline = Plotline.getInstance();
        // Without a database the polled task is dropped, not put back.
        if (plotline.getDb() == null) return;
        try {
            EventDao eventDao = plotline.getDb().getEventDao();
            long now = System.currentTimeMillis();
            int limit = plotline.getEventTimestampsLimit();
            // The raw event is stored only if compositeEvents contains it; otherwise its
            // properties are never written.
            for (String name : compositeEvents) {
                // Properties belong to the raw event only.
                String props = (name.equals(event) && properties != null) ? properties.toString() : null;
                Event row = eventDao.getEvent(name);
                if (row == null) {
                    row = new Event();
                    row.eventName = name;
                    row.count = 0;
                    row.firstUsed = now;
                }
                // Null counts as 0, so a row stored with a NULL count restarts at 1.
                row.count = (row.count == null ? 0 : row.count) + 1;
                row.lastUsed = now;
                // Keep only the latest `limit` timestamps, oldest first.
                JSONArray old = row.timestamps == null ? new JSONArray() : new JSONArray(row.timestamps);
                old.put(now);
                JSONArray timestamps = new JSONArray();
                // For example, with limit 3, [t1,t2,t3] plus now becomes [t2,t3,now]. A limit of 0
                // or less keeps nothing.
                for (int i = Math.max(0, old.length() - limit); i < old.length(); i++) {
                    timestamps.put(old.get(i));
                }
                row.timestamps = timestamps.toString();
                if (props != null) {
                    row.properties = props;
                }
                eventDao.insert(row);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
