/*
 * Robolectric tests of the event pipeline behind Plotline.track, checked against the request
 * bodies the backend records. Each test initializes the SDK with a JSON config and tracks events,
 * then polls with TestSupport.waitFor, because registration, uploads and database writes finish on
 * other threads. The helpers read the events table and the stored_events queue through the DAOs on
 * a background thread, and pick the properties of uploaded events out of every batch body by name.
 * tearDown stops the static batch uploader before it stops the backend.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import backend.BackendStandIn;
import so.plotline.insights.Database.Event;
import so.plotline.insights.Database.StoredEvent;
import so.plotline.insights.Tasks.EventsBatchUploader;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Assigned by each test's init, so it is still null in tearDown if a test failed before that
     * point.
     */
    BackendStandIn backend;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        // The uploader is stopped through a static call, so it is shut down even when a test never
        // reached its own stop.
        EventsBatchUploader.stop();
        if (backend != null) backend.stop();
    }

    /** Properties of every uploaded event with this name. */
    List<JSONObject> uploaded(String name) {
        List<JSONObject> found = new ArrayList<>();
        // Walks the bodies in the order they were received and then each body's events array, so
        // get(0) is the earliest matching upload; each body is expected to carry an events array.
        for (JSONObject upload : backend.received(BackendStandIn.EVENTS)) {
            JSONArray events = upload.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.optJSONObject(i).optString("eventName").equals(name)) found.add(events.optJSONObject(i).optJSONObject("properties"));
            }
        }
        return found;
    }

    /** The events row, read off the main thread as Room requires. */
    Event stored(String name) throws Exception {
        // supplyAsync runs the DAO call on the common pool; get() blocks and wraps a failure in a
        // checked exception, hence the throws clause. The result is null when no row has that
        // name.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> Plotline.getInstance().getDb().getEventDao().getEvent(name)).get();
    }

    /** Names in stored_events, the batch queue, oldest first (read off the main thread). */
    List<String> queued() {
        // join rethrows failures unchecked, so queued() can be called inside waitFor conditions
        // without a try block.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            List<String> names = new ArrayList<>();
            for (StoredEvent e : Plotline.getInstance().getDb().getStoredEventDao().findBatch(-1)) names.add(e.eventName);
            return names;
        }).join();
    }

    @Test
    public void trackRegistersMatchesCompositeUploadsMetricsStoresAndBatches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only 'known' is listed as an event, so 'checkout' is new and gets registered. The
        // composite rule fires on amount > 100: the 150 track matches and the 50 track does not. A
        // batch size of 100 and a wait of 3600 keep the queued events from uploading before the
        // explicit flush.
        JSONObject config = new JSONObject("{events:['known'], metricEvents:['checkout'], metricEventsType:'ALL',"
                + "maxEventsBatch: 100, maxEventsWaitTime: 3600, compositeCodeEvents:[{codeEventName:'checkout',"
                + "compositeEventName:'Big checkout', conditions:[{key:'amount', operator:'GREATER_THAN', value:100}]}]}");
        backend = TestSupport.init(context, config, "user-1");

        Plotline.track("checkout", new JSONObject().put("amount", 150).put("item", "book"));
        Plotline.track("checkout", new JSONObject().put("amount", 50));
        Plotline.track("known");

        // the unknown name is registered with its keys only, the known one is not
        TestSupport.waitFor(() -> backend.registeredEvents.contains("checkout"), 10000);
        JSONObject registration = null;
        // The null check keeps the first registration body for checkout and ignores any later one.
        for (JSONObject r : backend.received(BackendStandIn.REGISTER_EVENT)) if (registration == null && r.getString("eventName").equals("checkout")) registration = r;
        // Only the property keys are sent, in the order they were put; the value "book" must not
        // appear.
        assertEquals("[\"amount\",\"item\"]", registration.getJSONArray("keys").toString());
        assertFalse(registration.toString().contains("book"));
        // the metric event arrives at once with its properties
        TestSupport.waitFor(() -> uploaded("checkout").size() == 2, 10000);
        assertEquals(150, uploaded("checkout").get(0).getInt("amount"));
        // the events table counts both tracks; the composite matched only the first
        TestSupport.waitFor(() -> {
            try {
                // stored throws a checked exception, which the condition lambda cannot pass on, so
                // it is wrapped.
                return stored("checkout") != null && stored("checkout").count == 2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10000);
        // The row keeps the properties of the latest track (amount 50), while timestamps gains one
        // entry per track.
        assertEquals("{\"amount\":50}", stored("checkout").properties);
        assertEquals(2, new JSONArray(stored("checkout").timestamps).length());
        assertEquals(1, (int) stored("Big checkout").count);
        assertFalse(backend.registeredEvents.contains("known"));

        // composite and other events wait in stored_events until flush, and leave it once uploaded
        TestSupport.waitFor(() -> queued().containsAll(List.of("Big checkout", "known")), 10000);
        assertTrue(uploaded("Big checkout").isEmpty());
        // flush uploads the queue without waiting for the batch to fill or the wait time to pass.
        Plotline.getInstance().getEventsBatchUploader().flush();
        TestSupport.waitFor(() -> uploaded("Big checkout").size() == 1 && uploaded("known").size() == 1, 10000);
        // Rows leave the queue only after their upload has succeeded.
        TestSupport.waitFor(() -> queued().isEmpty(), 10000);
    }

    @Test
    public void selectedEventsBatchThroughStoredEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With SELECTED, only names listed in storedEvents are queued, so "other" never enters
        // stored_events.
        backend = TestSupport.init(context, new JSONObject("{metricEventsType:'SELECTED', storedEvents:['kept'], maxEventsBatch: 100, maxEventsWaitTime: 3600}"), "user-1");
        Plotline.track("kept", new JSONObject().put("n", 1));
        Plotline.track("other");
        TestSupport.waitFor(() -> queued().equals(List.of("kept")), 10000);
        Plotline.getInstance().getEventsBatchUploader().flush();
        TestSupport.waitFor(() -> queued().isEmpty(), 10000);
        // The backend received exactly one event name, "kept"; "other" was not uploaded at all.
        assertEquals(List.of("kept"), backend.eventNames());
        assertEquals(1, uploaded("kept").get(0).getInt("n"));
    }

    @Test
    public void queuedEventIsUploadedAfterFailedUploadAndRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject config = new JSONObject("{metricEventsType:'ALL', maxEventsBatch: 100, maxEventsWaitTime: 3600}");
        backend = TestSupport.init(context, config, "user-1");
        // The backend is stopped right after init, so the tracked event is queued while uploads
        // cannot reach it.
        backend.stop();
        Plotline.track("offline");
        TestSupport.waitFor(() -> queued().contains("offline"), 10000);
        // the backend is unreachable: the upload fails and the row stays
        Plotline.getInstance().getEventsBatchUploader().flush();
        // Leaves time for the failed flush to finish before checking that the row is still queued.
        TestSupport.settle(1000);
        assertTrue(queued().contains("offline"));

        // the app restarts with the backend back
        EventsBatchUploader.stop();
        // The uploader is stopped and the SDK reset before a new init with the same config and
        // user; the queued row lives in the database and outlasts the reset.
        TestSupport.reset();
        backend = TestSupport.init(context, config, "user-1");
        Plotline.getInstance().getEventsBatchUploader().flush();
        // (this init's own $identify may be queued after the flush)
        TestSupport.waitFor(() -> uploaded("offline").size() == 1 && !queued().contains("offline"), 10000);
    }

    @Test
    public void batchUploadsWhenFull() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // maxEventsBatch is 3: the two events queued by init plus "third" reach the limit, so they
        // upload without a flush.
        backend = TestSupport.init(context, new JSONObject("{metricEventsType:'ALL', maxEventsBatch: 3, maxEventsWaitTime: 3600}"), "user-1");
        // init's $identify and app open are queued; one more fills the batch
        Plotline.track("third");
        TestSupport.waitFor(() -> uploaded("third").size() == 1, 10000);
        // Compared as a set because the order of names in the batch is not asserted.
        assertEquals(Set.of("$identify", "Default: App Open", "third"), new HashSet<>(backend.eventNames()));
    }
}
