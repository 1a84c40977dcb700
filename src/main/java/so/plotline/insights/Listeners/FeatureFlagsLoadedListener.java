package so.plotline.insights.Listeners;

/** Told once the feature flags have been loaded. */
public interface FeatureFlagsLoadedListener {
    void onLoaded();
}
