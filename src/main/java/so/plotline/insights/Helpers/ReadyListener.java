package so.plotline.insights.Helpers;

/** Told (on the main thread) when the SDK becomes ready to render. */
public interface ReadyListener {
    /**
     * May be called more than once: after init and again when test-user mode starts.
     */
    void onReady();
}
