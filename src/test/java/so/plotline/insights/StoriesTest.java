/*
 * Robolectric tests of the stories viewer. Each test serves a STORIES widget config from a
 * BackendStandIn, initialises Plotline against it, and opens the viewer either through
 * Plotline.showStory or by clicking a cover in a PlotlineWidget. The Choreographer is paused, so
 * waitFrames advances the main looper 16 ms per check and frames and slide timers move only while
 * a test waits. slideAt polls until the resumed StoryPresenter holds a resumed StoryFragment for
 * the wanted slide, and storedProgress reads the saved slide index from the SDK's database. setUp
 * clears static SDK state that outlives a test, and tearDown unpauses frames and stops the
 * backend.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import so.plotline.insights.Database.WidgetFetcher;
import so.plotline.insights.FlowViews.Stories.StoriesView;
import so.plotline.insights.FlowViews.Stories.StoryFragment;
import so.plotline.insights.FlowViews.Stories.StoryPresenter;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    /**
     * Created inside each test, so tearDown stops it only when the test got that far.
     */
    BackendStandIn backend;
    TestSupport.HostActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // These static collections persist across tests in one JVM, so they are emptied along with
        // the SDK reset.
        PlotlineWidget.shownEvents.clear();
        WidgetFetcher.failedStepIds.clear();
        StoryPresenter.storyGroups.clear();
        // Frames (and the slides' 5 s timers) advance only as waitFrames steps the clock
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Paused frames are a process-wide setting, so it is undone here for whatever runs next.
        ShadowChoreographer.setPaused(false);
        if (backend != null) backend.stop();
    }

    // Like TestSupport.waitFor, moving the clock one frame per check
    static void waitFrames(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            // waitFor's 15000 ms timeout is wall-clock time and each check also sleeps 20 ms, so
            // at most about 750 checks run, moving the looper clock by up to about 12 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        }, 15000);
    }

    // A STORIES widget: story s1 with four image slides, s2 with one; media urls on the stand-in
    static JSONObject storiesWidget(String url) throws Exception {
        JSONArray slides = new JSONArray();
        // Slide ids and media paths share the index, so a test can wait on backend.received for
        // one slide's image.
        for (int i = 0; i < 4; i++) slides.put(new JSONObject().put("id", "s1_" + i).put("type", "IMAGE").put("url", url + "/media/s1_" + i + ".png"));
        JSONObject s1 = new JSONObject().put("storyId", "s1").put("title", "First").put("coverImage", url + "/media/cover1.png").put("slides", slides);
        // Written as lenient JSON with unquoted keys and single quotes, which org.json accepts;
        // this story has no cover image.
        JSONObject s2 = new JSONObject("{storyId:'s2', title:'Second', slides:[{id:'s2_0', type:'IMAGE', url:'" + url + "/media/s2_0.png'}]}");
        // home_stories is the element id the first test's PlotlineWidget is created with.
        return new JSONObject().put("widgetId", "st1").put("elementId", "home_stories").put("type", "STORIES")
                .put("storyGroup", new JSONObject().put("stories", new JSONArray().put(s1).put(s2)));
    }

    StoryPresenter viewer() {
        // Returns null while no presenter is attached, which the cover check relies on.
        return (StoryPresenter) activity.getSupportFragmentManager().findFragmentByTag("plotline_story_presenter");
    }

    StoryFragment slideAt(String slideId) {
        waitFrames(() -> {
            StoryPresenter p = viewer();
            // The presenter must be resumed before its child fragments are read; the current slide
            // is whichever fragment occupies containerId.
            StoryFragment f = p == null || !p.isResumed() ? null : (StoryFragment) p.getChildFragmentManager().findFragmentById(p.containerId);
            return f != null && f.isResumed() && f.slide.id.equals(slideId);
        });
        // Reads again the fragment the wait condition has just matched.
        return (StoryFragment) viewer().getChildFragmentManager().findFragmentById(viewer().containerId);
    }

    Integer storedProgress(String storyId) {
        // Runs on the calling thread through Room's open helper; null means the story has no row
        // yet, which the progress wait treats as not yet saved.
        try (Cursor c = Plotline.getInstance().getDb().getOpenHelper().getReadableDatabase()
                .query("SELECT last_viewed_slide_index FROM storyview WHERE storyId = ?", new Object[]{storyId})) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    static void tapRightSide(View v) {
        long t = SystemClock.uptimeMillis();
        // x is the view's full width, its rightmost edge, and y is 10 px; down and up share one
        // timestamp, making a zero-length tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth(), 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth(), 10, 0));
    }

    @Test
    public void showStoryOpensAtSlideSavesProgressAndCoverReopensAtNextUnseen() throws Exception {
        activity = TestSupport.startActivity();
        JSONObject config = new JSONObject();
        backend = new BackendStandIn(config);
        String url = backend.start();
        // The widgets entry is added only after start because the media urls need the address
        // start returns.
        config.put("widgets", new JSONArray().put(storiesWidget(url)));
        TestSupport.initWith(activity, url, "user-1");

        // a story no StoriesView has shown yet is found in the stored widgets
        Plotline.showStory(activity, "s1", "s1_1");
        StoryFragment slide = slideAt("s1_1");
        // The slide is tapped only after its image has been requested from the backend.
        waitFrames(() -> !backend.received("/media/s1_1.png").isEmpty());
        // a tap on the right goes to the next slide, saved as the story's progress
        tapRightSide(slide.getView());
        slideAt("s1_2");
        // Index 2 is s1_2, the slide just reached.
        waitFrames(() -> Integer.valueOf(2).equals(storedProgress("s1")));
        // The cover check below waits for viewer() to return null, so this dismissal must complete
        // first.
        viewer().dismissAllowingStateLoss();

        // the widget shows the covers; a cover opens its story at its next unseen slide
        PlotlineWidget widget = new PlotlineWidget(activity, "home_stories", null);
        activity.setContentView(widget);
        waitFrames(() -> widget.getChildCount() > 0 && widget.getChildAt(0) instanceof StoriesView && viewer() == null);
        // The StoriesView's first child holds the covers, one per story, so s1 and s2 give 2.
        ViewGroup covers = (ViewGroup) ((StoriesView) widget.getChildAt(0)).getChildAt(0);
        assertEquals(2, covers.getChildCount());
        waitFrames(() -> !backend.received("/media/cover1.png").isEmpty());
        covers.getChildAt(0).performClick();
        // Progress saved as 2 makes the next unseen slide index 3, s1_3, the last of four.
        slideAt("s1_3");
    }

    @Test
    public void lottieSlidePlaysOnceLoadedAndOneThatFailsMovesOn() throws Exception {
        activity = TestSupport.startActivity();
        JSONObject config = new JSONObject();
        backend = new BackendStandIn(config);
        String url = backend.start();
        // A minimal Lottie file: 30 frames at 30 fps is one second of animation on a 10 by 10
        // canvas with no layers.
        backend.files.put("/media/anim.json", "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":10,\"h\":10,\"layers\":[]}");
        // Served for slide l1 so that its file cannot be parsed.
        backend.files.put("/media/broken.json", "not a lottie file");
        JSONArray slides = new JSONArray("[{id:'l0', type:'LOTTIE', url:'" + url + "/media/anim.json'}, {id:'l1', type:'LOTTIE', url:'"
                + url + "/media/broken.json'}, {id:'i2', type:'IMAGE', url:'" + url + "/media/i2.png'}]");
        JSONObject story = new JSONObject().put("storyId", "s1").put("slides", slides);
        config.put("widgets", new JSONArray().put(new JSONObject().put("widgetId", "st1").put("elementId", "home_stories").put("type", "STORIES")
                .put("storyGroup", new JSONObject().put("stories", new JSONArray().put(story)))));
        TestSupport.initWith(activity, url, "user-1");

        Plotline.showStory(activity, "s1", "l0");
        StoryFragment slide = slideAt("l0");
        // Robolectric adds the viewer's window as not app-visible; on a device it is visible
        waitFrames(() -> slide.getView().getViewRootImpl() != null);
        slide.getView().getViewRootImpl().dispatchAppVisibility(true);
        waitFrames(() -> slide.lottieView.isAnimating());
        // the next slide's file fails to load: the viewer moves on past it (l1 may be gone before a check sees it)
        tapRightSide(slide.getView());
        // Reaching i2 after one tap shows the viewer moved past l1 without a second tap.
        slideAt("i2");
    }
}
