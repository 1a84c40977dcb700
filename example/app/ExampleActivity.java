package app;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.PlotlineWidget;

/** The host app's part: an activity that uses the SDK's public calls. */
public class ExampleActivity extends AppCompatActivity {
    public PlotlineWidget banner;
    public int[] bannerSize;
    public Boolean newCheckout;
    public String checkoutVariant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate because Android applies it when the activity's
        // window is created; setting it afterwards would not restyle this window.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        setContentView(page);

        // init returns at once; calls made before it finishes are replayed once it has
        Plotline.init(this, "example-api-key", "user-42", getIntent().getStringExtra("backendUrl"));
        // JSONObject.put declares JSONException, so the checked exception is rethrown unchecked
        // rather than passed on from onCreate.
        try {
            Plotline.identify(new JSONObject().put("name", "Ada").put("plan", "pro"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Plotline.track("checkout started");

        // a slot for the dashboard's widget on "home_banner"; told its size (dp) each time it renders
        banner = new PlotlineWidget(this, "home_banner", (width, height) -> bannerSize = new int[]{width, height});
        page.addView(banner);

        // Both fields stay null until this runs, and ExampleMain waits on newCheckout to tell that
        // the flags have loaded.
        Plotline.setOnFeatureFlagsLoadedListener(() -> {
            checkoutVariant = Plotline.getFeatureFlag("new_checkout");
            newCheckout = Plotline.isFeatureEnabled("new_checkout");
        });
    }

    /** What the app's FirebaseMessagingService.onMessageReceived does with a message's data. */
    public void onMessageReceived(Map<String, String> data) {
        // Only messages that PlotlinePush recognises as its own reach showNotification; the app
        // handles all others.
        if (PlotlinePush.isPushPlotline(data)) {
            PlotlinePush.showNotification(this, data);
        }
    }
}
