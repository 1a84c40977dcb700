package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.PendingEventStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.MetricEvent;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;

/**
 * Queues metric events and uploads them in one call once batchSize events are queued or every
 * waitSeconds, whichever comes first. The static methods act on the uploader held by Plotline.
 */
public class EventsBatchUploader {

    public final int batchSize;
    public final List<MetricEvent> queue = new ArrayList<>();
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public EventsBatchUploader(int batchSize, int waitSeconds) {
        this.batchSize = batchSize;
        int wait = Math.max(waitSeconds, 1);
        timer.scheduleWithFixedDelay(this::flush, wait, wait, TimeUnit.SECONDS);
    }

    public static void enqueue(MetricEvent event) {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        // Without an uploader (metricEventsType NONE, or stopped) the event is dropped.
        if (uploader == null) return;
        boolean full;
        synchronized (uploader.queue) {
            uploader.queue.add(event);
            full = uploader.queue.size() >= uploader.batchSize;
        }
        if (full) uploader.flush();
    }

    public void flush() {
        try {
            final List<MetricEvent> batch;
            synchronized (queue) {
                if (queue.isEmpty()) return;
                batch = new ArrayList<>(queue);
                queue.clear();
            }
            JSONArray events = new JSONArray();
            for (MetricEvent e : batch) {
                JSONObject json = new JSONObject().put("eventName", e.eventName);
                if (e.properties != null) json.put("properties", e.properties);
                events.put(json);
            }
            ApiClient.sendEvents(events, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONArray updatedWidgets = response.getJSONObject("data").optJSONArray("updatedWidgets");
                        if (updatedWidgets != null && updatedWidgets.length() > 0) {
                            TaskExecutor.execute(new PendingEventStore(updatedWidgets, true, true));
                        }
                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onFailure() {
                    // Put the batch back so the next flush retries it
                    synchronized (queue) {
                        queue.addAll(0, batch);
                    }
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Stops the timer and drops queued events; the next init creates a new uploader.
     */
    public static void stop() {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        if (uploader == null) return;
        uploader.timer.shutdownNow();
        Plotline.getInstance().setEventsBatchUploader(null);
    }
}
