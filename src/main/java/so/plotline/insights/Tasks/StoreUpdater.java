package so.plotline.insights.Tasks;

import so.plotline.insights.Database.FeatureFlagsUpdate;
import so.plotline.insights.Database.PendingEventStore;

/**
 * Writes the stores that init hands over (widgets, feature flags).
 */
public class StoreUpdater {

    // Written on init's own background thread, before init calls its callbacks (the widgets' ready
    // signal), so a widget's first fetch after init finds the init's widgets.
    public static void updateWidgets(PendingEventStore store) {
        // Called directly, not through TaskExecutor, so it runs on the caller's thread.
        store.doInBackground();
    }

    public static void updateFeatureFlags(FeatureFlagsUpdate update) {
        // Runs on the pool, so it can finish after init's callbacks, unlike the widgets.
        TaskExecutor.execute(update);
    }
}
