package so.plotline.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Receives the alarms set for posted notifications. "dismiss" cancels the notification postId.
 */
public class ProgressUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int postId = intent.getIntExtra("postId", 0);
            if ("dismiss".equals(intent.getStringExtra("messageType"))) {
                NotificationManagerCompat.from(context).cancel(postId);
            }
            // TODO(push): progress updates from ExpandedViewRenderer.
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
