/*
 * Tests of crash capture and session replay. The crash test lets an uncaught exception end a
 * worker thread and checks that one crash file is saved. It then inits again, as the next launch
 * would, and checks that the upload carries the exception, the thread name and the breadcrumbs,
 * and that the file is removed. The replay test lays out a label over a card-number field and
 * starts recording with masking and an excluded page. It moves the main looper's clock with
 * advance() to check masked frames, skipped pages and the stop after the maximum duration. setUp
 * and tearDown restore the default uncaught handler and the locale, which are process-wide.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import backend.BackendStandIn;
import so.plotline.insights.Crash.CrashHandler;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Tasks.SessionReplayManager;

@RunWith(RobolectricTestRunner.class)
public class CrashReplayTest {
    BackendStandIn backend;
    /**
     * Captured when the instance is built; JUnit builds one per test, so this is the locale from
     * before the test changes it.
     */
    final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        TestSupport.reset();
        uninstallCrashHandler();
    }

    @After
    public void tearDown() {
        SessionReplayManager.getInstance().stop();
        Locale.setDefault(locale);
        uninstallCrashHandler();
        if (backend != null) backend.stop();
    }

    // The handler is process-wide; a previous test's one would save into that test's files dir.
    static void uninstallCrashHandler() {
        // Puts back the handler that was default before CrashHandler took over, then marks crash
        // handling uninstalled and disabled.
        if (CrashHandler.installed != null) Thread.setDefaultUncaughtExceptionHandler(CrashHandler.installed.previous);
        CrashHandler.installed = null;
        CrashHandler.enabled = false;
    }

    @Test
    public void crashIsSavedWithBreadcrumbsAndUploadedAtNextInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With crash analytics on, an exception nobody catches ends up in a file under the files
        // dir.
        backend = TestSupport.init(context, new JSONObject("{shouldEnableCrashAnalytics: true}"), "user-1");
        Plotline.track("checkout");
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        // The default uncaught handler runs on the dying thread before it ends, so once join
        // returns the crash file is written.
        thread.join();
        File dir = new File(context.getFilesDir(), CrashHandler.DIR);
        assertEquals(1, dir.listFiles().length);

        // A second init on the same backend uploads the saved crash and deletes its file.
        TestSupport.initWith(context, backend.url(), "user-1");
        TestSupport.waitFor(() -> !backend.received(BackendStandIn.CRASHES).isEmpty() && dir.listFiles().length == 0, 10000);
        JSONObject crash = backend.received(BackendStandIn.CRASHES).get(0).getJSONObject("crash");
        assertEquals(IllegalStateException.class.getName(), crash.getString("exception"));
        assertEquals("worker", crash.getString("thread"));
        JSONArray breadcrumbs = crash.getJSONArray("breadcrumbs");
        // The newest breadcrumb is the last one, the "checkout" event tracked just before the
        // crash.
        assertEquals("checkout", breadcrumbs.getJSONObject(breadcrumbs.length() - 1).getString("name"));
    }

    @Test
    public void recordingUploadsMaskedFramesSkipsExcludedPagesAndStops() throws Exception {
        TestSupport.HostActivity activity = TestSupport.startActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(activity);
        label.setText("Card number");
        EditText field = new EditText(activity);
        field.setText("4111 1111 1111 1111");
        layout.addView(label);
        layout.addView(field);
        activity.setContentView(layout);
        // Idling the main looper lets the new content view lay out before the recording starts.
        shadowOf(Looper.getMainLooper()).idle();

        // a device locale whose upper case of "i" is not "I" still masks 'textfield'
        Locale.setDefault(new Locale("tr", "TR"));
        // Frames every 1000 ms, a 10 s maximum session, any network, EditText-style views masked
        // by the "textfield" tag, and no frames on page Payment.
        backend = TestSupport.init(activity, new JSONObject("{sessionRecording: {enabled: true, sessionId: 's-1',"
                + " screenshotInterval: 1000, maxSessionDuration: 10, wifiOnly: false, autoMaskedViews: ['textfield'],"
                + " excludedPages: ['Payment']}}"), "user-1");
        TestSupport.waitFor(() -> frames().size() == 1, 10000);
        JSONObject frame = frames().get(0);
        assertEquals("s-1", frame.getString("sessionId"));
        byte[] png = Base64.decode(frame.getString("image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The field's centre is painted black in the frame, while the unmasked label keeps its own
        // pixels.
        assertEquals(Color.BLACK, pixelAtCenter(image, field));
        assertNotEquals(Color.BLACK, pixelAtCenter(image, label));

        // no frames while the page is excluded
        Plotline.trackPage("Payment");
        // Three intervals pass on the excluded page and the frame count stays at one.
        advance(3000);
        assertEquals(1, frames().size());
        Plotline.trackPage("Home");
        // One interval after leaving the excluded page brings a new frame tagged with the page key
        // "a:Home".
        advance(1000);
        assertEquals("a:Home", frames().get(1).getString("page"));

        // stops once maxSessionDuration (s) has passed
        advance(10000);
        // The manager drops its config when the session stops.
        assertNull(SessionReplayManager.getInstance().config);
        int count = frames().size();
        advance(3000);
        // Three more intervals after the stop add no frames.
        assertEquals(count, frames().size());
    }

    List<JSONObject> frames() {
        return backend.received(BackendStandIn.REPLAY_FRAMES);
    }

    // Moves the clock (the recording's timer) on, then waits for the uploads it caused.
    static void advance(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // get() blocks the test thread until the empty task queued behind the uploads has run.
        ApiClient.executor.submit(() -> { }).get();
    }

    /**
     * Samples the frame at the view's centre in window coordinates; a view at window (0, 50) sized
     * 200 by 60 is sampled at (100, 80).
     */
    static int pixelAtCenter(Bitmap image, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return image.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }
}
