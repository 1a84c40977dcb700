package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.NotificationPayload;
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
            rv.setChronometer(R.id.plotline_notification_timer, SystemClock.elapsedRealtime() + timerTime, null, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rv.setChronometerCountDown(R.id.plotline_notification_timer, true);
            }
        }
        if (PlotlineUtils.getLongField(payload.progressData, "PROGRESS") > 0) {
            rv.setViewVisibility(R.id.plotline_notification_progress, View.VISIBLE);
            rv.setProgressBar(R.id.plotline_notification_progress, 100, 0, false);
        }
        return rv;
    }

    /**
     * Fills the bar from 0 to 100 over progressTime ms, re-posting the notification at each step
     * (at most 100, at least a second apart) while it is still shown.
     */
    public static void renderProgressBar(Context context, RemoteViews expandedRv, RemoteViews collapsedRv, NotificationCompat.Builder notification, NotificationManager notificationManager, int uniqueId, long progressTime) {
        notification.setOnlyAlertOnce(true);
        final long start = SystemClock.elapsedRealtime();
        final long step = Math.max(1000, progressTime / 100);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isShown(notificationManager, uniqueId)) return;
                    int progress = (int) Math.min(100, (SystemClock.elapsedRealtime() - start) * 100 / progressTime);
                    expandedRv.setProgressBar(R.id.plotline_notification_progress, 100, progress, false);
                    if (collapsedRv != null) {
                        collapsedRv.setProgressBar(R.id.plotline_notification_progress, 100, progress, false);
                    }
                    notificationManager.notify(uniqueId, notification.build());
                    if (progress < 100) handler.postDelayed(this, step);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        }, step);
    }

    // Below Android M the active notifications cannot be read, so it counts as shown
    public static boolean isShown(NotificationManager notificationManager, int uniqueId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            if (shown.getId() == uniqueId) return true;
        }
        return false;
    }

    /**
     * Renders the display effect named by the bundle's "effect" over the activity.
     */
    public static void render(Bundle bundle, Activity activity) {
        // TODO(push): no sender of an "effect" extra exists yet, so which effects to draw is open
        DebugHelper.log("Notification effect not rendered: " + bundle.getString("effect"));
    }
}
