/*
 * Shows a flow step as a small floating window over an activity, which the user can drag and
 * toggle between a compact view and a full-screen view. The constructor takes size, border and
 * margin data out of the step's layout, builds the content through PipViewFactory with overlay
 * icon buttons, and places the compact window. create returns no dialog for steps that contain a
 * video which disables this mode. Touches on the decor view feed a gesture detector for taps and
 * flings, and they also drag the window. animateToggle animates the window's size and position
 * through the setDialog setters, then applyFullLayout or applyPipLayout restyles the window,
 * background, padding and buttons, entering or leaving immersive mode when the media asks for full
 * screen.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.Objects;

import so.plotline.insights.FlowManager;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ActionData;
import so.plotline.insights.Models.AnchorCriteria;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.MediaConfig;
import so.plotline.insights.R;

public class FlowPipDialog extends Dialog implements View.OnTouchListener {

    /**
     * Receives the actions this dialog reports, each tagged with the step id; only the cancel and
     * back paths check it for null.
     */
    public FlowManager.ActionListener actionListener;
    public FlowStep flowStep;
    public View contentView;
    public FrameLayout container;
    public PipContentView pipContent;
    public ImageView closeButton;
    public ImageView expandButton;
    public ImageView actionButton;

    /**
     * Window background: transparent with rounded corners and an optional stroke in the compact
     * view, square and opaque in the full view.
     */
    public GradientDrawable background;
    /**
     * Corner radius, border width and border colour are copied from the layout style before the
     * style is cleared; the numbers are in dp and are converted when applied.
     */
    public int cornerRadius;
    public int borderWidth;
    public String borderColor;
    /**
     * True when the first child has no usable click action; taps then expand the window and the
     * close and expand icons are shown, otherwise taps run the click action.
     */
    public boolean showControls = true;

    public GestureDetector gestureDetector;
    /**
     * Scale applied to the touched view while a finger is down on the compact window.
     */
    public float touchScale = 1.0f;
    /**
     * Raw screen coordinates of the previous touch event, used to turn moves into window offsets.
     */
    public int lastTouchX, lastTouchY;
    /**
     * Layout margins in pixels, applied as insets from the anchored screen edges.
     */
    public int topMargin, rightMargin, bottomMargin, leftMargin;
    public int screenWidth, screenHeight;
    /**
     * Whole-display size used for fullscreen media, filled by measureScreen, which falls back to
     * the screen size.
     */
    public int fullscreenWidth, fullscreenHeight;
    /**
     * Compact size in pixels; it stays 300 by 300 unless sizeLayout finds a VIDEO node with
     * dimensions. The animation setters change the window, not these fields, so the fields keep
     * the compact size to return to.
     */
    public float dialogWidth = 300f;
    public float dialogHeight = 300f;
    /**
     * Flipped by animateToggle as soon as the animation starts, not when it ends.
     */
    public Boolean isExpanded = false ;
    public ActionData clickAction = null;
    /**
     * Media settings of the sized video node, or defaults; they set icon sizes, the icons used and
     * whether expanding goes fullscreen.
     */
    public MediaConfig mediaConfig = new MediaConfig();
    /**
     * Gap in pixels above a screen-wide copy of the video centred vertically; it is negative when
     * that video is taller than the screen.
     */
    public int videoTopOffset = 0;
    public int iconSizePx;
    public int expandIconSizePx;
    public int iconMarginPx;
    /**
     * Bar heights from the platform's dimension resources; they stay 0 when the resource is not
     * found.
     */
    public int statusBarHeight = 0;
    public int navigationBarHeight = 0;

    /**
     * Callers must check for null, which is returned when any VIDEO node in the layout tree
     * disables this mode.
     */
    public static FlowPipDialog create(Activity activity, FlowManager.ActionListener actionListener, FlowStep flowStep) {
        if (hasPipDisabledVideo(flowStep.layout)) {
            return null;
        }
        return new FlowPipDialog(activity, actionListener, flowStep);
    }

    public FlowPipDialog(@NonNull Activity activity, FlowManager.ActionListener actionListener, FlowStep flowStep) {
        super(activity, R.style.plotline_pip_transparent);
        // Not focusable, so the window does not take key input focus from the activity beneath it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.actionListener = actionListener;
        this.flowStep = flowStep;
        // The screen size must be read before measureScreen, which falls back to it.
        this.screenHeight = DisplayUtils.getScreenHeight();
        this.screenWidth = DisplayUtils.getScreenWidth();
        measureScreen(activity);
        getWindow().setBackgroundDrawable( new ColorDrawable(android.graphics.Color.TRANSPARENT) );

        // Get click action
        if (flowStep.layout.children.size() > 0) {
            // Only the first child is read; its action, and that action's type and value, must be
            // non-null.
            clickAction = flowStep.layout.children.get(0).action;
            showControls = clickAction.type.isEmpty() || clickAction.value.isEmpty();
        }

        // Get border data
        cornerRadius = flowStep.layout.style.cornerRadius;
        // The values are moved off the style and zeroed there, so the view PipViewFactory later
        // builds from this step gets zeros and the dialog background draws them instead; the step
        // object stays changed afterwards.
        flowStep.layout.style.cornerRadius = 0;
        borderWidth = flowStep.layout.style.borderWidth;
        flowStep.layout.style.borderWidth = 0;
        borderColor = flowStep.layout.style.borderColor;
        flowStep.layout.style.borderColor = "";

        // Reset margins, will be managed by the modal.
        topMargin = (int) DisplayUtils.dpToPx(flowStep.layout.margins[0]);
        rightMargin = (int) DisplayUtils.dpToPx(flowStep.layout.margins[1]);
        bottomMargin = (int) DisplayUtils.dpToPx(flowStep.layout.margins[2]);
        leftMargin = (int) DisplayUtils.dpToPx(flowStep.layout.margins[3]);
        // Margins are ordered top, right, bottom, left. They are zeroed on the layout so the
        // content does not apply them, and applyPipLayout uses the pixel copies as window offsets.
        flowStep.layout.margins[0] = 0f;
        flowStep.layout.margins[1] = 0f;
        flowStep.layout.margins[2] = 0f;
        flowStep.layout.margins[3] = 0f;

        // Cancel sends the same report as onBackPressed: no action type, with the last flag set to
        // true.
        setOnCancelListener(dialogInterface -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.id, null, null, null, null, false, true);
            }
        });

        // sizeLayout must run before the icon sizes and the expand button's top offset below,
        // because it replaces mediaConfig and sets videoTopOffset.
        sizeLayout(flowStep.layout);
        container = new FrameLayout(activity);

        ViewGroup.LayoutParams containerLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerLP);

        getWindow().setLayout((int) dialogWidth, (int) dialogHeight);
        background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);

        iconSizePx = (int) DisplayUtils.dpToPx(mediaConfig.iconSize);
        expandIconSizePx = (int) DisplayUtils.dpToPx(mediaConfig.expandIconSize);
        iconMarginPx = (int) DisplayUtils.dpToPx(mediaConfig.iconMargin);
        closeButton = DisplayUtils.createIconButton(activity, mediaConfig.closeIcon, iconSizePx, Gravity.RIGHT | Gravity.TOP, iconMarginPx, iconMarginPx, 0, 0);
        expandButton = DisplayUtils.createIconButton(activity, mediaConfig.expandIcon, expandIconSizePx, Gravity.RIGHT | Gravity.TOP, iconMarginPx + videoTopOffset, iconMarginPx, 0, 0);
        actionButton = DisplayUtils.createIconButton(activity, mediaConfig.actionIcon, iconSizePx, Gravity.LEFT | Gravity.TOP, iconMarginPx, 0, 0, iconMarginPx);

        contentView = PipViewFactory.createView(activity, flowStep, actionListener);
        pipContent = PipViewFactory.findPipContent(contentView);
        // If the factory builds no view, the constructor stops here, and no buttons, layout or
        // gesture detector are set up.
        if (contentView == null) return;
        container.addView(contentView);

        // Close and expand both toggle the view; applyPipLayout and applyFullLayout decide which
        // of them is visible.
        if (closeButton != null && showControls) {
            container.addView(closeButton);
            closeButton.setOnClickListener(view -> animateToggle());
        }
        if (expandButton != null && showControls) {
            container.addView(expandButton);
            expandButton.setOnClickListener(view -> animateToggle());
        }
        // The action icon does not depend on showControls; it reports the step with the last two
        // flags set to true.
        if (actionButton != null) {
            container.addView(actionButton);
            actionButton.setOnClickListener(view -> {
                actionListener.onAction(flowStep.id, null, null, null, null, true, true);
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getWindow().setElevation(10);
        }

        setContentView(container);
        // The dialog starts compact, so the compact layout is applied once here.
        applyPipLayout();

        // The window animation style is chosen by the horizontal anchor.
        if (flowStep.layout.horizontalAnchor.equals("START")) {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }

        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Taps while expanded do nothing. On the compact window a tap expands it when
                // controls are shown, or else runs the click action.
                if (!isExpanded && showControls) {
                    animateToggle();
                } else if (!isExpanded && clickAction != null) {
                    // A missing proceed value defaults to true and a missing dismiss value
                    // defaults to false.
                    actionListener.onAction(flowStep.id, clickAction.type, clickAction.value, clickAction.extra, clickAction.platform, clickAction.proceed != null ? clickAction.proceed : true, clickAction.dismiss != null ? clickAction.dismiss : false);
                }
                return true;
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any fling while expanded collapses the window.
                if (isExpanded) {
                    animateToggle();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    /**
     * Walks the layout tree depth first and stops descending at a VIDEO node with non-zero
     * dimensions; the walk goes on through siblings, so the last such node reached sets the
     * result.
     */
    public final void sizeLayout(AnchorCriteria layout) {
        if (layout == null) return;

        // maxWidth is read before the type check, so every visited node needs a media object.
        int maxWidth = (int) DisplayUtils.dpToPx(layout.media.maxWidth);
        if (layout.type.equals("VIDEO") && layout.media.height != 0 && layout.media.width != 0) {
            mediaConfig = layout.media;
            dialogWidth = maxWidth;
            dialogHeight = layout.media.height * maxWidth / layout.media.width;

            // Example: maxWidth gives 400 px and the video is 1600 by 900, so the window becomes
            // 400 by 225; on a 1200 by 2375 screen the full-width video is 675 tall and
            // videoTopOffset is (2375 - 675) / 2 = 850.
            int videoHeight = layout.media.height * screenWidth / layout.media.width ;
            videoTopOffset = (screenHeight - videoHeight) / 2;
        } else {
            for (AnchorCriteria child: layout.children) {
                sizeLayout(child);
            }
        }
    }

    /**
     * Starts from the window's current size and position, so a dragged compact window animates
     * from where it sits.
     */
    public final void animateToggle() {
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        int startWidth = params.width;
        int startHeight = params.height;
        int startX = params.x;
        int startY = params.y;

        // Expanding targets the full display for fullscreen media and otherwise the screen size,
        // centred at offset 0, 0.
        int endWidth = mediaConfig.fullscreen ? fullscreenWidth : screenWidth;
        int endHeight = mediaConfig.fullscreen ? fullscreenHeight : screenHeight;
        if (isExpanded) endWidth = (int) dialogWidth;
        if (isExpanded) endHeight = (int) dialogHeight;
        // Collapsing ignores anchor and margins: on a 1080 by 2340 screen with a 300 by 300
        // window, x = -780 / 2 + 40 = -350 and y = 2040 / 2 - 40 = 980, near the bottom-left
        // corner. onAnimationEnd then re-places the window through applyPipLayout.
        int endX = isExpanded ? (int) (-(screenWidth - dialogWidth) / 2) + 40 : 0;
        int endY = isExpanded ? (int) ((screenHeight - dialogHeight) / 2) - 40 : 0;

        String action = isExpanded ? "COLLAPSE" : "EXPAND";
        // Reports the transition before animating. The action name is the transition about to run.
        actionListener.onAction(flowStep.id, action, action, null, "ANDROID", false, false);

        // Immersive mode is entered before growing so the window can extend over the system bars
        // during the animation; leaving it waits for applyPipLayout.
        if (!isExpanded && mediaConfig.fullscreen) {
            enterImmersive();
        }

        // Each animator drives a property by name and also calls the same setter from its update
        // listener; those setters change the window and content, not the dialogWidth and
        // dialogHeight fields.
        ObjectAnimator width = ObjectAnimator.ofInt(this, "dialogWidth", startWidth, endWidth);
        width.addUpdateListener(valueAnimator -> setDialogWidth((Integer) valueAnimator.getAnimatedValue()));

        ObjectAnimator height = ObjectAnimator.ofInt(this, "dialogHeight", startHeight, endHeight);
        height.addUpdateListener(valueAnimator -> setDialogHeight((Integer) valueAnimator.getAnimatedValue()));

        ObjectAnimator x = ObjectAnimator.ofInt(this, "dialogX", startX, endX);
        x.addUpdateListener(valueAnimator -> setDialogX((Integer) valueAnimator.getAnimatedValue()));

        ObjectAnimator y = ObjectAnimator.ofInt(this, "dialogY", startY, endY);
        y.addUpdateListener(valueAnimator -> setDialogY((Integer) valueAnimator.getAnimatedValue()));

        AnimatorSet set = new AnimatorSet();
        // All four animators run together for 50 ms.
        set.setDuration(50);
        set.playTogether(width, height, x, y);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isExpanded) {
                    applyFullLayout();
                } else {
                    applyPipLayout();
                }
                refreshViews();
            }
        });
        set.start();

        // The flag is flipped right after start() returns, so by the time onAnimationEnd runs it
        // already holds the new state. A true value there means the dialog has just expanded,
        // which is why that branch applies the full layout.
        isExpanded = !isExpanded;
    }

    /**
     * Redraws and re-measures the content and container after their layout parameters have
     * changed.
     */
    public final void refreshViews() {
        contentView.invalidate();
        container.invalidate();
        contentView.requestLayout();
        container.requestLayout();
    }

    /**
     * For fullscreen media, padding is cleared first to remove the bar padding that
     * applyFullLayout added.
     */
    public final void applyPipLayout() {
        if (mediaConfig.fullscreen) exitImmersive();
        getWindow().setLayout((int) dialogWidth, (int) dialogHeight);
        background.setCornerRadius(DisplayUtils.dpToPx(cornerRadius));
        background.setColor(Color.TRANSPARENT);
        if (mediaConfig.fullscreen) container.setPadding(0, 0, 0 ,0);

        // Both a positive width and a colour that ColorHelper accepts are needed; the container is
        // then padded by the stroke width so the content sits inside the stroke.
        if (borderWidth > 0 && ColorHelper.isValidColor(borderColor)) {
            int width = (int) DisplayUtils.dpToPx(borderWidth);
            int color = android.graphics.Color.parseColor(borderColor);
            container.setPadding(width, width, width, width);
            background.setStroke(width, color);
        }
        getWindow().setBackgroundDrawable(background);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // With no gravity, x and y are offsets from the screen centre. Example: a 1080-wide
        // screen, a 300-wide window and leftMargin 32 give x = -780 / 2 + 32 = -358, which puts
        // the left edge 32 px from the screen edge; END anchoring gives 390 - rightMargin.
        params.gravity = Gravity.NO_GRAVITY;

        if (flowStep.layout.horizontalAnchor.equals("START")) {
            params.x = (int) (-(screenWidth - dialogWidth) / 2) + leftMargin;
        } else {
            params.x = (int) ((screenWidth - dialogWidth) / 2) - rightMargin;
        }

        // Any vertical anchor other than BOTTOM is placed from the top.
        if (flowStep.layout.verticalAnchor.equals("BOTTOM")) {
            params.y = (int) ((screenHeight - dialogHeight) / 2) - bottomMargin;
        } else {
            params.y = (int) (-(screenHeight - dialogHeight) / 2) + topMargin;
        }

        getWindow().setAttributes(params);

        // The content is resized to the compact size so it matches the window.
        ViewGroup.LayoutParams contentLP = contentView.getLayoutParams();
        contentLP.width = (int) dialogWidth;
        contentLP.height = (int) dialogHeight;
        contentView.setLayoutParams(contentLP);

        if (closeButton != null && showControls) {
            closeButton.setVisibility(View.VISIBLE);
        }
        // In the compact view only the close icon shows, and the expand icon stays hidden until
        // applyFullLayout.
        if (expandButton != null && showControls) {
            expandButton.setVisibility(View.GONE);
        }
        if (actionButton != null) {
            // The action icon is put back to its compact size and top-left margins.
            DisplayUtils.setIconLayout(actionButton, iconSizePx, iconMarginPx, 0, 0, iconMarginPx);
        }

        if (pipContent != null) {
            // isExpanded is false here both at construction and after a collapse, because
            // animateToggle flips it before this runs.
            pipContent.onLayoutChanged(isExpanded, borderWidth);
        }
    }

    public final void applyFullLayout() {
        // The full view uses the whole display for fullscreen media and the screen size otherwise,
        // positioned at offset 0, 0.
        int fsWidth = mediaConfig.fullscreen ? fullscreenWidth : screenWidth;
        int fsHeight = mediaConfig.fullscreen ? fullscreenHeight : screenHeight;

        if (mediaConfig.fullscreen) enterImmersive();
        getWindow().setLayout(fsWidth, fsHeight);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.NO_GRAVITY;
        getWindow().setAttributes(params);

        background.setCornerRadius(0);
        // The background defaults to black and is replaced by the layout colour only when that
        // colour is valid and not fully transparent.
        background.setColor(Color.BLACK);

        // Use the layout's own background colour when one is set.
        if (ColorHelper.isValidColor(flowStep.layout.style.backgroundColor) && ColorHelper.getAlpha(flowStep.layout.style.backgroundColor) != 0) {
            background.setColor(android.graphics.Color.parseColor(flowStep.layout.style.backgroundColor));
        }

        int statusBar = mediaConfig.fullscreen ? statusBarHeight : 0;
        int navigationBar = mediaConfig.fullscreen ? navigationBarHeight : 0;
        // For fullscreen media the container is padded by the bar heights, so the content stays
        // clear of the bars while the background fills behind them.
        container.setPadding(0, statusBar, 0, navigationBar);

        background.setStroke(0, 0);
        getWindow().setBackgroundDrawable(background);

        ViewGroup.LayoutParams contentLP  = contentView.getLayoutParams();
        contentLP.width = fsWidth;
        // Content height subtracts that padding; for example, a 2400-pixel display with 63 px and
        // 126 px bars gives 2211.
        contentLP.height = fsHeight - statusBar - navigationBar;

        // Icons line up with the top of the centred video; a negative offset, from a video taller
        // than the screen, is clamped to 0 here.
        int top = iconMarginPx + Math.max(0, videoTopOffset);
        if (closeButton != null && showControls) {
            closeButton.setVisibility(View.GONE);
        }
        if (expandButton != null && showControls) {
            expandButton.setVisibility(View.VISIBLE);
            if (mediaConfig.fullscreen) DisplayUtils.setIconLayout(expandButton, expandIconSizePx, top, iconMarginPx, 0, 0);
        }
        if (actionButton != null) {
            if (mediaConfig.fullscreen) {
                DisplayUtils.setIconLayout(actionButton, expandIconSizePx, top, 0, 0, iconMarginPx);
            } else {
                // Without fullscreen the offset is used unclamped.
                DisplayUtils.setIconLayout(actionButton, expandIconSizePx, iconMarginPx + videoTopOffset, 0, 0, iconMarginPx);
            }
        }

        contentView.setLayoutParams(contentLP);

        if (pipContent != null) {
            pipContent.onLayoutChanged(isExpanded, borderWidth);
        }
    }

    /**
     * Bar heights come from the platform's dimension resources. The display size comes from
     * WindowMetrics bounds on R and later, or from real display metrics on Jelly Bean MR1 and
     * later. If neither applies or either throws, it falls back to screenWidth and screenHeight,
     * which must already be set.
     */
    public final void measureScreen(Activity activity) {
        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
            resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception exception) {
            DebugHelper.logException(exception);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
                Rect sizeRect = metrics.getBounds();
                fullscreenWidth = sizeRect.width();
                fullscreenHeight = sizeRect.height();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                fullscreenWidth = metrics.widthPixels;
                fullscreenHeight = metrics.heightPixels;
                return;
            }
        } catch (Exception exception) {
            DebugHelper.logException(exception);
        }

        fullscreenWidth = screenWidth;
        fullscreenHeight = this.screenHeight;
    }

    /**
     * Lets the window ignore screen limits, lays the decor out behind transparent status and
     * navigation bars, and on P and later extends into short-edge display cutouts; a failure is
     * logged, and steps already applied stay in place.
     */
    public final void enterImmersive() {
        try {
            Window window = getWindow();
            if (window == null) { return; }

            // Let the window extend outside the screen bounds
            window.addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            View decor = window.getDecorView();

            // Lay the content out behind the system bars
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        } catch (Exception exception) {
            DebugHelper.logException(exception);
        }
    }

    /**
     * Reverses the no-limits flag, the system UI flags and the cutout mode set by enterImmersive,
     * logging any failure.
     */
    public final void exitImmersive() {
        try {
            Window window = getWindow();
            if (window == null) { return; }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            View decor = window.getDecorView();

            // Restore default visibility
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                window.setAttributes(lp);
            }
        } catch (Exception exception) {
            DebugHelper.logException(exception);
        }
    }

    /**
     * Depth-first search that returns true at the first VIDEO node whose media disables this mode;
     * every node needs a type and children, and media is read only on VIDEO nodes.
     */
    public static Boolean hasPipDisabledVideo(AnchorCriteria anchorCriteria) {
        if (anchorCriteria.type.equals("VIDEO") && anchorCriteria.media.disablePip) {
            return true;
        }
        for (AnchorCriteria child: anchorCriteria.children) {
            if (hasPipDisabledVideo(child)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener sits on the decor view, so onTouch sees touches anywhere in the window;
        // not-touch-modal passes touches outside the window to the windows behind it.
        getWindow().getDecorView().setOnTouchListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    @Override
    public void onBackPressed() {
        // super cancels a cancelable dialog, which also runs the cancel listener set in the
        // constructor.
        super.onBackPressed();
        if (actionListener != null) {
            actionListener.onAction(flowStep.id, null, null, null, null, false, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Volume up presses the content's sound button when one exists, and the key still goes on
        // to the default handling.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (pipContent != null && pipContent.soundButton != null) {
                pipContent.soundButton.callOnClick();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event is fed to the detector first so taps and flings are recognised alongside the
        // drag handling below. A dialog left without content has no detector.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isExpanded) {
                    // The scale gives touch feedback only in the compact state.
                    touchScale = 1.05f;
                    view.setScaleX(1.05f);
                    view.setScaleY(touchScale);
                }
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                // Each press resets the window to the compact size.
                if (!isExpanded) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.width = (int) dialogWidth;
                    params.height = (int) dialogHeight;
                    getWindow().setAttributes(params);
                } else {
                    // While expanded the last position is zeroed, and moves are ignored in this
                    // state.
                    lastTouchX = 0;
                    lastTouchY = 0;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!isExpanded) {
                    touchScale = 1.0f;
                    view.setScaleX(1.0f);
                    view.setScaleY(touchScale);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isExpanded) {
                    // Moves shift the window by the raw finger delta: pressing at (500, 800) and
                    // moving to (520, 790) adds 20 to x and -10 to y.
                    int dx = (int) event.getRawX() - lastTouchX;
                    int dy = (int) event.getRawY() - lastTouchY;

                    if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.x += dx;
                        params.y += dy;
                        getWindow().setAttributes(params);
                    }

                    lastTouchX = (int) event.getRawX();
                    lastTouchY = (int) event.getRawY();
                }
                break;
        }

        // Every event is consumed.
        return true;
    }

    /**
     * Called on each frame of the width animation so the window and the content widths follow; a
     * null window throws in requireNonNull and, like any failure here, is only logged.
     */
    public void setDialogWidth(int width) {
        try {
            WindowManager.LayoutParams params = Objects.requireNonNull(getWindow()).getAttributes();
            params.width = width;
            getWindow().setAttributes(params);

            ViewGroup.LayoutParams contentLP = contentView.getLayoutParams();
            contentLP.width = width;
            // Only the width follows here; setDialogHeight sets the height.
            contentView.setLayoutParams(contentLP);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    public void setDialogHeight(int height) {
        try {
            WindowManager.LayoutParams params = Objects.requireNonNull(getWindow()).getAttributes();
            params.height = height;
            getWindow().setAttributes(params);

            ViewGroup.LayoutParams contentLP = contentView.getLayoutParams();
            // Only the height follows here; setDialogWidth sets the width.
            contentLP.height = height;
            contentView.setLayoutParams(contentLP);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    /**
     * Sets the window's horizontal offset from the centre; failures are logged.
     */
    public void setDialogX(int x) {
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.x = x;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }

    /**
     * Sets the window's vertical offset from the centre; failures are logged.
     */
    public void setDialogY(int y) {
        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.y = y;
            getWindow().setAttributes(params);
        } catch (Exception e) {
            DebugHelper.log(e.getMessage());
        }
    }
}
