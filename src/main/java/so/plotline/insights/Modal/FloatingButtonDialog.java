package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import so.plotline.insights.FlowManager;
import so.plotline.insights.R;

/**
 * The test user's floating button: a small non-modal dialog over the app with the current page
 * name and a capture button. Expanded shows the name and the button; collapsed only the logo.
 */
public class FloatingButtonDialog extends Dialog {
    public static FloatingButtonDialog instance;
    // Static so the state outlives the dialog of an earlier activity.
    public static boolean expanded = true;

    public final View captureButton;
    public final View details;
    // Where a touch on the logo went down, and whether it has moved past the touch slop since
    public float downX;
    public float downY;
    public boolean dragging;

    public FloatingButtonDialog(Activity activity) {
        super(activity);
        // getInstance compares the owner activity to decide whether this dialog can be reused.
        setOwnerActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.plotline_floating_button);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // With BOTTOM|END gravity the window x and y are measured from the bottom-right corner, so
        // larger offsets move the button left and up.
        window.setGravity(Gravity.BOTTOM | Gravity.END);
        // Touches outside the button reach the app.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Left undimmed so the app stays fully visible behind the button.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(false);
        captureButton = findViewById(R.id.plotlinefloatingbutton_capture);
        details = findViewById(R.id.plotlinefloatingbutton_details);
        View logo = findViewById(R.id.plotlinefloatingbutton_logo);
        logo.setOnClickListener(v -> {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        });
        // Dragging the logo moves the button; a tap toggles it. The offset from the bottom-right
        // corner is kept in FlowManager, so the next activity's button opens where this one was.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        logo.setOnTouchListener((v, e) -> {
            FlowManager fm = FlowManager.getInstance();
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Adding the current offset lets downX minus rawX give the new offset. For
                // example, with offset 100, a touch down at 500 and a move to 450, the offset
                // becomes 150.
                downX = e.getRawX() + fm.offsetX;
                downY = e.getRawY() + fm.offsetY;
                dragging = false;
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Before dragging starts the offset is unchanged, so this is the distance from the
                // down point. Once dragging it is 0, but dragging stays true until the next down.
                if (Math.hypot(downX - fm.offsetX - e.getRawX(), downY - fm.offsetY - e.getRawY()) > slop) {
                    dragging = true;
                }
                if (dragging) {
                    fm.offsetX = downX - e.getRawX();
                    fm.offsetY = downY - e.getRawY();
                    place();
                }
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP && !dragging) {
                // Every event is consumed here, so this is the only way a tap reaches the logo's
                // click listener.
                v.performClick();
            }
            return true;
        });
        place();
    }

    public void place() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Offsets are cut to whole pixels; fractions are dropped.
        params.x = (int) FlowManager.getInstance().offsetX;
        params.y = (int) FlowManager.getInstance().offsetY;
        getWindow().setAttributes(params);
    }

    /** One dialog per activity: a new activity gets a new dialog. */
    public static FloatingButtonDialog getInstance(Activity activity) {
        // Compared by identity. The earlier activity's dialog is replaced, not dismissed here.
        if (instance == null || instance.getOwnerActivity() != activity) {
            instance = new FloatingButtonDialog(activity);
        }
        return instance;
    }

    public static boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        details.setVisibility(View.VISIBLE);
    }

    public void collapse() {
        expanded = false;
        details.setVisibility(View.GONE);
    }
}
