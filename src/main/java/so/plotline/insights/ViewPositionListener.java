/*
 * Turns a resolved on-screen position for a step's target element into a view handle and passes it
 * to the step-ready listener. A null position, a rectangle outside the step's margin filter or a
 * null rectangle each remove the overlay, send a debug event and deliver a null handle, which the
 * listener treats as a rejection. Otherwise the step type selects a TooltipView, a coachmark
 * wrapped in StepViewHandle, or a BadgeFlowView, each wired to the same action listener.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

import so.plotline.insights.FlowManager.StepListener;
import so.plotline.insights.FlowManager.ActionListener;
import so.plotline.insights.FlowManager.ViewReadyListener;
import so.plotline.insights.FlowViews.BadgeView.BadgeFlowView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.FlowAudioPlayer;
import so.plotline.insights.FlowViews.FlowHaptics;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DebugParams;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;

public class ViewPositionListener implements PlotlineViewPositionCompleteListener {
    public final FlowStep step;
    /**
     * Receives the built handle or null; every path below calls it once, except the
     * legacy-material badge return and a step type the switch does not match.
     */
    public final ViewReadyListener stepReadyListener;
    public final FlowAudioPlayer audioPlayer;
    public final FlowHaptics haptics;
    public final Activity activity;
    public final StepListener flowCallback;
    /**
     * Handed to each built view, and read by CoachmarkViewListener and StepViewHandle, both of
     * which skip reporting when it is null.
     */
    public final ActionListener actionListener;

    public ViewPositionListener(FlowStep step, ViewReadyListener stepReadyListener,
                                 FlowAudioPlayer audioPlayer, FlowHaptics haptics,
                                 Activity activity, final StepListener callback,
                                final ActionListener actionListener) {
        this.step = step;
        this.stepReadyListener = stepReadyListener;
        this.audioPlayer = audioPlayer;
        this.haptics = haptics;
        this.activity = activity;
        this.flowCallback = callback;
        this.actionListener = actionListener;
    }

    @Override
    public void onViewReady(final ViewPosition position) {
        // Read once at the start, so every event sent from this call carries the same flow id.
        String flowId = Plotline.getInstance().getFlowStore().currentFlowId;
        if (position == null) {
            // When the element is not visible, the event goes to both the debug and the analytics
            // channel before the overlay is removed.
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE,
                    DebugParams.of("stepId", FlowStep.getStepId(step),
                            "flowId", flowId));
            DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_E_ELEMENT_NOT_VISIBLE,
                    new LinkedHashMap(DebugParams.of("stepId", FlowStep.getStepId(step),
                            "flowId", flowId)));
            FlowManager.removeOverlay();
            stepReadyListener.onViewReady(null, audioPlayer, haptics);
            return;
        }

        // Both rectangles are taken with the step's anchor alignment. targetRect feeds the margin
        // check, FlowManager.targetRect and the coachmark radius, and anchorRect feeds view
        // placement.
        final RectF targetRect = position.getRect(step.anchor.horizontal,
                step.anchor.vertical);
        final RectF anchorRect = position.getRect(step.anchor.horizontal,
                step.anchor.vertical);
        // Unlike the other rejections, this one also calls onStepFailed directly; the null-handle
        // path in StepReadyCallback only resets the shown flag and sends its own event.
        if (!DisplayUtils.isWithinMargins(activity, targetRect, step.marginFilter)) {
            if (flowCallback != null) {
                flowCallback.onStepFailed(step.id);
            }
            FlowManager.removeOverlay();
            stepReadyListener.onViewReady(null, audioPlayer, haptics);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER,
                    DebugParams.of("stepId", FlowStep.getStepId(step),
                            "flowId", flowId));
            return;
        }


        if (anchorRect != null && targetRect != null) {
            // Kept on the shared FlowManager instance, replacing the rectangle of any earlier
            // step.
            FlowManager.getInstance().targetRect = targetRect;

            // With the backdrop hidden, an existing disabled-tap overlay is removed after a 50 ms
            // delay on the main handler instead of at once.
            if (step.hideBackdrop && FlowManager.sDisabledTapView != null) {
                FlowManager.mainHandler.postDelayed(() -> {
                    FlowManager.removeOverlay();
                }, 50);
            }

            switch (step.type) {
                case "SPOTLIGHT":
                case "TOOLTIP":
                case "BANNER":
                    final TooltipView dialog = new TooltipView.Builder(activity)
                            .setStep(step)
                            .setAnchorRect(anchorRect)
                            .setTargetRect(targetRect)
                            .setActionListener(actionListener)
                            .build();
                    // Only tooltip-family steps that keep their backdrop look up a live anchor
                    // view. If the lookup returns null, the dialog is still delivered without one.
                    if (step.attachAnchorView && !step.hideBackdrop) {
                        final PlotlineViewPositionCallback callback = PlotlineInternal.getInstance().getPositionCallback();
                        final View view = callback.getView(activity, step.fragmentId, step.elementId,
                                step.elementSelector);
                        if (view != null) {
                            dialog.setAnchorView(view);
                        }
                    }
                    stepReadyListener.onViewReady(dialog, audioPlayer, haptics);
                    break;
                case "COACHMARK":
                    // Float edges are truncated toward zero when cast, so a left edge of 10.7
                    // becomes 10.
                    final Rect anchor = new Rect((int) anchorRect.left, (int) anchorRect.top,
                            (int) anchorRect.right,
                            (int) anchorRect.bottom);

                    // The radius is half the target width, converted by pxToDp and then truncated.
                    // For example, a target from x=40 to x=240 gives 100 px, which is then passed
                    // through pxToDp.
                    final CoachmarkBuilder builder = CoachmarkBuilder.create(anchor, "", "")
                            .setRadius((int) DisplayUtils.pxToDp((targetRect.right - targetRect.left) / 2.0F))
                            .setStep(step, activity)
                            .setActionListener(actionListener);
                    // The coachmark is hosted in the decor view, and the content view is passed to
                    // it separately.
                    final ViewGroup backdropContainer = (ViewGroup) activity.getWindow().getDecorView();

                    final ViewGroup.LayoutParams backdropParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    );

                    ViewGroup contentView = backdropContainer.findViewById(android.R.id.content);

                    final CoachmarkView coachView = new CoachmarkView(activity, backdropContainer,
                            contentView, builder,
                            new CoachmarkViewListener(this));
                    // Showing is deferred: coachView is only added to the decor view when the
                    // posted ShowStepRunnable calls show on this handle.
                    StepViewHandle handle = new StepViewHandle(this, backdropContainer, coachView, backdropParams);
                    stepReadyListener.onViewReady(handle, audioPlayer, haptics);
                    break;
                case "BADGE":
                    // In legacy-material mode, a badge step returns without calling
                    // stepReadyListener, so no handle is delivered, not even null.
                    if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        return;
                    }
                    // The badge attaches to the view that the position callback finds from the
                    // step's fragment id, element id and selector.
                    final PlotlineViewPositionCallback callback = PlotlineInternal.getInstance().getPositionCallback();
                    final View view = callback.getView(activity, step.fragmentId, step.elementId,
                            step.elementSelector);
                    final BadgeFlowView badgeFlowView = new BadgeFlowView(activity, view, step, actionListener);
                    stepReadyListener.onViewReady(badgeFlowView, audioPlayer, haptics);
                    break;
            }
        } else {
            // Reached when getRect returned null for the anchor alignment. It is handled like a
            // missing position, but with its own debug code and no analytics event.
            FlowManager.removeOverlay();
            stepReadyListener.onViewReady(null, audioPlayer, haptics);
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS, DebugParams.of("stepId", FlowStep.getStepId(step), "flowId", flowId));
        }
    }
}
