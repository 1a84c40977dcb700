/*
 * Handles a broadcast by its messageType extra, either cancelling the notification with the given
 * id or passing the timing extras on to the progress renderer.
 */
package so.plotline.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import so.plotline.insights.FlowViews.ExpandedViewRenderer;
import so.plotline.insights.Helpers.DebugHelper;

/**
 * Receives the alarms set for posted notifications. "dismiss" cancels the notification postId;
 * "progress" moves its progress bar on (ExpandedViewRenderer.renderProgressBar).
 */
public class ProgressUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing postId reads as 0, so such an intent acts on notification 0.
            int postId = intent.getIntExtra("postId", 0);
            String messageType = intent.getStringExtra("messageType");
            // Putting the literal first keeps a missing messageType (null) from throwing, and any
            // other value is ignored.
            if ("dismiss".equals(messageType)) {
                NotificationManagerCompat.from(context).cancel(postId);
            } else if ("progress".equals(messageType)) {
                // A missing startMs falls back to 0 and progressTime to 1.
                ExpandedViewRenderer.updateProgress(context, postId, intent.getLongExtra("startMs", 0), intent.getLongExtra("progressTime", 1));
            }
        } catch (Exception e) {
            // Exceptions are logged rather than let out of onReceive.
            DebugHelper.logException(e);
        }
    }
}
