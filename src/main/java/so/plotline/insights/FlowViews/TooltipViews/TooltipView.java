/*
 * A Builder collects the activity, step, rects and listener. The constructor builds the content
 * through PipViewFactory and an overlay FrameLayout that, for SPOTLIGHT, paints the dim layer
 * before its children and takes outside taps. show() refreshes the anchor from anchorView when one
 * is set, measures the content against the decor view's size, computes its margins and attaches
 * the overlay to the decor view. isShowing and dismiss both go by whether the overlay has a
 * parent. onAction forwards to the listener.
 */
package so.plotline.insights.FlowViews.TooltipViews;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.Models.FlowStep;

/**
 * TOOLTIP, SPOTLIGHT and BANNER: the step's content placed next to the anchor rect, below it when
 * it fits and above it otherwise, in an overlay on the decor view. A BANNER spans the width;
 * the others are centred on the anchor. SPOTLIGHT also dims the screen around the target, and
 * a tap on that dim area cancels the step; over the other types taps reach the app.
 */
public class TooltipView implements FlowManager.FlowViewHandle {
    public final Activity activity;
    public final FlowStep step;
    /**
     * Not final because show() replaces it with the anchor view's current bounds.
     */
    public RectF anchorRect;
    /**
     * Only read by the spotlight's dim drawing.
     */
    public final RectF targetRect;
    public final FlowManager.ActionListener actionListener;
    public final View content;
    public final FrameLayout overlay;
    public View anchorView;

    public TooltipView(Builder builder) {
        activity = builder.activity;
        step = builder.step;
        anchorRect = builder.anchorRect;
        targetRect = builder.targetRect;
        actionListener = builder.actionListener;
        content = PipViewFactory.createView(activity, step, actionListener);
        boolean spotlight = "SPOTLIGHT".equals(step.type);
        overlay = new FrameLayout(activity) {
            // The paint and path are made once per overlay and reset on each draw instead of being
            // allocated per frame.
            final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path dimPath = new Path();

            @Override
            protected void dispatchDraw(Canvas canvas) {
                if (spotlight) {
                    // Even-odd filling leaves the target rect undimmed.
                    dimPaint.setColor(0xB3000000);
                    dimPath.reset();
                    dimPath.setFillType(Path.FillType.EVEN_ODD);
                    dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                    // The target rect lies inside the full-screen rect, so under even-odd it is
                    // covered twice and left unfilled.
                    dimPath.addRect(targetRect, Path.Direction.CW);
                    canvas.drawPath(dimPath, dimPaint);
                }
                // Children are drawn after the dim, so the content sits on top of it, undimmed.
                super.dispatchDraw(canvas);
            }
        };
        if (spotlight) {
            overlay.setOnClickListener(v -> {
                dismiss();
                // Reported with the step id, no action, effect, redirect or platform,
                // shouldDismiss false and hasSubmit true.
                onAction(step.id, null, null, null, null, false, true);
            });
        }
        if (content != null) {
            // A clickable content view consumes its own taps, so taps on it never reach the
            // spotlight overlay's cancel listener.
            content.setClickable(true);
        }
    }

    // The live anchor view; when set, its current bounds are used at show time.
    public void setAnchorView(View view) {
        anchorView = view;
    }

    @Override
    public void show() {
        // PipViewFactory may return no view for the step, and then there is nothing to place.
        if (content == null) throw new IllegalStateException("Tooltip content could not be built");
        if (anchorView != null) {
            anchorRect = DisplayUtils.getBounds(anchorView);
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Before the first layout the decor view reports 0, so the screen size is used instead.
        int width = decor.getWidth() > 0 ? decor.getWidth() : DisplayUtils.getScreenWidth(activity, 0);
        int height = decor.getHeight() > 0 ? decor.getHeight() : DisplayUtils.getScreenHeight(activity, 0);
        boolean banner = "BANNER".equals(step.type);

        // A banner spans the width; a tooltip is at most that wide
        int widthMode = View.MeasureSpec.AT_MOST;
        int layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (banner) {
            widthMode = View.MeasureSpec.EXACTLY;
            layoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        content.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        int contentWidth = content.getMeasuredWidth();
        int contentHeight = content.getMeasuredHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!banner) {
            // Centred on the anchor, then clamped to the screen. For example, with width 1080 and
            // content 400 wide, a centre at 100 gives -100 and becomes 0, and a centre at 1000
            // gives 800 and becomes 680.
            int left = (int) (anchorRect.centerX() - contentWidth / 2f);
            params.leftMargin = Math.max(0, Math.min(left, width - contentWidth));
        }
        // For example, with height 2000, content 300 tall and an anchor spanning 1700 to 1800,
        // 2100 does not fit, so the top margin is 1700 - 300 = 1400, and never below 0.
        params.topMargin = anchorRect.bottom + contentHeight <= height
                ? (int) anchorRect.bottom
                : Math.max(0, (int) anchorRect.top - contentHeight);
        // After dismiss the content stays inside the overlay, so a later show must not add it a
        // second time.
        if (content.getParent() == null) {
            overlay.addView(content, params);
        }
        // Calling show while isShowing is true would add the overlay a second time, which a
        // ViewGroup refuses.
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void dismiss() {
        // Does nothing when the overlay is not attached.
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    @Override
    public boolean isShowing() {
        return overlay.getParent() != null;
    }

    @Override
    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
        // Without a listener the action is dropped.
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
        }
    }

    public static class Builder {
        public final Activity activity;
        public FlowStep step;
        public RectF anchorRect;
        public RectF targetRect;
        public FlowManager.ActionListener actionListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStep(FlowStep step) {
            this.step = step;
            return this;
        }

        // The rect the tooltip is placed against.
        public Builder setAnchorRect(RectF anchorRect) {
            this.anchorRect = anchorRect;
            return this;
        }

        // The rect a spotlight leaves clear.
        public Builder setTargetRect(RectF targetRect) {
            this.targetRect = targetRect;
            return this;
        }

        public Builder setActionListener(FlowManager.ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        /**
         * The step must be set before build, since the constructor reads its type.
         */
        public TooltipView build() {
            return new TooltipView(this);
        }
    }
}
