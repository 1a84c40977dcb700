package so.plotline.insights.Listeners;

/** Told the outcome of a notification permission request. */
public interface PlotlinePushPermissionListener {
    void onPermission(boolean isGranted);
}
