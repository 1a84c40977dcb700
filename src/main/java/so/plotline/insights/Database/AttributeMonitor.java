package so.plotline.insights.Database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Plotline;

/**
 * Watches a set of attribute keys. Once started, each identify that sets any of them calls the
 * listener with those keys and their new values, on the main thread (listeners re-render views).
 */
public class AttributeMonitor {

    public interface AttributesListener {
        void onAttributesChanged(Map<String, String> attributes);
    }

    public final List<String> attributes;
    public final AttributesListener listener;

    public AttributeMonitor(List<String> attributes, AttributesListener listener) {
        this.attributes = attributes;
        this.listener = listener;
    }

    public static void start(AttributeMonitor monitor) {
        // The list belongs to the Plotline instance and is guarded by locking on the list itself.
        List<AttributeMonitor> monitors = Plotline.getInstance().getAttributeMonitors();
        synchronized (monitors) {
            monitors.add(monitor);
        }
    }

    public static void onAttributesSet(JSONObject attributes) {
        if (attributes == null) return;
        List<AttributeMonitor> monitors = Plotline.getInstance().getAttributeMonitors();
        // A copy, so a listener may start another monitor.
        List<AttributeMonitor> running;
        synchronized (monitors) {
            running = new ArrayList<>(monitors);
        }
        for (AttributeMonitor monitor : running) {
            try {
                Map<String, String> changed = new HashMap<>();
                for (String key : monitor.attributes) {
                    if (attributes.has(key)) {
                        // Only keys present in this identify are reported. A watched key that is
                        // absent is not passed as removed.
                        changed.put(key, PlotlineUtils.getValue(attributes, key));
                    }
                }
                // A monitor with no matching keys gets no call.
                if (!changed.isEmpty()) {
                    // Posted even when already on the main thread, so the listener always runs
                    // after this method returns.
                    new Handler(Looper.getMainLooper()).post(() -> monitor.listener.onAttributesChanged(changed));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }
}
