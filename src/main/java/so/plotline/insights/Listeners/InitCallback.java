package so.plotline.insights.Listeners;

/** Told once when an init has applied its config. */
public interface InitCallback {
    /**
     * UserTestHelper registers one of these to notify views waiting for init.
     */
    void onInitialized();
}
