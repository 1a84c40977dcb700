package so.plotline.insights.FlowViews.Overlay;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.PipViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;

/**
 * Wraps a slide's view and lays canvas elements over it, each built from its layout by
 * PipViewFactory and placed at its position given as fractions of the overlay's size.
 */
public class OverlayView extends FrameLayout {

    public FlowStep flowStep;
    public FlowManager.ActionListener actionListener;

    public OverlayView(Context context) {
        super(context);
    }

    /**
     * Returns a new overlay holding content at full size, or null when content cannot be added
     * (for example because it already has a parent).
     */
    public static OverlayView wrap(View content) {
        try {
            OverlayView overlay = new OverlayView(content.getContext());
            overlay.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return overlay;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public void setFlowStep(FlowStep step) {
        flowStep = step;
    }

    public void setActionListener(FlowManager.ActionListener listener) {
        actionListener = listener;
    }

    /**
     * Call after layout, since the position is computed from the current size. A zero width or
     * height wraps the element's content.
     */
    public void addCanvasElement(CanvasElement element) {
        try {
            // A throwaway step with just the id and the element's layout, so only the element is
            // built. flowStep must be set first.
            FlowStep step = new FlowStep();
            step.id = flowStep.id;
            step.layout = element.layout;
            View view = PipViewFactory.createView(getContext(), step, actionListener);
            if (view == null) return;

            int width = LayoutParams.WRAP_CONTENT;
            if (element.width > 0) {
                // A fraction of the current size: width 0.5 on a 400 px overlay is 200 px. Before
                // layout the size is 0, so this gives 0 px.
                width = (int) (element.width * getWidth());
            }
            int height = LayoutParams.WRAP_CONTENT;
            if (element.height > 0) {
                height = (int) (element.height * getHeight());
            }
            LayoutParams params = new LayoutParams(width, height);
            // x 0.25 on 400 px gives a 100 px left margin.
            params.leftMargin = (int) (element.x * getWidth());
            params.topMargin = (int) (element.y * getHeight());
            addView(view, params);
        } catch (Exception e) {
            // Any failure, including a null flowStep, is logged and the element is skipped.
            DebugHelper.logException(e);
        }
    }
}
