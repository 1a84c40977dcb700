package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.PendingEventStore;
import so.plotline.insights.Database.StoredEvent;
import so.plotline.insights.Database.StoredEventDao;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;

/**
 * Queues metric events in the stored_events table, so they outlive the process, and uploads them in
 * one call once batchSize events are queued or every waitSeconds, whichever comes first. The
 * database work runs on the timer's thread (Room refuses the main thread). The static methods act
 * on the uploader held by Plotline.
 */
public class EventsBatchUploader {

    public final int batchSize;
    // Set while a batch is uploading, so another flush does not send its rows again
    public volatile boolean uploading = false;
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public EventsBatchUploader(int batchSize, int waitSeconds) {
        this.batchSize = batchSize;
        // At least one second, because scheduleWithFixedDelay rejects a delay of zero or less.
        int wait = Math.max(waitSeconds, 1);
        timer.scheduleWithFixedDelay(this::upload, wait, wait, TimeUnit.SECONDS);
    }

    public static void enqueue(MetricEvent event) {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        // Without an uploader (metricEventsType NONE, or stopped) the event is dropped.
        if (uploader == null) return;
        // Built on the caller's thread, so the timestamp is the time of the enqueue, not of the
        // insert.
        StoredEvent stored = new StoredEvent();
        stored.eventName = event.eventName;
        if (event.properties != null) {
            stored.eventProperties = event.properties.toString();
        }
        stored.timestamp = System.currentTimeMillis();
        // Runs on the timer's single thread, so inserts never run alongside a timed or flushed
        // upload.
        uploader.timer.execute(() -> {
            try {
                StoredEventDao dao = Plotline.getInstance().getDb().getStoredEventDao();
                dao.insert(stored);
                // A full batch is uploaded at once instead of waiting for the timer.
                if (dao.findBatch(uploader.batchSize).size() >= uploader.batchSize) {
                    uploader.upload();
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    public void flush() {
        try {
            // After stop, the shut-down timer rejects this call and the exception is logged.
            timer.execute(this::upload);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** Sends the oldest batch; its rows are deleted once the backend accepts it. */
    public void upload() {
        try {
            // uploading is cleared only in the callback, so at most one batch is in flight. A
            // flush in the meantime does nothing, and the rows wait for the next tick.
            if (uploading) return;
            final StoredEventDao dao = Plotline.getInstance().getDb().getStoredEventDao();
            final List<StoredEvent> batch = dao.findBatch(batchSize);
            if (batch.isEmpty()) return;
            JSONArray events = new JSONArray();
            final List<Integer> ids = new ArrayList<>();
            for (StoredEvent e : batch) {
                JSONObject json = new JSONObject().put("eventName", e.eventName);
                if (e.eventProperties != null) {
                    json.put("properties", new JSONObject(e.eventProperties));
                }
                events.put(json);
                ids.add(e.eventId);
            }
            // Set only once the batch is built, so an exception before sending leaves it clear.
            uploading = true;
            ApiClient.sendEvents(events, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Deletes only the IDs that were sent, so events inserted during the call
                        // stay queued.
                        dao.deleteByIds(ids);
                        JSONArray updatedWidgets = response.getJSONObject("data").optJSONArray("updatedWidgets");
                        if (updatedWidgets != null && updatedWidgets.length() > 0) {
                            // The widgets the backend reports as changed are written in the
                            // background.
                            TaskExecutor.execute(new PendingEventStore(updatedWidgets, true, true));
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    // Cleared whatever the response held.
                    uploading = false;
                }

                @Override
                public void onFailure() {
                    // The rows stay for the next flush
                    uploading = false;
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Stops the timer; queued events stay in stored_events for the uploader the next init creates.
     */
    public static void stop() {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        if (uploader == null) return;
        // shutdownNow also drops any inserts still queued on the timer.
        uploader.timer.shutdownNow();
        Plotline.getInstance().setEventsBatchUploader(null);
    }
}
