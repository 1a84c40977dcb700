package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;

import so.plotline.insights.FlowManager;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieHelper;
import so.plotline.insights.Models.ActionData;
import so.plotline.insights.Models.AnchorCriteria;
import so.plotline.insights.Models.ContainerStyle;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;

/**
 * Builds a step's content from its layout tree, one plain Android view per node. The returned
 * root is a FrameLayout whose only child is the view of step.layout.
 */
public class PipViewFactory {

    /**
     * Null when the step has no layout or a node cannot be built.
     */
    public static View createView(Context context, FlowStep step, FlowManager.ActionListener actionListener) {
        try {
            if (step == null || step.layout == null) return null;
            FrameLayout root = new FrameLayout(context);
            // The root fills its slot's width (a widget adds it to a horizontal LinearLayout)
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // If any node throws, the catch below returns null for the whole step.
            View content = buildNode(context, step, step.layout, actionListener);
            // The root node's own size: a width of 0 fills the root and a height of 0 wraps its
            // content.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size(step.layout.width, ViewGroup.LayoutParams.MATCH_PARENT),
                    size(step.layout.height, ViewGroup.LayoutParams.WRAP_CONTENT));
            setMargins(params, step.layout.margins);
            root.addView(content, params);
            return root;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public static View buildNode(Context context, FlowStep step, AnchorCriteria node, FlowManager.ActionListener actionListener) {
        View view;
        // A null type falls to the container case, like any unknown type.
        String type = node.type == null ? "" : node.type;
        switch (type) {
            case "TEXT":
            case "BUTTON":
                // Button extends TextView, so both share the text and color setup below.
                TextView text = type.equals("BUTTON") ? new Button(context) : new TextView(context);
                text.setText(node.content);
                // Only colors that ColorHelper accepts reach Color.parseColor, which throws on a
                // bad string.
                if (node.style != null && ColorHelper.isValidColor(node.style.textColor)) {
                    text.setTextColor(Color.parseColor(node.style.textColor));
                }
                // A font size of 0 or less keeps the view's default text size.
                if (node.style != null && node.style.fontSize > 0) {
                    // sp follows the system font scale, so only with shouldScaleFontSize; dp otherwise
                    text.setTextSize(Plotline.getShouldScaleFontSize() ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, node.style.fontSize);
                }
                view = text;
                break;
            case "IMAGE":
                ImageView image = new ImageView(context);
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (node.content != null && !node.content.isEmpty()) {
                    // The request is tied to the application context, so it is not bound to this
                    // activity's lifecycle.
                    Glide.with(context.getApplicationContext()).load(node.content).into(image);
                }
                view = image;
                break;
            case "VIDEO":
                view = new PipContentView(context, node);
                break;
            case "LOTTIE":
                LottieAnimationView lottie = new LottieAnimationView(context);
                // The animation loops forever.
                lottie.setRepeatCount(LottieDrawable.INFINITE);
                LottieHelper.loadAnimation(context, lottie, node.content);
                lottie.playAnimation();
                view = lottie;
                break;
            case "WEB":
            case "WEBVIEW":
                PlotlineWebView webView = new PlotlineWebView(context, node);
                webView.setActionListener(actionListener);
                webView.updateWidgetMode(step, node);
                view = webView;
                break;
            default:
                // Containers stack their children, vertically unless HORIZONTAL.
                LinearLayout container = new LinearLayout(context);
                boolean horizontal = "HORIZONTAL".equals(node.orientation);
                container.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                if (node.children != null) {
                    // A row's children wrap their width, a column's fill it
                    int defaultWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                    if (horizontal) {
                        defaultWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    // The children are added in list order, and each is built recursively with the
                    // same step and listener.
                    for (AnchorCriteria child : node.children) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size(child.width, defaultWidth),
                                size(child.height, ViewGroup.LayoutParams.WRAP_CONTENT));
                        setMargins(params, child.margins);
                        container.addView(buildNode(context, step, child, actionListener), params);
                    }
                }
                view = container;
                break;
        }
        // Style applies to every node type, containers included, after the type-specific setup.
        applyStyle(view, node.style);

        // A complete action (type and value) makes the node tappable. Missing proceed and dismiss
        // values default to true and false, as in FlowPipDialog.
        ActionData action = node.action;
        if (action != null && action.type != null && !action.type.isEmpty() && actionListener != null) {
            // Only the type must be non-empty. The value, extra and platform are passed on as they
            // are, null included.
            boolean proceed = action.proceed == null || action.proceed;
            boolean dismiss = action.dismiss != null && action.dismiss;
            view.setOnClickListener(v -> actionListener.onAction(step.id, action.type, action.value, action.extra, action.platform,
                    proceed, dismiss));
        }
        return view;
    }

    public static void applyStyle(View view, ContainerStyle style) {
        if (style == null) return;
        // Padding is top, right, bottom, left in dp. It is skipped unless there are exactly 4
        // values with a positive sum, so the view keeps its own padding.
        if (style.padding != null && style.padding.length == 4 && style.padding[0] + style.padding[1] + style.padding[2] + style.padding[3] > 0) {
            // setPadding takes left, top, right, bottom. For example, [4, 8, 4, 8] gives left 8,
            // top 4, right 8, bottom 4.
            view.setPadding((int) DisplayUtils.dpToPx(style.padding[3]), (int) DisplayUtils.dpToPx(style.padding[0]),
                    (int) DisplayUtils.dpToPx(style.padding[1]), (int) DisplayUtils.dpToPx(style.padding[2]));
        }
        boolean hasFill = ColorHelper.isValidColor(style.backgroundColor);
        boolean hasBorder = style.borderWidth > 0 && ColorHelper.isValidColor(style.borderColor);
        // With nothing to draw, the view keeps its own background.
        if (!hasFill && !hasBorder && style.cornerRadius == 0) return;
        GradientDrawable background = new GradientDrawable();
        // A border or corner radius on its own gets a transparent fill.
        background.setColor(hasFill ? Color.parseColor(style.backgroundColor) : Color.TRANSPARENT);
        background.setCornerRadius(DisplayUtils.dpToPx(style.cornerRadius));
        if (hasBorder) {
            background.setStroke((int) DisplayUtils.dpToPx(style.borderWidth), Color.parseColor(style.borderColor));
        }
        view.setBackground(background);
        // The default outline comes from the rounded background, so children are clipped to its
        // corners.
        if (style.cornerRadius > 0) {
            view.setClipToOutline(true);
        }
    }

    // A node size in dp: 0 keeps the default, -1 matches the parent.
    public static int size(float dp, int defaultSize) {
        // Any negative value matches the parent, not only -1.
        if (dp == 0) return defaultSize;
        if (dp < 0) return ViewGroup.LayoutParams.MATCH_PARENT;
        return (int) DisplayUtils.dpToPx(dp);
    }

    // Margins come as top, right, bottom, left in dp.
    public static void setMargins(ViewGroup.MarginLayoutParams params, float[] margins) {
        if (margins == null || margins.length != 4) return;
        // setMargins takes left, top, right, bottom, so index 3 (left) comes first.
        params.setMargins((int) DisplayUtils.dpToPx(margins[3]), (int) DisplayUtils.dpToPx(margins[0]),
                (int) DisplayUtils.dpToPx(margins[1]), (int) DisplayUtils.dpToPx(margins[2]));
    }

    /**
     * The first video view in the tree, depth first; null for a null root or no video.
     */
    public static PipContentView findPipContent(View root) {
        // A null root is no instance of either type and yields null. Earlier children's subtrees
        // are searched before later siblings.
        if (root instanceof PipContentView) return (PipContentView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                PipContentView found = findPipContent(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // The corner radius in px for a radius in dp.
    public static float getCornerRadius(Context context, float radiusDp) {
        // For example, 12 dp at density 2 gives 24 px.
        return radiusDp * context.getResources().getDisplayMetrics().density;
    }

    // The elevation in px for an item of this size in dp: 2% of the size.
    public static float getElevation(Context context, float sizeDp) {
        // For example, a 200 dp item gets 4 dp, which is 8 px at density 2.
        return sizeDp * 0.02f * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Clips the view to a rounded rect of the given radius and lifts it by the elevation, keeping
     * its own background.
     */
    public static void applyShape(View view, float corner, float elevation) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The outline reads the view's size each time it is asked for, so it follows
                // resizes.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), corner);
            }
        });
        // A radius of 0 leaves the content unclipped.
        view.setClipToOutline(corner > 0);
        view.setElevation(elevation);
    }
}
