package so.plotline.insights.Modal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A spinner shown while a step loads; FlowManager dismisses it when the step is ready.
 */
public class PlotlineLoader extends Dialog {
    public PlotlineLoader(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        // Back and outside taps cannot close it; only its owner's dismiss does.
        setCancelable(false);
        // Only the spinner shows, with no dialog box around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
