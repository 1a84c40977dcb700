/*
 * Tests posting of push notifications through PlotlinePush and what follows from them:
 * notification events sent to the backend, duplicate ids skipped, clicks handled through
 * PlotlinePushActivity, progress notifications driven by alarms, permission requests, and push
 * token registration. Each test starts from a reset SDK, a cleared static PlotlinePush.instance
 * and an init with an empty config, then reads posted notifications from the shadow
 * NotificationManager and notification events from the backend's recorded bodies. The
 * fresh-process test resets again so that both the push and its click run without a prior init.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendStandIn;
import so.plotline.insights.Activities.PlotlinePushActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    BackendStandIn backend;
    Context context;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Static singleton; cleared so each test builds its own.
        PlotlinePush.instance = null;
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every test begins with an initialized SDK for push-user;
        // pushAndClickInFreshProcessReachBackend undoes this with its own reset.
        backend = TestSupport.init(context, new JSONObject(), "push-user");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    List<String> notificationEvents() {
        List<String> events = new ArrayList<>();
        // Keeps the events in the order received, so the tests can assert exact sequences.
        for (JSONObject body : backend.received(BackendStandIn.NOTIFICATION_EVENT)) events.add(body.optString("event"));
        return events;
    }

    @Test
    public void showsNotificationOnceAndHandlesItsClick() throws Exception {
        // An 8 by 8 PNG written to the cache directory and passed as a file URI for both the icon
        // and the big picture.
        File png = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        data.put("notificationId", "n-1");
        data.put("campaignId", "c-1");
        data.put("title", "Sale today");
        data.put("message", "Everything half price");
        data.put("deepLink", "https://shop.example/sale");
        data.put("customData", "{\"coupon\":\"HALF\"}");
        data.put("iconImage", Uri.fromFile(png).toString());
        data.put("image", Uri.fromFile(png).toString());
        // The map counts as a Plotline push because isPlotline is "true".
        assertTrue(PlotlinePush.isPushPlotline(data));

        PlotlinePush.showNotification(context, data);
        TestSupport.waitFor(() -> notificationEvents().contains("show"), 15000);
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Sale today", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Everything half price", n.extras.getString(Notification.EXTRA_TEXT));
        // Exactly one notification, with "received" sent before "show".
        assertEquals(List.of("received", "show"), notificationEvents());
        // Glide's images, the default icon and channel
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.getLargeIcon());
        assertEquals(R.drawable.ic_plotline_logo, n.getSmallIcon().getResId());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("default"));

        // the same id again (here through the Huawei form) is not posted
        PlotlinePush.showHuaweiNotification(context, new JSONObject(data).toString());
        // One more event is sent for the repeat, yet no second notification is posted.
        TestSupport.waitFor(() -> notificationEvents().size() == 3, 15000);
        assertEquals(1, notifications.size());
        // a Huawei string that is not JSON posts nothing and sends no events
        PlotlinePush.showHuaweiNotification(context, "not json");
        // Waits briefly, then checks that neither the notification count nor the event count
        // moved.
        TestSupport.settle(500);
        assertEquals(1, notifications.size());
        assertEquals(3, notificationEvents().size());

        // the click: a listener set later still gets the custom data
        List<JSONObject> clicked = new ArrayList<>();
        // The intent saved in the notification's content PendingIntent; starting
        // PlotlinePushActivity with it plays back the click.
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        PlotlinePushActivity activity = Robolectric.buildActivity(PlotlinePushActivity.class, click).setup().get();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        // The activity opens the deepLink with ACTION_VIEW and then finishes.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/sale", opened.getDataString());
        assertTrue(activity.isFinishing());
        PlotlinePush.setPlotlineNotificationClickListener(clicked::add);
        // The custom data is delivered while the setter runs, so clicked is filled when it
        // returns.
        assertEquals("HALF", clicked.get(0).getString("coupon"));
        TestSupport.waitFor(() -> notificationEvents().contains("click"), 15000);

        // a "campaign" push stores its flow instead of posting
        PlotlinePush.showNotification(context, Map.of("type", "campaign", "flowData", "{\"id\":\"f-9\"}"));
        assertNotNull(Plotline.getInstance().getFlowStore().getFlow("f-9"));
        assertEquals(1, notifications.size());
    }

    @Test
    public void pushAndClickInFreshProcessReachBackend() {
        // the app was killed: the push starts a new process where init has not run, and so does its later click
        TestSupport.reset();
        PlotlinePush.instance = null;
        PlotlinePush.showNotification(context, Map.of("isPlotline", "true", "notificationId", "n-3", "title", "Back soon", "deepLink", "https://shop.example/back"));
        TestSupport.waitFor(() -> notificationEvents().contains("show"), 15000);
        // Reset again before the click, so the click is also handled without an init.
        TestSupport.reset();
        Intent click = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(PlotlinePushActivity.class, click).setup();
        TestSupport.waitFor(() -> notificationEvents().contains("click"), 15000);
        // All three events arrive, in order, even though init never ran before the push or the
        // click.
        assertEquals(List.of("received", "show", "click"), notificationEvents());
    }

    int progressOf(Notification n) {
        // Inflates the expanded RemoteViews into a throwaway FrameLayout to read the progress
        // bar's current value.
        View view = n.bigContentView.apply(context, new FrameLayout(context));
        return ((ProgressBar) view.findViewById(R.id.plotline_notification_progress)).getProgress();
    }

    ScheduledAlarm alarm(ShadowAlarmManager alarms, String messageType) {
        // Finds the scheduled alarm whose saved intent carries the given messageType extra; null
        // when there is none.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (messageType.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("messageType"))) return a;
        }
        return null;
    }

    @Test
    public void progressNotificationAdvancesUntilItsTimeAndIsDismissed() {
        // PROGRESS 3000 is the time, counted from posting, at which the bar is full (the test
        // waits until posted + 3000 ms); timeoutMillis 60000 schedules the "dismiss" alarm.
        PlotlinePush.showNotification(context, Map.of("isPlotline", "true", "notificationId", "n-2", "title", "Flash sale",
                "progressData", "{\"PROGRESS\":3000}", "timeoutMillis", "60000"));
        TestSupport.waitFor(() -> notifications.size() == 1, 15000);
        long posted = System.currentTimeMillis();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarm(alarms, "dismiss"));

        // early step: part way, the next one scheduled; once its time has passed: full, no more steps
        alarms.fireAlarm(alarm(alarms, "progress"));
        TestSupport.settle(50);
        // The first step fires well before 3000 ms, so the bar is below 100 and another "progress"
        // alarm is scheduled.
        assertTrue(progressOf(notifications.getAllNotifications().get(0)) < 100);
        // Waits out the rest of the 3000 ms since posting before firing the next step.
        TestSupport.settle(posted + 3000 - System.currentTimeMillis());
        alarms.fireAlarm(alarm(alarms, "progress"));
        TestSupport.settle(50);
        assertEquals(100, progressOf(notifications.getAllNotifications().get(0)));
        // Once the time has passed, the bar is at 100 and no further step is scheduled.
        assertNull(alarm(alarms, "progress"));

        alarms.fireAlarm(alarm(alarms, "dismiss"));
        // The "dismiss" alarm removes the notification.
        TestSupport.waitFor(() -> notifications.size() == 0, 15000);
    }

    @Test
    public void permissionRequestTellsListenerAndBackend() {
        // A started host activity is needed because the request starts PlotlinePushActivity from
        // it.
        TestSupport.HostActivity host = TestSupport.startActivity();
        List<Boolean> answers = new ArrayList<>();
        PlotlinePush.setPlotlinePushPermissionListener(answers::add);
        PlotlinePush.requestPushPermission(host);
        // Starts PlotlinePushActivity with the intent the host launched, which asks for
        // POST_NOTIFICATIONS.
        PlotlinePushActivity push = Robolectric.buildActivity(PlotlinePushActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(push).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Answers the request as granted: the listener receives true, the activity finishes, and
        // the backend is told isGranted true.
        push.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true), answers);
        assertTrue(push.isFinishing());
        TestSupport.waitFor(() -> !backend.received(BackendStandIn.PUSH_PERMISSION).isEmpty(), 15000);
        assertTrue(backend.received(BackendStandIn.PUSH_PERMISSION).get(0).optBoolean("isGranted"));
    }

    @Test
    public void fcmTokenReachesBackend() {
        PlotlinePush.setFcmToken(context, "token-123");
        TestSupport.waitFor(() -> !backend.received(BackendStandIn.PUSH_TOKEN).isEmpty(), 15000);
        JSONObject body = backend.received(BackendStandIn.PUSH_TOKEN).get(0);
        // The token arrives in the body unchanged, with type "fcm".
        assertEquals("token-123", body.optString("token"));
        assertEquals("fcm", body.optString("type"));
    }
}
