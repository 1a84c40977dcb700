package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.NotificationPayload;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.ProgressUpdateReceiver;
import so.plotline.insights.R;

/**
 * Custom notification views for payloads with progressData: title and message, a countdown for a
 * TIMER and a progress bar for a PROGRESS (both in ms).
 */
public class ExpandedViewRenderer {

    public interface RemoteViewsCallback {
        void onRendered(RemoteViews expandedRv, RemoteViews collapsedRv);
    }

    /**
     * Calls back with the expanded and collapsed views, or with nulls when they cannot be built.
     */
    public static void renderExpandedView(Context context, int uniqueId, NotificationPayload payload, RemoteViewsCallback callback) {
        RemoteViews expandedRv = null;
        RemoteViews collapsedRv = null;
        try {
            // Built twice so the two slots hold separate objects. Any failure nulls both, and the
            // callback runs either way.
            expandedRv = buildView(context, payload);
            collapsedRv = buildView(context, payload);
        } catch (Exception e) {
            DebugHelper.logException(e);
            expandedRv = null;
            collapsedRv = null;
        }
        callback.onRendered(expandedRv, collapsedRv);
    }

    public static RemoteViews buildView(Context context, NotificationPayload payload) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.plotline_notification_progress_layout);
        rv.setTextViewText(R.id.plotline_notification_title, payload.title);
        rv.setTextViewText(R.id.plotline_notification_message, payload.message);
        long timerTime = PlotlineUtils.getLongField(payload.progressData, "TIMER");
        if (timerTime > 0) {
            rv.setViewVisibility(R.id.plotline_notification_timer, View.VISIBLE);
            // The base lies timerTime ms ahead, so the countdown starts from it: 60000 starts at
            // 1:00.
            rv.setChronometer(R.id.plotline_notification_timer, SystemClock.elapsedRealtime() + timerTime, null, true);
            // setChronometerCountDown exists only from Android N.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rv.setChronometerCountDown(R.id.plotline_notification_timer, true);
            }
        }
        // Only a positive value shows the bar. It starts at 0 of 100, and renderProgressBar moves
        // it.
        if (PlotlineUtils.getLongField(payload.progressData, "PROGRESS") > 0) {
            rv.setViewVisibility(R.id.plotline_notification_progress, View.VISIBLE);
            rv.setProgressBar(R.id.plotline_notification_progress, 100, 0, false);
        }
        return rv;
    }

    /**
     * Fills the bar from 0 to 100 over progressTime ms: ProgressUpdateReceiver re-posts the shown
     * notification at each step (at most 100, at least a second apart), so it goes on in the
     * background too.
     */
    public static void renderProgressBar(Context context, RemoteViews expandedRv, RemoteViews collapsedRv, NotificationCompat.Builder notification, NotificationManager notificationManager, int uniqueId, long progressTime) {
        // Each step re-posts the notification; this keeps the re-posts from sounding or vibrating
        // again.
        notification.setOnlyAlertOnce(true);
        scheduleProgressUpdate(context, uniqueId, System.currentTimeMillis(), progressTime);
    }

    public static void scheduleProgressUpdate(Context context, int uniqueId, long startMs, long progressTime) {
        Intent intent = new Intent(context, ProgressUpdateReceiver.class)
                // The action keeps this PendingIntent apart from the dismiss alarm's (same request code)
                .setAction("progress")
                .putExtra("messageType", "progress")
                .putExtra("postId", uniqueId)
                .putExtra("startMs", startMs)
                .putExtra("progressTime", progressTime);
        // The same action and request code give the same PendingIntent, so each schedule replaces
        // the pending alarm. FLAG_UPDATE_CURRENT carries the new extras. A mutability flag is
        // required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uniqueId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // One step per hundredth of progressTime, but at least a second apart: 60000 ms gives 1 s
        // steps, and 300000 ms gives 3 s steps.
        long at = System.currentTimeMillis() + Math.max(1000, progressTime / 100);
        // Without the exact alarm permission (Android 12+) the steps come as inexact alarms
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // RTC alarms use wall-clock time and do not wake the device.
            alarmManager.set(AlarmManager.RTC, at, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC, at, pendingIntent);
        }
    }

    /** One step: sets the bar of the shown notification to the time passed, and schedules the next. */
    public static void updateProgress(Context context, int uniqueId, long startMs, long progressTime) {
        // Below Android M the active notifications cannot be read
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the notification is no longer shown, nothing matches and the chain of alarms ends.
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            if (shown.getId() != uniqueId) continue;
            Notification notification = shown.getNotification();
            // The elapsed share in percent, capped at 100: 30 s into 60000 ms gives 50.
            int progress = (int) Math.min(100, (System.currentTimeMillis() - startMs) * 100 / progressTime);
            for (RemoteViews rv : new RemoteViews[]{notification.bigContentView, notification.contentView}) {
                if (rv != null) {
                    rv.setProgressBar(R.id.plotline_notification_progress, 100, progress, false);
                }
            }
            // Re-posting under the same id replaces the shown notification.
            notificationManager.notify(uniqueId, notification);
            // At 100 no further alarm is scheduled.
            if (progress < 100) {
                scheduleProgressUpdate(context, uniqueId, startMs, progressTime);
            }
        }
    }

    /**
     * Carries out the effect named by the bundle's "effect" (a step action's effect name) from the
     * notification's activity, which closes right after.
     */
    public static void render(Bundle bundle, Activity activity) {
        String effect = bundle.getString("effect");
        switch (effect) {
            case "REDIRECT":
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("deepLink"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "REQUEST_PUSH_PERMISSION":
                PlotlinePush.requestPushPermission(activity);
                break;
            case "REDIRECT_TO_SETTINGS":
                PlotlinePush.redirectToSettings(activity);
                break;
            default:
                DebugHelper.log("Unknown notification effect: " + effect);
        }
    }
}
