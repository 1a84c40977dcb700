/*
 * Transparent, animation-free activity that serves as the tap target for push notifications. It
 * reads a "bundle" extra from its launch intent and, depending on the keys set, renders a display
 * effect, opens a deep link (reporting a click for Plotline-marked notifications) or asks for the
 * notification permission. The permission flow spans two callbacks. requestNotificationPermission
 * records whether a rationale was due before asking. onRequestPermissionsResult compares that with
 * the rationale state afterwards to decide whether to open settings, then stores the result and
 * informs the registered listener. finish() is overridden to suppress the exit transition.
 */
package so.plotline.insights.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import so.plotline.insights.FlowViews.ExpandedViewRenderer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;

public class PlotlinePushActivity extends AppCompatActivity {

    /**
     * Rationale state captured just before the permission dialog and read again in
     * onRequestPermissionsResult, so it has to be set before requestPermissions is called.
     */
    public boolean shouldShowRationale = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set a transparent theme for the activity
        setTheme(R.style.plotline_activity_transparent);
        // setTheme runs before super.onCreate so the transparent style is in place when the
        // activity is created.
        super.onCreate(savedInstanceState);

        try {
            Bundle bundle = getIntent().getBundleExtra("bundle");

            // Without the bundle there is nothing to act on, so the activity closes at once.
            if (bundle == null) {
                finish();
                return;
            }

            // The notification carries a display effect that is rendered from this activity
            boolean isEffectSpecified = bundle.containsKey("effect")
                    && !Objects.equals(bundle.getString("effect"), "")
                    && !Objects.equals(bundle.getString("effect"), "NONE");

            // An effect counts only when the key is present and its value is neither empty nor
            // "NONE"; for example, effect="NONE" falls through to the deep-link or permission
            // branch.
            if (isEffectSpecified) {
                if (bundle.containsKey("effect")) {
                    ExpandedViewRenderer.render(bundle, this);
                    finish();
                }
            } else {
                String deepLink = bundle.getString("deepLink");
                boolean requestPermission = bundle.getBoolean("requestPermission");

                // A deep link takes precedence, so a bundle carrying both deepLink and
                // requestPermission=true only opens the link; getBoolean gives false when the key
                // is absent.
                if (deepLink != null) {
                    handleDeepLink(deepLink, bundle);
                } else if (requestPermission) {
                    requestNotificationPermission();
                }
            }
        } catch (Exception e) {
            // Any failure while reading or acting on the bundle is logged, and the activity is
            // closed rather than left on screen.
            DebugHelper.logException(e);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If permission request is for the notifications permission
        if (requestCode == 1) {
            // Request code 1 matches the request made in requestNotificationPermission. An empty
            // grantResults array, as returned when the dialog is interrupted, counts as denied.
            boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            PlotlinePush.setPushPermissionGranted(this, isPermissionGranted);

            if (!isPermissionGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Settings open only when both the earlier and the current rationale flags are
                    // false; for example, before=false and after=true (a first denial) keeps the
                    // user in the app.
                    boolean shouldShowRationaleAfter = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);

                    // Open settings only if no rationale was to be shown both before and after the request
                    if (!shouldShowRationale && !shouldShowRationaleAfter) {
                        PlotlinePush.redirectToSettings(this);
                    }
                }
            }

            // The listener hears the outcome whether or not permission was granted; exceptions it
            // throws are logged so they cannot stop the finish() below.
            PlotlinePushPermissionListener listener = PlotlinePush.getInstance().getPlotlinePushPermissionListener();
            if (listener != null) {
                try {
                    listener.onPermission(isPermissionGranted);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        }

        // Runs for every request code, not only the notification one.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the close animation, so the transparent activity leaves without a
        // visible transition.
        overridePendingTransition(0, 0);
    }

    public final void handleDeepLink(String deepLink, Bundle bundle) {
        // Only bundles explicitly marked isPlotline fire the click event and the "click" tracking
        // call; others go straight to navigation.
        boolean isPlotline = bundle.getBoolean("isPlotline");

        if (isPlotline) {
            String notificationId = bundle.getString("notificationId");
            String campaignId = bundle.getString("campaignId");
            // Send out a notification clicked event
            PlotlinePush.getInstance().notifyNotificationClicked(bundle);
            // Report the click action for the campaign
            ApiClient.trackNotificationEvent(this, notificationId, campaignId, "click", null, null, null);
        }

        Intent intent;

        // An empty deep link relaunches the host app through its launcher intent; a non-empty one
        // is opened as an ACTION_VIEW URI in a new task by whichever app handles it.
        if (deepLink.isEmpty()) {
            intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        } else {
            // If deeplink is defined, open that URL
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
        finish();
    }

    public final void requestNotificationPermission() {
        // On Android 13 and later, POST_NOTIFICATIONS is requested only when denied, and the
        // activity then stays open until onRequestPermissionsResult finishes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {

                // Read before the dialog appears so the result handler can compare it with the
                // value after the user answers.
                shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                PlotlinePush.incrementPushPermissionCount(this);
            } else {
                // Permission already granted, refresh the stored permission state
                PlotlinePush.checkPushNotificationPermission(this);
                finish();
            }
        } else {
            // Below Android 13 there is no runtime permission to request, so disabled
            // notifications can only be turned on from the system settings.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                PlotlinePush.redirectToSettings(this);
            }

            // Check current state of permission and save as stored value
            PlotlinePush.checkPushNotificationPermission(this);
            finish();
        }
    }
}
