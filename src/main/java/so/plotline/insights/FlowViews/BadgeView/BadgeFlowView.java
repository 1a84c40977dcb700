/*
 * Shows a step as a badge and lets the flow manager hide it: show builds a BadgeDrawable, styles
 * it from step.layout and attaches it to anchorView; dismiss detaches it. The badge field is the
 * shared state: non-null while attached, null otherwise, and isShowing reads it. Actions are
 * forwarded unchanged to the listener.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

/**
 * BADGE: a material badge on the anchor view, showing the layout's content as its text (a dot
 * when empty) in the layout's colours. Without an anchor view nothing is shown.
 */
public class BadgeFlowView implements FlowManager.FlowViewHandle {
    public final Activity activity;
    public final View anchorView;
    public final FlowStep step;
    public final FlowManager.ActionListener actionListener;
    /**
     * Non-null only while the badge is attached.
     */
    public BadgeDrawable badge;

    public BadgeFlowView(Activity activity, View anchorView, FlowStep step, FlowManager.ActionListener actionListener) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.step = step;
        this.actionListener = actionListener;
    }

    @Override
    public void show() {
        if (anchorView == null) return;
        try {
            // Needs a MaterialComponents theme; other themes throw here and nothing is shown.
            badge = BadgeDrawable.create(activity);
            if (step.layout != null) {
                // Null or empty content sets no text, so the badge shows as a dot.
                if (step.layout.content != null && !step.layout.content.isEmpty()) {
                    badge.setText(step.layout.content);
                }
                // isValidColor guards Color.parseColor, which throws on a malformed colour string;
                // an invalid colour keeps the badge default.
                if (ColorHelper.isValidColor(step.layout.style.backgroundColor)) {
                    badge.setBackgroundColor(Color.parseColor(step.layout.style.backgroundColor));
                }
                if (ColorHelper.isValidColor(step.layout.style.textColor)) {
                    badge.setBadgeTextColor(Color.parseColor(step.layout.style.textColor));
                }
            }
            BadgeUtils.attachBadgeDrawable(badge, anchorView);
        } catch (Exception e) {
            // Reset on failure so isShowing reports false and dismiss does nothing.
            badge = null;
            DebugHelper.logException(e);
        }
    }

    @Override
    public void dismiss() {
        // Dismissing twice, or before a successful show, does nothing.
        if (badge == null) return;
        try {
            BadgeUtils.detachBadgeDrawable(badge, anchorView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Cleared even if detaching throws, so the view counts as hidden afterwards.
        badge = null;
    }

    @Override
    public boolean isShowing() {
        return badge != null;
    }

    @Override
    public void onAction(String stepId, String action, String effect, String redirect, String platform, Boolean shouldDismiss, Boolean hasSubmit) {
        if (actionListener != null) {
            actionListener.onAction(stepId, action, effect, redirect, platform, shouldDismiss, hasSubmit);
        }
    }
}
