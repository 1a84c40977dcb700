/*
 * Tests feature flags delivered in the init response and read back through
 * Plotline.isFeatureEnabled, getFeatureFlag and getFeatureFlagPayload, plus the loaded listener.
 * The listener is registered before the first init; a second init with a different flag list
 * replaces the stored flags, and the listener is not called again.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class FlagsTest {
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
    public void flagsFromInitAnswerQueriesAndCallListenerOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger loaded = new AtomicInteger();
        // Registered before any init so that the first flag load reaches it; idling the main
        // looper runs whatever main-thread work is already queued before init begins.
        Plotline.setOnFeatureFlagsLoadedListener(loaded::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();

        // f1 is in its target group with variant B and an object payload; f2 has a variant but is
        // outside its target group.
        backend = TestSupport.init(context, new JSONObject("{featureFlags:["
                + "{featureFlagId:'f1', key:'new_checkout', inTargetGroup:true, experimentType:'AB', variantId:'B', payload:{color:'red'}},"
                + "{featureFlagId:'f2', key:'dark_mode', inTargetGroup:false, variantId:'control', payload:'x'}]}"), "user-1");
        TestSupport.waitFor(() -> loaded.get() > 0, 10000);

        assertTrue(Plotline.isFeatureEnabled("new_checkout"));
        // dark_mode is off although it has a variant, because inTargetGroup is false.
        assertFalse(Plotline.isFeatureEnabled("dark_mode"));
        assertFalse(Plotline.isFeatureEnabled("unknown"));
        assertEquals("B", Plotline.getFeatureFlag("new_checkout"));
        // The payload comes back as a string that holds JSON, so it is parsed again to read color.
        assertEquals("red", new JSONObject(Plotline.getFeatureFlagPayload("new_checkout")).getString("color"));
        // An unknown key gives null for its variant and false for isFeatureEnabled.
        assertNull(Plotline.getFeatureFlag("unknown"));

        // the next init replaces the stored flags; the listener is not called again
        backend.setConfig(new JSONObject("{featureFlags:[{featureFlagId:'f2', key:'dark_mode', inTargetGroup:true, variantId:'on'}]}"));
        // initWith reuses the same backend URL, which now serves only dark_mode, in its target
        // group.
        TestSupport.initWith(context, backend.url(), "user-1");
        TestSupport.waitFor(() -> Plotline.isFeatureEnabled("dark_mode"), 10000);
        // new_checkout is gone: the new list replaces the stored flags instead of merging with
        // them.
        assertFalse(Plotline.isFeatureEnabled("new_checkout"));
        assertEquals(1, loaded.get());
    }
}
