/*
 * Tests Plotline initialization: config values applied, app-open and app-updated events sent,
 * calls made before init replayed, and a cached init response reused within its ttl. The installed
 * version code is set to 5 while the stored one is "4", and a track, an identify and an init
 * callback are registered before init runs. A second init shortly after must not reach the backend
 * or call the callback again.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendStandIn;
import so.plotline.insights.Database.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    BackendStandIn backend;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    @Test
    public void initAppliesConfigSendsOpenAndReplaysAndUsesCacheWithinTtl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // an update from version code 4 to 5
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 5;
        PrefsStore.putString(context, "appVersionCode", "4");
        AtomicInteger calls = new AtomicInteger();
        // The callback, the track and the identify all happen before init, so they must wait and
        // run once init completes.
        Plotline.getInstance().registerInitCallback(calls::incrementAndGet);
        Plotline.track("early", new JSONObject().put("k", "v"));
        Plotline.identify(new JSONObject().put("plan", "pro"));

        // sessionLimit and ttl come from this config; all four expected event names appear in
        // metricEvents.
        JSONObject config = new JSONObject("{events:['early'], sessionLimit: 3, ttl: 600000, realtimeAttributes:['userId','plan'],"
                + "metricEvents:['Default: App Open','Default: App Updated','early']}");
        backend = TestSupport.init(context, config, "user-1");

        assertTrue(Plotline.getInstance().getInitialized());
        assertEquals(3, Plotline.getInstance().sessionLimit);
        assertTrue(Plotline.getInstance().getEvents().contains("early"));
        // Waits until the replayed "early" track and "$identify" arrive together with the app-open
        // and app-updated events.
        TestSupport.waitFor(() -> backend.eventNames().containsAll(List.of("$identify", "Default: App Open", "early", "Default: App Updated")), 10000);
        // The plan attribute set by the early identify must show up in some events upload.
        TestSupport.waitFor(() -> backend.received(BackendStandIn.EVENTS).toString().contains("\"plan\":\"pro\""), 10000);
        assertEquals(1, calls.get());

        // a second init within the cached init's ttl asks the backend nothing
        TestSupport.initWith(context, backend.url(), "user-1");
        // The backend still counts one init request, so the second init used the response cached
        // within its ttl of 600000.
        assertEquals(1, backend.initRequests());
        assertEquals(1, calls.get());
    }
}
