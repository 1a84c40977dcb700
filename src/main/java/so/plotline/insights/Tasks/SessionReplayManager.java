/*
 * Captures periodic screenshots of the resumed activity on the main thread and uploads each one as
 * a numbered frame of a session. start resets the shared state (config, handler, startedAt,
 * frameIndex) and posts tick. captureFrame then re-posts itself on that handler until the duration
 * limit passes or config is cleared. Before each upload, mask blacks out views of the configured
 * types in the bitmap.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.SessionReplay.MaskedViewType;

/**
 * Records the session as masked screenshots of the resumed activity (init's sessionRecording).
 */
public class SessionReplayManager {

    /**
     * Process-wide singleton, created lazily by getInstance.
     */
    public static SessionReplayManager instance;
    public Config config;
    public Handler handler;
    public long startedAt;
    public int frameIndex;
    /**
     * A single Runnable instance, so removeCallbacks in stop finds the pending frame.
     */
    public final Runnable tick = this::captureFrame;

    public static class Config {
        public boolean enabled;
        public String sessionId;
        /**
         * In seconds; 1800 is thirty minutes.
         */
        public long maxSessionDuration = 1800;
        /**
         * In milliseconds, passed straight to postDelayed.
         */
        public int screenshotInterval = 1000;
        public boolean wifiOnly = true;
        /**
         * Null turns masking off.
         */
        public Set<MaskedViewType> maskedViews;
        public List<String> excludedPages;
    }

    public static synchronized SessionReplayManager getInstance() {
        if (instance == null) {
            instance = new SessionReplayManager();
        }
        return instance;
    }

    // A new config replaces a running recording; the first frame is taken at once.
    public synchronized void start(Config config) {
        // This removes the old recording's pending tick so that its loop does not run alongside
        // the new one.
        stop();
        this.config = config;
        handler = new Handler(Looper.getMainLooper());
        // Uptime rather than wall time, so clock changes do not affect the duration check.
        startedAt = SystemClock.uptimeMillis();
        frameIndex = 0;
        handler.post(tick);
    }

    public synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
        // A tick that runs after this finds config null and does not re-post itself.
        config = null;
    }

    // On the main thread, every screenshotInterval ms until maxSessionDuration (seconds) has passed.
    public void captureFrame() {
        try {
            Config c = config;
            if (c == null) return;
            // Example: with the default 1800 s, the loop ends once 1,800,000 ms of uptime have
            // passed since start.
            if (SystemClock.uptimeMillis() - startedAt >= c.maxSessionDuration * 1000) {
                stop();
                return;
            }
            // The next frame is posted before the skip checks below, so an excluded page, a
            // missing Wi-Fi connection or an unmeasured window only skips this frame, not the
            // loop.
            handler.postDelayed(tick, c.screenshotInterval);
            Activity activity = Plotline.getInstance().getResumedActivity();
            String page = Plotline.getInstance().getCurrentPage();
            // A page is excluded by its name either as it stands or after FlowManager.stripPrefix.
            if (activity == null || (c.excludedPages != null
                    && (c.excludedPages.contains(page) || c.excludedPages.contains(FlowManager.stripPrefix(page))))) {
                return;
            }
            if (c.wifiOnly && !isOnWifi(activity)) return;
            View root = activity.getWindow().getDecorView().getRootView();
            // createBitmap rejects zero sizes, so a window that has not been laid out yet is
            // skipped.
            if (root.getWidth() == 0 || root.getHeight() == 0) return;
            Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(frame));
            if (c.maskedViews != null) {
                mask(root, root, frame, c.maskedViews);
            }
            // frameIndex advances only for frames that get this far, so skipped ticks leave no
            // gaps in the numbering.
            ApiClient.uploadSessionFrame(c.sessionId, frameIndex++, page, System.currentTimeMillis(), frame);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Blanks each shown view of a masked type (its area in root's coordinates).
    public static void mask(View root, View view, Bitmap frame, Set<MaskedViewType> types) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        for (MaskedViewType type : types) {
            // The first matching type wins. Since EditText is a TextView, both TEXTFIELD and TEXT
            // cover it.
            if (type.viewClass.isInstance(view)) {
                Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
                // The rect starts in the view's own coordinates and is moved into root's
                // coordinates, which are the bitmap's.
                if (view != root) {
                    ((ViewGroup) root).offsetDescendantRectToMyCoords(view, r);
                }
                // intersect clips the rect to the bitmap, and a view entirely outside it is
                // skipped.
                if (!r.intersect(0, 0, frame.getWidth(), frame.getHeight())) return;
                int[] row = new int[r.width()];
                Arrays.fill(row, Color.BLACK);
                for (int y = r.top; y < r.bottom; y++) {
                    // Pixels are written one row at a time from the same black array. For example,
                    // a 200x50 area takes 50 calls of 200 pixels each.
                    frame.setPixels(row, 0, r.width(), r.left, y, r.width(), 1);
                }
                // The children of a masked view are not visited, since its whole area is already
                // black.
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mask(root, group.getChildAt(i), frame, types);
            }
        }
    }

    public static boolean isOnWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network counts, and a missing ConnectivityManager counts
        // as not on Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
