package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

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

    public FloatingButtonDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.plotline_floating_button);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM | Gravity.END);
        // Touches outside the button reach the app.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(false);
        captureButton = findViewById(R.id.plotlinefloatingbutton_capture);
        details = findViewById(R.id.plotlinefloatingbutton_details);
        findViewById(R.id.plotlinefloatingbutton_logo).setOnClickListener(v -> {
            if (expanded) collapse(); else expand();
        });
        // TODO(capture): dragging the button.
    }

    /** One dialog per activity: a new activity gets a new dialog. */
    public static FloatingButtonDialog getInstance(Activity activity) {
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
