/*
 * Runs ExampleActivity end to end under Robolectric: a BackendStandIn built from a JSON config is
 * started, its address reaches the activity through the backendUrl extra, and the test waits in
 * turn for a showing dialog, the banner's reported size, the feature-flag listener, a posted
 * notification and the requests the backend recorded, printing each. Every wait pumps the main
 * looper so work the SDK posts there can run.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import so.plotline.insights.FakeAndroidKeyStore;

/** Runs ExampleActivity under Robolectric against the backend stand-in and prints what each call did. */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    @Test
    public void run() throws Exception {
        FakeAndroidKeyStore.install(); // the device's key store, which Robolectric lacks
        BackendStandIn backend = new BackendStandIn(new JSONObject(Files.readString(Paths.get("stubs/backend/example-config.json"))));
        // start() returns the address that onCreate passes to Plotline.init as its last argument.
        Intent intent = new Intent().putExtra("backendUrl", backend.start());
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        // getLatestDialog is null until some dialog has been created, so it is checked before
        // isShowing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Plotline.track(\"checkout started\") -> flow step shown: " + dialog.getClass().getSimpleName()
                + " " + texts(dialog.getWindow().getDecorView()));
        // A render reported with height 0 is not enough; the wait goes on until a positive height
        // arrives.
        waitFor(() -> app.bannerSize != null && app.bannerSize[1] > 0);
        System.out.println("new PlotlineWidget(\"home_banner\") -> " + app.bannerSize[0] + "x" + app.bannerSize[1]
                + " dp, showing " + texts(app.banner));
        // The flags listener sets checkoutVariant before newCheckout, so once newCheckout is
        // non-null both values are ready to print.
        waitFor(() -> app.newCheckout != null);
        System.out.println("Plotline.isFeatureEnabled(\"new_checkout\") -> " + app.newCheckout
                + ", getFeatureFlag(\"new_checkout\") -> " + app.checkoutVariant);

        app.onMessageReceived(Map.of("isPlotline", "true", "notificationId", "n-1", "title", "Your basket misses you",
                "message", "Free delivery ends tonight"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() > 0);
        Notification n = notifications.getAllNotifications().get(0);
        System.out.println("PlotlinePush.showNotification -> posted \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\"");

        // Waits for all expected requests at once: the tracked event, an events body containing
        // the key plan from identify, widget and flow requests, and exactly two notification
        // requests.
        waitFor(() -> backend.eventNames().contains("checkout started") && backend.received(BackendStandIn.EVENTS).toString().contains("\"plan\"")
                && !backend.received(BackendStandIn.WIDGET_EVENT).isEmpty() && !backend.received(BackendStandIn.FLOW_EVENT).isEmpty()
                && backend.received(BackendStandIn.NOTIFICATION_EVENT).size() == 2);
        System.out.println("The backend stand-in received:");
        for (String route : new String[]{BackendStandIn.INIT, BackendStandIn.REGISTER_EVENT, BackendStandIn.REGISTER_ATTRIBUTES,
                BackendStandIn.EVENTS, BackendStandIn.CAMPAIGNS, BackendStandIn.FLOW_EVENT, BackendStandIn.WIDGET_EVENT,
                BackendStandIn.NOTIFICATION_EVENT}) {
            for (JSONObject body : backend.received(route)) System.out.println("  " + route + " " + body);
        }
        backend.stop();
    }

    /**
     * Collects the text of every TextView under v, depth first in child order; a layout holding
     * TextView A and a group containing TextView B gives [A, B].
     */
    static List<String> texts(View v) {
        List<String> found = new ArrayList<>();
        if (v instanceof TextView) found.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return found;
    }

    /** Runs the main looper while the SDK's background threads and the stand-in work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle runs everything queued on the main looper, such as posted callbacks; the short
            // sleep then lets background threads make progress before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
