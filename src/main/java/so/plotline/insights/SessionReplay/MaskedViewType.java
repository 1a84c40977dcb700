package so.plotline.insights.SessionReplay;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View types that session recording blanks out in its frames (init's sessionRecording.autoMaskedViews).
 */
public enum MaskedViewType {
    TEXTFIELD(EditText.class),
    /**
     * EditText extends TextView, so TEXT also masks edit fields.
     */
    TEXT(TextView.class),
    IMAGE(ImageView.class),
    WEBVIEW(WebView.class);

    /**
     * This class is matched with isInstance, so subclasses are masked too.
     */
    public final Class<? extends View> viewClass;

    MaskedViewType(Class<? extends View> viewClass) {
        this.viewClass = viewClass;
    }
}
