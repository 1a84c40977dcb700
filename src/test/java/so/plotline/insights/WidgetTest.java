/*
 * Tests PlotlineWidget rendering of DEFAULT widgets for element home_banner against a
 * BackendStandIn. The widget lays out its step, reports its size through the callback given at
 * construction, sends one show event for its element, and on a click sends a click event and runs
 * the button's effect. Every size report is appended to sizes, and lastSize reads the newest.
 * After Plotline.clearWidgetData the last report is 0 by 0. Other tests check that a widget built
 * before init can still be garbage-collected, and that two widgets for one element render inside a
 * HorizontalScrollView.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;
import so.plotline.insights.Database.WidgetFetcher;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    BackendStandIn backend;
    /**
     * Each entry is {width, height} as the callback reports it; the first test compares width with
     * pxToDp of the view's width, so widths are in dp.
     */
    final List<int[]> sizes = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Cleared so that nothing recorded by an earlier test in the same JVM carries over.
        PlotlineWidget.shownEvents.clear();
        WidgetFetcher.failedStepIds.clear();
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    // A DEFAULT widget whose step shows its text as a button that tracks "banner tapped"
    static JSONObject widget(String id, String text) throws Exception {
        // The text is spliced unescaped into lenient JSON, so it must not contain a single quote.
        return new JSONObject("{widgetId:'" + id + "', elementId:'home_banner', type:'DEFAULT', height:120,"
                + "step:{id:'step_" + id + "', type:'WIDGET', layout:{type:'CONTAINER', children:[{type:'BUTTON', content:'" + text + "',"
                + "action:{type:'cta', value:'TRACK_EVENT', extra:{eventName:'banner tapped'}}}]}}}");
    }

    PlotlineWidget addWidget(TestSupport.HostActivity activity) {
        PlotlineWidget w = new PlotlineWidget(activity, "home_banner", (width, height) -> sizes.add(new int[]{width, height}));
        // MATCH_PARENT width makes the reported width follow the activity content's width.
        activity.addContentView(w, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return w;
    }

    int[] lastSize() {
        // Null until the first report, which the waits check before indexing.
        return sizes.isEmpty() ? null : sizes.get(sizes.size() - 1);
    }

    @Test
    public void widgetRendersItsStepReportsSizeAndSendsOneImpressionThenClears() throws Exception {
        TestSupport.HostActivity activity = TestSupport.startActivity();
        // created before init, as in an activity's onCreate: it renders once the SDK is ready
        PlotlineWidget w = addWidget(activity);
        JSONObject config = new JSONObject().put("widgets", new JSONArray().put(widget("w1", "Hello banner")));
        backend = TestSupport.init(activity, config, "user-1");

        // Requires a height above zero, since 0 by 0 is also a reported size, as the last check
        // shows.
        TestSupport.waitFor(() -> TestSupport.findText(w, "Hello banner") != null && lastSize() != null && lastSize()[1] > 0, 15000);
        // the step fills its slot's width
        assertEquals((int) so.plotline.insights.FlowViews.DisplayUtils.pxToDp(w.getWidth()), lastSize()[0]);
        TestSupport.waitFor(() -> !backend.received(BackendStandIn.WIDGET_EVENT).isEmpty(), 15000);
        JSONObject show = backend.received(BackendStandIn.WIDGET_EVENT).get(0);
        assertEquals("show", show.getString("type"));
        assertEquals("w1", show.getString("widgetId"));
        // a second widget on the same element sends no second impression
        PlotlineWidget again = addWidget(activity);
        TestSupport.waitFor(() -> TestSupport.findText(again, "Hello banner") != null, 15000);
        // Gives a duplicate show event time to arrive before the count is checked.
        TestSupport.settle(300);
        assertEquals(1, backend.received(BackendStandIn.WIDGET_EVENT).size());
        // a click sends the click event and runs its effect
        TestSupport.findText(w, "Hello banner").performClick();
        // Two events means the one show plus this click.
        TestSupport.waitFor(() -> backend.received(BackendStandIn.WIDGET_EVENT).size() == 2, 15000);
        JSONObject click = backend.received(BackendStandIn.WIDGET_EVENT).get(1);
        assertEquals("click", click.getString("type"));
        assertEquals("TRACK_EVENT", click.getString("effect"));
        TestSupport.waitFor(() -> backend.registeredEvents.contains("banner tapped"), 15000);

        Plotline.clearWidgetData(activity);
        // Clearing widget data is seen only through the size callback reporting 0 by 0.
        TestSupport.waitFor(() -> lastSize()[0] == 0 && lastSize()[1] == 0, 15000);
    }

    @Test
    public void aDroppedWidgetIsNotKeptByItsReadyCallback() throws Exception {
        // created before init, so its widget-ready callback is registered with the SDK
        WeakReference<PlotlineWidget> widget = new WeakReference<>(new PlotlineWidget(TestSupport.startActivity(), "home_banner", (width, height) -> { }));
        // System.gc is only a request, so it is repeated up to 50 times, 20 ms apart, until the
        // reference clears.
        for (int i = 0; i < 50 && widget.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(widget.get());
    }

    @Test
    public void twoWidgetsForOneElementRenderAHorizontalStrip() throws Exception {
        TestSupport.HostActivity activity = TestSupport.startActivity();
        JSONObject config = new JSONObject().put("widgets", new JSONArray().put(widget("w1", "First")).put(widget("w2", "Second")));
        backend = TestSupport.init(activity, config, "user-1");
        PlotlineWidget w = addWidget(activity);

        TestSupport.waitFor(() -> w.getChildCount() > 0 && w.getChildAt(0) instanceof HorizontalScrollView
                && TestSupport.findText(w, "First") != null && TestSupport.findText(w, "Second") != null && lastSize() != null && lastSize()[1] > 0, 15000);
        // The count is waited on rather than asserted, so a shortfall fails only by the 15 s
        // timeout.
        TestSupport.waitFor(() -> backend.received(BackendStandIn.WIDGET_EVENT).size() == 3, 15000);
    }
}
