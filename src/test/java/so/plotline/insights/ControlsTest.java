/*
 * Robolectric tests of the SDK's control calls: both forms of logout, turning Plotline or single
 * step types off and back on, debug logging, the app's redirect, URL and event listeners, and
 * product colours on the mock study sheet. Each test inits against a BackendStandIn where it needs
 * one. It then checks rows in the local database, the event names the backend received, or views
 * found across every window. tearDown stops the batch uploader, turns debug off and stops the
 * backend, because these hold state across tests.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import backend.BackendStandIn;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Tasks.EventsBatchUploader;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Null in the colour test, which never inits, so tearDown checks before stopping it.
     */
    BackendStandIn backend;

    @Before
    public void setUp() {
        TestSupport.reset();
        FlowManager.instance = null;
    }

    @After
    public void tearDown() {
        EventsBatchUploader.stop();
        Plotline.debug(false);
        if (backend != null) backend.stop();
    }

    /**
     * Counts rows with "SELECT COUNT(*) FROM " followed by the caller's text, binding args to its
     * ? marks; rows("events WHERE eventName = ?", "viewed") counts stored "viewed" events. The
     * query runs on the common pool and is joined, so it runs off the test thread.
     */
    int rows(String tableAndWhere, Object... args) {
        return CompletableFuture.supplyAsync(() -> {
            try (Cursor c = Plotline.getInstance().getDb().getOpenHelper().getReadableDatabase().query("SELECT COUNT(*) FROM " + tableAndWhere, args)) {
                c.moveToFirst();
                return c.getInt(0);
            }
        }).join();
    }

    @Test
    public void logoutKeepsOrClearsTheUser() throws Exception {
        Activity activity = TestSupport.startActivity();
        // org.json reads the unquoted key and the single-quoted value here.
        backend = TestSupport.init(activity, new JSONObject("{metricEventsType:'ALL'}"), "user-1");
        Plotline.track("viewed");
        Plotline.identify(new JSONObject().put("plan", "gold"));
        // Polls until the tracked event and the identified attribute are both stored, so the
        // logout checks below start from known rows.
        TestSupport.waitFor(() -> rows("events WHERE eventName = ?", "viewed") == 1 && rows("attributes WHERE attributeName = ?", "plan") == 1, 10000);

        // the deprecated logout only stops work and sets the flag
        Plotline.logout();
        // After the no-argument logout, the logout flag is saved, the batch uploader is gone, and
        // the user id and stored events are kept.
        TestSupport.waitFor(() -> Plotline.getInstance().readDidLogout(activity), 10000);
        assertNull(Plotline.getInstance().getEventsBatchUploader());
        assertEquals("user-1", Plotline.getInstance().getIdentityManager().getUserId());
        assertEquals(1, rows("events WHERE eventName = ?", "viewed"));

        // Logout with a context empties the events and attributes tables and clears the user id.
        Plotline.logout(activity);
        TestSupport.waitFor(() -> rows("events") == 0 && rows("attributes") == 0, 10000);
        assertEquals("", Plotline.getInstance().getIdentityManager().getUserId());
        // The stored value is "" rather than the "?" default, so the key is written empty and not
        // removed.
        assertEquals("", PrefsStore.getString(activity, "userId", "?"));
    }

    /**
     * Searches every root view WindowManagerGlobal knows, so text in a dialog's own window is
     * found as well as text in the activity; returns the first match in root-name order, or null.
     */
    static View onScreen(String text) {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View found = TestSupport.findText(WindowManagerGlobal.getInstance().getRootView(name), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void disablingHoldsStepsBackAndCallbackButtonsReachTheApp() throws Exception {
        Activity activity = TestSupport.startActivity();
        // The callback action has proceed set to false and carries a map of extras; the redirect
        // action carries a URL string.
        JSONObject callback = new JSONObject().put("type", "BUTTON").put("value", "CALLBACK").put("proceed", false)
                .put("extra", new JSONObject().put("screen", "offers").put("id", "7"));
        JSONObject redirect = new JSONObject().put("type", "BUTTON").put("value", "REDIRECT").put("extra", "app://offers");
        JSONObject step = new JSONObject().put("id", "s1").put("type", "MODAL").put("layout", new JSONObject().put("children", new JSONArray()
                .put(new JSONObject().put("type", "BUTTON").put("content", "Open offers").put("action", callback))
                .put(new JSONObject().put("type", "BUTTON").put("content", "Go").put("action", redirect))));
        // Debug events are on, and flow f1 shows one MODAL step with the two buttons when "open"
        // is tracked.
        JSONObject config = new JSONObject().put("shouldEnableDebugEvents", true).put("flows", new JSONArray().put(new JSONObject()
                .put("id", "f1").put("triggerEvents", new JSONArray().put("open")).put("flowSteps", new JSONArray().put(step))));
        backend = TestSupport.init(activity, config, "user-1");
        List<Map<String, String>> callbacks = new ArrayList<>();
        Plotline.setPlotlineRedirectListener(callbacks::add);
        List<String> urls = new ArrayList<>();
        Plotline.setPlotlineRedirectUrlListener(urls::add);

        // debug logs go to Logcat only after debug(true)
        Plotline.setShouldDisablePlotline(true);
        // Disabling while debug is still off writes no "Internal event" line to the Plotline tag.
        assertFalse(ShadowLog.getLogsForTag("Plotline").toString().contains("Internal event"));
        Plotline.track("open");
        TestSupport.waitFor(() -> backend.eventNames().contains("Plotline Disabled"), 10000);
        // After the Disabled event is seen, the test waits a further 1.5 s before checking that no
        // modal appeared and no campaign was reported.
        TestSupport.settle(1500);
        assertNull(onScreen("Open offers"));
        assertTrue(backend.received(BackendStandIn.CAMPAIGNS).isEmpty());
        // the internal event waited for the app's listener
        List<String> heard = new ArrayList<>();
        Plotline.setPlotlineEventsListener((name, props) -> heard.add(name));
        // The listener heard exactly one name, so the held-back event is delivered once.
        assertEquals(List.of("Plotline Disabled"), heard);

        Plotline.debug(true);
        Plotline.setShouldDisablePlotline(false);
        // Plotline is back on, but the flow's only step type, MODAL, is switched off; the tracked
        // event is answered with the step-type-disabled event instead of a modal.
        Plotline.setDisabledStepTypes(new String[]{"MODAL"});
        // With debug on, turning Plotline back on logs its internal event.
        assertTrue(ShadowLog.getLogsForTag("Plotline").toString().contains("Internal event Plotline Enabled"));
        Plotline.track("open");
        TestSupport.waitFor(() -> backend.eventNames().contains("PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED"), 10000);
        assertNull(onScreen("Open offers"));

        Plotline.enableAllCampaignTypes();
        // The last name the events listener received is "Plotline Enabled".
        assertEquals("Plotline Enabled", heard.get(heard.size() - 1));
        Plotline.track("open");
        TestSupport.waitFor(() -> onScreen("Open offers") != null, 10000);
        onScreen("Open offers").performClick();
        // The callback button passes its extras to the redirect listener as a string map (the id
        // stays the string "7") and, with proceed false, the modal stays up for the next click.
        assertEquals(List.of(Map.of("screen", "offers", "id", "7")), callbacks);
        onScreen("Go").performClick();
        // The redirect button hands its URL to the URL listener.
        assertEquals(List.of("app://offers"), urls);
    }

    @Test
    public void productColoursThemeTheStudySheet() throws Exception {
        Activity activity = TestSupport.startActivity();
        // The background colour "nonsense" cannot be parsed; only the button and text colours are
        // asserted.
        Plotline.setColor(new JSONObject().put("buttonColor", "#FF0000").put("textColor", "#00FF00").put("backgroundColor", "nonsense"));
        Plotline.showMockStudy(activity);
        TestSupport.settle(100);
        // "#FF0000" with no alpha digits comes out opaque, 0xFFFF0000, as the rating button's
        // background tint.
        assertEquals(0xFFFF0000, ((TextView) onScreen("Great")).getBackgroundTintList().getDefaultColor());
        assertEquals(0xFF00FF00, ((TextView) onScreen("How would you rate your experience?")).getCurrentTextColor());
    }
}
