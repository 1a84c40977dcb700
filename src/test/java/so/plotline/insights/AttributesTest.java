/*
 * Robolectric tests of how identified attributes move through the SDK. They cover realtime keys
 * that are uploaded as $identify at once, stored, registered and reported to an AttributeMonitor.
 * They also cover attributes and a locale set before init, which are merged and wait for the event
 * batch, and a saved locale that survives a restart. Each test resets the SDK, initialises it
 * against a BackendStandIn with a JSON config, and then polls the backend's uploads and the
 * attribute table until the expected state appears.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import backend.BackendStandIn;
import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Tasks.EventsBatchUploader;

@RunWith(RobolectricTestRunner.class)
public class AttributesTest {
    /**
     * Set by each test's init, and stopped in tearDown when present.
     */
    BackendStandIn backend;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        // Stops the uploader's timer so that it does not run on into the next test.
        EventsBatchUploader.stop();
        if (backend != null) backend.stop();
    }

    /** Properties of every uploaded $identify, oldest first. */
    List<JSONObject> identifies() {
        List<JSONObject> found = new ArrayList<>();
        // Each events upload carries an events array, and the properties of each $identify entry
        // are collected in upload order.
        for (JSONObject upload : backend.received(BackendStandIn.EVENTS)) {
            JSONArray events = upload.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.optJSONObject(i).optString("eventName").equals("$identify")) found.add(events.optJSONObject(i).optJSONObject("properties"));
            }
        }
        return found;
    }

    /** The stored value, read off the main thread as Room requires. */
    String stored(String name) {
        Attribute attribute = CompletableFuture.supplyAsync(() -> Plotline.getInstance().getDb().getAttributeDao().getAttribute(name)).join();
        // Null when no row exists for the name.
        return attribute == null ? null : attribute.value;
    }

    @Test
    public void realtimeIdentifyIsSentAtOnceStoredRegisteredAndMonitored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // plan is both a stored attribute and realtime. A batch of 100 and a wait of 3600 s (one
        // hour) keep ordinary batches from uploading during the test.
        backend = TestSupport.init(context, new JSONObject("{attributes:['plan'], realtimeAttributes:['plan'],"
                + "metricEventsType:'ALL', maxEventsBatch: 100, maxEventsWaitTime: 3600}"), "user-1");
        List<Map<String, String>> heard = new ArrayList<>();
        // Watches plan only, and heard collects each reported change as a map.
        AttributeMonitor.start(new AttributeMonitor(List.of("plan"), heard::add));

        Plotline.identify(new JSONObject().put("plan", "gold").put("city", "Pune"));

        // no flush: the realtime key sends it at once
        TestSupport.waitFor(() -> identifies().size() == 1, 10000);
        // Both keys go up in one event, in insertion order, even though only plan is realtime.
        assertEquals("{\"plan\":\"gold\",\"city\":\"Pune\"}", identifies().get(0).toString());
        TestSupport.waitFor(() -> "gold".equals(stored("plan")) && "Pune".equals(stored("city")), 10000);
        TestSupport.waitFor(() -> backend.registeredAttributes.contains("city"), 10000);
        // Only city, the key absent from the config's attributes, is registered with the backend.
        assertFalse(backend.registeredAttributes.contains("plan"));
        // Exactly one report, and it holds only the monitored key.
        assertEquals(List.of(Map.of("plan", "gold")), heard);

        // an existing attribute is updated
        Plotline.identify(new JSONObject().put("plan", "silver"));
        TestSupport.waitFor(() -> "silver".equals(stored("plan")), 10000);
    }

    @Test
    public void attributesBeforeInitAreMergedAndOthersWaitForTheBatch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both calls come before init, with no backend yet.
        Plotline.identify(new JSONObject().put("city", "Pune"));
        Plotline.setLocale(context, "fr");
        backend = TestSupport.init(context, new JSONObject("{metricEventsType:'ALL', maxEventsBatch: 100, maxEventsWaitTime: 3600}"), "user-1");

        TestSupport.waitFor(() -> "fr".equals(stored("locale")) && "Pune".equals(stored("city")), 10000);
        assertNull(stored("plan"));
        // With no realtime key, nothing is uploaded before a flush.
        assertEquals(List.of(), identifies());
        // both identifies reach the batch in the background, maybe after a first flush: flush until both are sent
        TestSupport.waitFor(() -> {
            // Each poll flushes again, since an identify may join the queue after an earlier
            // flush.
            Plotline.getInstance().getEventsBatchUploader().flush();
            return identifies().size() == 2;
        }, 10000);
        // init's empty identify filled with the defaults; the early ones merged into one
        JSONObject defaults = identifies().get(0).has("os") ? identifies().get(0) : identifies().get(1);
        JSONObject early = identifies().get(0).has("os") ? identifies().get(1) : identifies().get(0);
        assertEquals("android", defaults.getString("os"));
        assertEquals("user-1", defaults.getString("userId"));
        // city from identify and locale from setLocale arrive together in one event.
        assertEquals("{\"city\":\"Pune\",\"locale\":\"fr\"}", early.toString());
    }

    @Test
    public void savedLocaleIsBackAfterARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Plotline.setLocale(context, "de-AT");
        // The test waits until the value shows up in prefs before resetting.
        TestSupport.waitFor(() -> "de-AT".equals(PrefsStore.getString(context, "locale", "")), 10000);
        // a restart: the SDK's memory goes, its saved settings stay
        TestSupport.reset();
        backend = TestSupport.init(context, new JSONObject(), "user-1");

        // Init restores it from prefs even though the config is empty.
        assertEquals("de-AT", Plotline.getInstance().getsLocale());
        // init's default attributes carry it
        TestSupport.waitFor(() -> stored("locale") != null, 10000);
        assertEquals("de-AT", stored("locale"));
    }
}
