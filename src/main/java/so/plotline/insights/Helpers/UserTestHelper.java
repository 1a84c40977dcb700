package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Plotline;

/**
 * Tells registered views (held weakly) to render again once the SDK is ready: after init, and
 * when test-user mode starts.
 */
public class UserTestHelper {
    public static UserTestHelper instance;
    public final List<WeakReference<ReadyListener>> listeners = new ArrayList<>();
    public boolean waitingForInit = false;
    public boolean started = false;

    public static synchronized UserTestHelper getInstance() {
        if (instance == null) {
            instance = new UserTestHelper();
        }
        return instance;
    }

    /**
     * A listener added after init has completed is not called until the next notifyReady.
     */
    public synchronized void addListener(WeakReference<ReadyListener> listener) {
        listeners.add(listener);
        // Before init, one init callback notifies every listener added so far.
        if (!Plotline.getInstance().getInitialized() && !waitingForInit) {
            waitingForInit = true;
            Plotline.getInstance().registerInitCallback(this::notifyReady);
        }
    }

    // Test-user mode: the first call re-renders the views (widgets then show their ids).
    public void start() {
        // Only the first call notifies; later calls return at once.
        if (started) return;
        started = true;
        notifyReady();
    }

    // Calls each live listener on the main thread; cleared references are dropped.
    public synchronized void notifyReady() {
        // Cleared so that a later addListener made before init can register a new init callback.
        waitingForInit = false;
        // Listeners are collected under the lock but called later on the main thread, outside it,
        // so a listener that adds another does not change this pass.
        List<ReadyListener> live = new ArrayList<>();
        // Walks backwards so removing index i does not shift the entries still to visit; inserting
        // at 0 keeps the registration order.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            ReadyListener l = listeners.get(i).get();
            if (l == null) {
                listeners.remove(i);
            } else {
                live.add(0, l);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ReadyListener l : live) {
                try {
                    l.onReady();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        });
    }
}
