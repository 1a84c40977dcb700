package so.plotline.insights.Models;

import android.graphics.RectF;

/** Where an anchor element is: its bounds on the screen and in the app window. */
public class ViewPosition {
    public static final int WINDOW = 0;
    public static final int SCREEN = 1;

    public RectF screenBounds;
    public RectF bounds;

    public ViewPosition(RectF screenBounds, RectF bounds) {
        this.screenBounds = screenBounds;
        this.bounds = bounds;
    }

    /**
     * The anchor rect: left/right from the rect chosen by horizontal, top/bottom from the one
     * chosen by vertical (WINDOW or SCREEN). Null for any other value or a missing rect.
     */
    public RectF getRect(int horizontal, int vertical) {
        // getRect(WINDOW, SCREEN) with bounds (10,100,110,150) and screenBounds (30,124,130,174)
        // gives (10,124,110,174).
        RectF h = pick(horizontal);
        RectF v = pick(vertical);
        if (h == null || v == null) return null;
        // A new RectF each time, so changing the result leaves both stored rects as they are.
        return new RectF(h.left, v.top, h.right, v.bottom);
    }

    private RectF pick(int which) {
        if (which == WINDOW) {
            return bounds;
        } else if (which == SCREEN) {
            return screenBounds;
        }
        return null;
    }
}
