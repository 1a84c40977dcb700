package so.plotline.insights;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Shared by the tests: a fresh SDK, the backend stand-in, a host activity and waiting. */
public class TestSupport {
    /** The host app's activity (a Material theme, as the SDK's dialogs need). */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, so the theme is in place when the window is created.
            setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    /** Forgets the previous test's SDK state (statics outlive a test) and installs the key store stand-in. */
    public static void reset() {
        // Installed before any SDK code for this test runs.
        FakeAndroidKeyStore.install();
        if (Plotline.instance != null && Plotline.instance.userDb != null) {
            // The previous instance's user database is closed before that instance is dropped.
            Plotline.instance.userDb.close();
        }
        // trackPage (also on every activity resume) starts an element search timer
        if (Plotline.instance != null && Plotline.instance.elementSearchTask != null) {
            // cancel(true) also interrupts a search that is already running.
            Plotline.instance.elementSearchTask.cancel(true);
        }
        Plotline.instance = null;
        // its pending ready callback was registered on the dropped instance
        so.plotline.insights.Helpers.UserTestHelper.instance = null;
        // The prefs are held statically, so without this they would keep the old test's values.
        so.plotline.insights.Database.PrefsStore.prefs = null;
        // an active bridge would send every element lookup to a dead WebView
        so.plotline.insights.Helpers.WebViewBridge.instance = null;
        // Values left pending by an earlier test's calls.
        Plotline.pendingEndpoint = null;
        Plotline.pendingActivityCallback = null;
    }

    public static HostActivity startActivity() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** Robolectric adds windows as not app-visible; this makes the activity's views visible to the user, as on a device. */
    public static void showWindow(android.app.Activity activity) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Lets work posted by the visibility change run.
        settle(50);
    }

    /** Starts the stand-in with this config, runs Plotline.init against it and waits for the init callback. */
    public static BackendStandIn init(android.content.Context context, JSONObject config, String userId) throws Exception {
        BackendStandIn backend = new BackendStandIn(config);
        String url = backend.start();
        initWith(context, url, userId);
        return backend;
    }

    public static void initWith(android.content.Context context, String url, String userId) {
        AtomicBoolean done = new AtomicBoolean();
        // Registered before Plotline.init, so a callback fired during init cannot be missed.
        Plotline.getInstance().registerInitCallback(() -> done.set(true));
        Plotline.init(context, "test-key", userId, url);
        waitFor(done::get, 30000);
    }

    /** Runs the main looper and lets background threads work until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked once more after the deadline before the test fails.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // idle() runs only main-looper work that is already due. It does not move the clock,
            // so delayed tasks need idleFor, as in waitFrames.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The first shown TextView under v with this text, or null. */
    public static View findText(View v, String text) {
        // Hidden views are skipped. A match on v is returned before its children are searched.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets queued work settle for a while (for checks that something did NOT happen). */
    public static void settle(long ms) {
        // Unlike waitFor, this never fails and always lasts about ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
