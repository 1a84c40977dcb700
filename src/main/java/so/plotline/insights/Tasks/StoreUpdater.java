package so.plotline.insights.Tasks;

import so.plotline.insights.Database.FeatureFlagsUpdate;
import so.plotline.insights.Database.PendingEventStore;

/**
 * Writes the stores that init hands over (widgets, feature flags) off the calling thread.
 */
public class StoreUpdater {

    public static void updateWidgets(PendingEventStore store) {
        TaskExecutor.execute(store);
    }

    public static void updateFeatureFlags(FeatureFlagsUpdate update) {
        TaskExecutor.execute(update);
    }
}
