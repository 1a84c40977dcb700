package so.plotline.insights.FlowViews.Stories;

/**
 * Implemented by the story viewer: a slide reports its loading and actions, and the touch listener
 * pages and pauses through it.
 */
public interface StoryDialogListener {
    void onSlideLoaded();

    void onSlideLoadFailed();

    void onVideoLoadingStarted();

    void onVideoLoadingFinished();

    /**
     * stepId is the slide's id, and effect decides what the viewer does.
     */
    void onAction(String stepId, String action, String effect, String target, String platform);

    void nextSlide();

    void previousSlide();

    /**
     * Pausing holds the current slide's timer where it is.
     */
    void setPaused(boolean paused);
}
