package so.plotline.insights.Models;

import android.graphics.RectF;

/** The last position a Compose element reported, with its fragment and when it was reported. */
public class ComposeCoordinate {
    public String fragmentId;
    public RectF rect;
    public long timestamp;

    /**
     * The rect is stored as passed, not copied, so later changes to it by the caller show here.
     */
    public ComposeCoordinate(String fragmentId, RectF rect, long timestamp) {
        this.fragmentId = fragmentId;
        this.rect = rect;
        this.timestamp = timestamp;
    }
}
