package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

/**
 * Receives the screenshot; null when the copy failed.
 */
public interface PlotlineScreenshotBitmapCallback {
    /**
     * Implementations must handle a null bitmap.
     */
    void onBitmap(Bitmap bitmap);
}
