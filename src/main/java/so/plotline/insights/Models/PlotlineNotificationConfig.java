package so.plotline.insights.Models;

/** The app's notification settings: the small icon's drawable resource id (0 for the default). */
public class PlotlineNotificationConfig {
    public int iconResId;

    /**
     * Keeps the id as given; 0 is not replaced with anything here.
     */
    public PlotlineNotificationConfig(int iconResId) {
        this.iconResId = iconResId;
    }
}
