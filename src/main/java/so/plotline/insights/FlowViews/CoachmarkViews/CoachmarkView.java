/*
 * Draws a dim layer over its whole area with a clear circle around the anchor, places the step's
 * content in a band above or below that circle, and turns the lift of any touch on the layer into
 * a dismissal. Touches are consumed so nothing beneath reacts. The showing flag, set on attach and
 * cleared by dismiss, guards against a second dismissal, and the listener hears shown, dismissed
 * by user and dismissed in that order.
 */
package so.plotline.insights.FlowViews.CoachmarkViews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.Helpers.DebugHelper;

/**
 * Covers the decor view with a dim backdrop that leaves a circle around the anchor clear, and
 * shows the step's content below the anchor, or above it when there is more room there. A tap
 * on the backdrop dismisses it.
 */
public class CoachmarkView extends FrameLayout {
    public final ViewGroup backdropContainer;
    public final ViewGroup contentView;
    public final CoachmarkBuilder builder;
    public final CoachmarkViewListener listener;
    public View stepView;
    public boolean showing = false;
    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path dimPath = new Path();

    public CoachmarkView(Activity activity, ViewGroup backdropContainer, ViewGroup contentView, CoachmarkBuilder builder, CoachmarkViewListener listener) {
        super(activity);
        this.backdropContainer = backdropContainer;
        this.contentView = contentView;
        this.builder = builder;
        this.listener = listener;
        // FrameLayout skips onDraw by default; without this the dim layer and its circle are never
        // drawn.
        setWillNotDraw(false);
        dimPaint.setColor(0xB3000000);
        stepView = PipViewFactory.createView(activity, builder.step, builder.actionListener);
        if (stepView != null) {
            // Taps on the content stay with it instead of dismissing the coachmark.
            stepView.setClickable(true);
            // Before layout the container height is 0, so the activity's display height is used
            // instead.
            int screenHeight = backdropContainer.getHeight();
            if (screenHeight <= 0) {
                screenHeight = DisplayUtils.getScreenHeight(activity, 0);
            }
            // Equivalent to top + bottom <= height: content goes below when the anchor's centre is
            // in the upper half, ties included. With height 2000 and anchor 300..400, 400 <= 1700
            // puts it below with topMargin 400; with anchor 1500..1600, 1600 <= 500 fails, so it
            // sits above with bottomMargin 2000 - 1500 = 500.
            boolean below = builder.anchor.bottom <= screenHeight - builder.anchor.top;
            int gravity = Gravity.BOTTOM;
            if (below) {
                gravity = Gravity.TOP;
            }
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity);
            if (below) {
                params.topMargin = builder.anchor.bottom;
            } else {
                // Clamped at 0 for an anchor whose top lies past the measured height.
                params.bottomMargin = Math.max(0, screenHeight - builder.anchor.top);
            }
            addView(stepView, params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showing = true;
        if (listener != null) {
            listener.onCoachmarkShown(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Even-odd filling leaves the circle around the anchor undimmed.
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // The radius goes from dp to px with the system density, centred on the anchor's exact
        // middle.
        dimPath.addCircle(builder.anchor.exactCenterX(), builder.anchor.exactCenterY(), DisplayUtils.dpToPx(builder.radius), Path.Direction.CW);
        canvas.drawPath(dimPath, dimPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a touch counts, and only while attached and not yet dismissed.
        if (event.getAction() == MotionEvent.ACTION_UP && showing) {
            if (listener != null) {
                listener.onCoachmarkDismissedByUser(this, true);
            }
            dismiss(true);
        }
        // Returning true for every event keeps touches on the backdrop from reaching views
        // beneath.
        return true;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Removes the coachmark, fading out when animated. The listener hears of it once.
     */
    public void dismiss(boolean animate) {
        if (!showing) return;
        // Cleared before removal so a repeated call, or a tap during the fade, returns early.
        showing = false;
        try {
            if (animate) {
                animate().alpha(0f).setDuration(200).withEndAction(this::removeFromParent).start();
            } else {
                removeFromParent();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Called right away, not after the 200 ms fade ends.
        if (listener != null) {
            listener.onCoachmarkDismissed(this);
        }
    }

    public final void removeFromParent() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Hears when the coachmark is shown and dismissed. Subclasses override what they need.
     */
    public static class CoachmarkViewListener {
        public void onCoachmarkShown(CoachmarkView coachmarkView) {
        }

        public void onCoachmarkDismissedByUser(CoachmarkView coachmarkView, boolean didDismissClick) {
        }

        public void onCoachmarkDismissed(CoachmarkView coachmarkView) {
        }
    }
}
