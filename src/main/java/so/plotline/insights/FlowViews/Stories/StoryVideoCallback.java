package so.plotline.insights.FlowViews.Stories;

/**
 * Result of a story video download: a local file path or a remote URL, with the video's size in px.
 */
public interface StoryVideoCallback {
    /**
     * Called on the main thread; height and width stay 0 when unreadable.
     */
    void onVideoReady(String filePath, int height, int width);

    void onVideoError(Exception ex);
}
