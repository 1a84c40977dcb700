package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Unit conversion, screen sizes and view geometry. Sizes without a context use the system
 * display metrics.
 */
public class DisplayUtils {

    public static float dpToPx(float dp) {
        // Uses the system density, not the activity's: at density 2.75, 16 dp is 44 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    // The app's screen size in px, without the system bars.
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    // The activity's screen size in px, less the given offset in px.
    public static int getScreenHeight(Activity activity, int offset) {
        return activity.getResources().getDisplayMetrics().heightPixels - offset;
    }

    public static int getScreenWidth(Activity activity, int offset) {
        return activity.getResources().getDisplayMetrics().widthPixels - offset;
    }

    // Bounds in screen coordinates.
    public static RectF getScreenBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    // Bounds in the coordinates of the view's window.
    public static RectF getBounds(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * True when the rect lies inside the activity's window, inset by the viewport margins
     * [top, right, bottom, left] in dp. A null viewport means the whole window.
     */
    public static boolean isInViewport(Activity activity, RectF rect, JSONArray viewport) {
        View decor = activity.getWindow().getDecorView();
        // Before the decor is laid out its size is 0, so the display metrics stand in.
        int width = decor.getWidth() > 0 ? decor.getWidth() : getScreenWidth(activity, 0);
        int height = decor.getHeight() > 0 ? decor.getHeight() : getScreenHeight(activity, 0);
        // The area starts at the decor's origin, so the rect should be in window coordinates, as
        // getBounds gives.
        RectF area = new RectF(0, 0, width, height);
        if (viewport != null) {
            // Missing entries count as 0. For example, [56, 0, 0, 0] at density 3 moves the top
            // edge down to 168 px.
            area.top += dpToPx((float) viewport.optDouble(0, 0));
            area.right -= dpToPx((float) viewport.optDouble(1, 0));
            area.bottom -= dpToPx((float) viewport.optDouble(2, 0));
            area.left += dpToPx((float) viewport.optDouble(3, 0));
        }
        // True only when the whole rect fits. Insets that leave an empty area make every rect
        // fail.
        return area.contains(rect);
    }

    /**
     * The margin filter check for an anchor rect. A null rect passes, so the caller's own null
     * check reports it.
     */
    public static boolean isWithinMargins(Activity activity, RectF rect, JSONArray marginFilter) {
        return rect == null || isInViewport(activity, rect, marginFilter);
    }

    /**
     * A square icon button placed by gravity and margins inside a FrameLayout. Null when there is
     * no icon.
     */
    public static ImageView createIconButton(Context context, String icon, int sizePx, int gravity, int top, int right, int bottom, int left) {
        if (icon == null || icon.isEmpty()) return null;
        ImageView button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx, gravity);
        // setMargins takes left, top, right, bottom; the parameters arrive as top, right, bottom,
        // left.
        params.setMargins(left, top, right, bottom);
        button.setLayoutParams(params);
        try {
            // Loads with the application context. If starting the load throws, it is logged and
            // the button is still returned, without an image.
            Glide.with(context.getApplicationContext()).load(icon).into(button);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return button;
    }

    public static void setIconLayout(ImageView view, int sizePx, int top, int right, int bottom, int left) {
        // The view must already have FrameLayout params, or this cast throws.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = sizePx;
        params.height = sizePx;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /**
     * Inflates the app layout with this name once, into the parent when one is given, so its
     * classes and resources are loaded before a step needs them.
     */
    public static void showView(String resName, Context context, ViewGroup parent) {
        try {
            int id = context.getResources().getIdentifier(resName, "layout", context.getPackageName());
            // getIdentifier returns 0 when the app has no such layout.
            if (id != 0) {
                // With no parent, the inflated view is dropped once built.
                LayoutInflater.from(context).inflate(id, parent, parent != null);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
