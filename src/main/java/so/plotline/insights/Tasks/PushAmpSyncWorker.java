package so.plotline.insights.Tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The scheduled PushAmp sync: fetches and shows pending notifications, then schedules the next sync.
 */
public class PushAmpSyncWorker extends Worker {

    public PushAmpSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        PushAmpManager.getInstance().syncNotifications(ctx, "background");
        // Each run schedules the next one, so the chain of syncs continues.
        PushAmpManager.getInstance().scheduleSync(ctx);
        // Always reports success, so WorkManager does not retry this run.
        return Result.success();
    }
}
