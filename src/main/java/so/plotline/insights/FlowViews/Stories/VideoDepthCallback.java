package so.plotline.insights.FlowViews.Stories;

/**
 * Told how far a story video has played; positionMs equals durationMs once it has completed.
 */
public interface VideoDepthCallback {
    /**
     * Called about every 100 ms while playing, and once on completion.
     */
    void onVideoDepth(String slideId, int positionMs, int durationMs);
}
