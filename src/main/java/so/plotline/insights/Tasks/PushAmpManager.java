/*
 * Holds the push amplification config and drives notification syncs from app lifecycle events. On
 * resume it fetches on a thread pool, at most once a minute, and at session end it queues a
 * one-time WorkManager job with random jitter. The config is read lazily from preferences by
 * loadConfig until init sets configLoaded. syncNotifications fetches in rounds, reports a show
 * event for notifications already recorded in the DAO, displays the rest, and prunes old records.
 * The lifecycle hooks are registered as weak references, so the runnables are kept in fields.
 */
package so.plotline.insights.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.ActivityCallback;
import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Database.ShownNotification;
import so.plotline.insights.Database.ShownNotificationDao;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;

/**
 * Orchestrates PushAmp background sync, scheduling, and config management.
 * Singleton.
 */
public class PushAmpManager {

    /**
     * Volatile because syncs read it on pool threads while init may replace it; the default
     * instance is used until init or loadConfig swaps it.
     */
    public volatile PushAmplificationConfig config = new PushAmplificationConfig();
    public Context appContext;
    /**
     * Starts at 0, so for any real clock value the first resume passes the one-minute debounce.
     */
    public long lastForegroundSyncMillis = 0;
    public boolean callbacksRegistered = false;
    /**
     * Once true, loadConfig returns at once, so a config passed to init is never overwritten by
     * the stored copy.
     */
    public volatile boolean configLoaded = false;

    // Strong references so the weakly held callbacks stay alive
    public Runnable foregroundRunnable;
    public Runnable backgroundRunnable;

    public static PushAmpManager instance;

    /**
     * Synchronized so concurrent first calls share a single instance.
     */
    public static synchronized PushAmpManager getInstance() {
        if (instance == null) {
            instance = new PushAmpManager();
        }
        return instance;
    }

    /**
     * Stores the given config and registers the lifecycle callbacks.
     * Never throws; failures are only logged.
     */
    public void init(Context context, PushAmplificationConfig newConfig) {
        try {
            if (context != null) {
                appContext = context.getApplicationContext();
            }
            if (newConfig != null) {
                config = newConfig;
                // Persisted as JSON so that loadConfig can rebuild it before init runs in a later
                // process. configLoaded is set even when newConfig is null, so the current config
                // is kept and the stored one is then never read.
                PrefsStore.putString(appContext, "pushAmpConfig", newConfig.toJson().toString());
            }
            configLoaded = true;
            registerCallbacks();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public boolean isPushAmpEnabled(Context context) {
        // Reads the stored config if init has not run yet, so the flag reflects the persisted
        // setting.
        loadConfig(context);
        return config.enabled;
    }

    /**
     * Called when the app comes to foreground.
     * Debounced to at most once per minute.
     */
    public void onAppForeground(Context context) {
        try {
            if (!config.enabled) return;
            long now = System.currentTimeMillis();
            // For example, with the last sync at 10,000 ms and now at 50,000 ms the gap is 40,000,
            // which is under 60,000, so nothing happens.
            if (now - lastForegroundSyncMillis < 60000L) {
                return;
            }
            // Stamped before the sync is queued, so a sync that fails still blocks further
            // foreground syncs for that minute.
            lastForegroundSyncMillis = now;
            syncInBackground(context, "foreground");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Called when the app goes to background. Schedules the next sync.
     */
    public void onAppBackground(Context context) {
        try {
            if (!config.enabled) return;
            // Backgrounding only schedules a delayed job; it does not fetch immediately.
            scheduleSync(context);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Run sync on the background thread pool.
     */
    public void syncInBackground(Context context, final String trigger) {
        try {
            if (!config.enabled) return;
            // Returns at once; syncNotifications catches its own exceptions on the pool thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> syncNotifications(context, trigger));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Core sync logic: fetch notifications and show them.
     */
    public void syncNotifications(Context ctx, String trigger) {
        try {
            // A null context falls back to the application context saved by init; if both are
            // null, loadConfig does nothing and the method returns next.
            if (ctx == null) ctx = appContext;
            loadConfig(ctx);
            if (ctx == null) return;
            if (!config.enabled) return;

            // Capture the config reference once so this sync uses a consistent config
            final PushAmplificationConfig cfg = config;

            // The DAO may be unavailable at first, so each notification retries the lookup.
            ShownNotificationDao shownDao = PlotlinePush.getShownNotificationDao();

            // Keep fetching while full batches are returned, up to maxRounds
            final int maxRounds = 10;
            for (int round = 0; round < maxRounds; round++) {
                JSONObject response = ApiClient.fetchPushAmpNotifications(ctx);
                if (response == null) {
                    // A null response ends the sync without updating lastPushSyncAt or pruning.
                    break;
                }

                JSONArray notifications = response.optJSONArray("notifications");
                // A missing array counts as 0, which ends paging below whenever maxBatchSize is
                // positive.
                int count = (notifications == null) ? 0 : notifications.length();

                for (int i = 0; i < count; i++) {
                    JSONObject notif = notifications.optJSONObject(i);
                    if (notif == null) continue;

                    if (shownDao == null) shownDao = PlotlinePush.getShownNotificationDao();

                    String notificationId = notif.optString("notificationId");
                    String campaignId = notif.optString("campaignId");

                    // Without a DAO, no record is found, so every notification is displayed.
                    ShownNotification shown = (shownDao == null)
                            ? null : shownDao.findByNotificationId(notificationId);
                    // Recorded notifications are not displayed again; the event carries the
                    // original shownAtMs, and the provider is sent only when the record says
                    // PUSH_AMP, otherwise null.
                    if (shown != null) {
                        // Already shown: only report the "show" event
                        if ("PUSH_AMP".equals(shown.provider)) {
                            ApiClient.trackNotificationEvent(ctx, notificationId, campaignId, "show", null,
                                    "PUSH_AMP", shown.shownAtMs);
                        } else {
                            ApiClient.trackNotificationEvent(ctx, notificationId, campaignId, "show", null,
                                    null, shown.shownAtMs);
                        }
                    } else {
                        PlotlinePush.showAmplifiedNotification(ctx, notif.optJSONObject("payload"));
                    }
                }

                // Written after every round, including rounds that return no notifications.
                PrefsStore.putLong(ctx, "lastPushSyncAt", System.currentTimeMillis());

                // Prune entries older than 8 days
                if (shownDao != null) {
                    try {
                        // 691,200,000 ms is 8 × 24 × 3600 × 1000. Prune failures are swallowed so
                        // they cannot end the sync.
                        shownDao.deleteOlderThan(System.currentTimeMillis() - 691200000L);
                    } catch (Exception ignored) {
                    }
                }

                // Client-driven pagination: keep fetching if we got a full batch
                if (count < cfg.maxBatchSize) {
                    // Got fewer than max, no more pages
                    break;
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Schedule the next PushAmp sync via WorkManager.
     */
    public void scheduleSync(Context ctx) {
        try {
            if (ctx == null) ctx = appContext;
            if (ctx == null) return;
            loadConfig(ctx);
            if (!config.enabled) {
                cancelSync(ctx);
                return;
            }

            long intervalSeconds = config.syncIntervalSeconds;
            // With a 3600 s interval, nextInt(901) gives 0–900 s of jitter, so the delay is
            // 3600–4500 s; intervals under 4 s get no jitter.
            long jitterSeconds = new Random().nextInt(
                    (int) (intervalSeconds / 4) + 1);

            OneTimeWorkRequest syncRequest = new OneTimeWorkRequest.Builder(PushAmpSyncWorker.class)
                    .setInitialDelay(intervalSeconds + jitterSeconds, TimeUnit.SECONDS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .addTag("PLOTLINE_PUSH_AMP")
                    .build();

            // The unique name with REPLACE means each session end resets the pending job instead
            // of stacking another; the job waits for a connected network.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                    "PLOTLINE_PUSH_AMP_SYNC",
                    ExistingWorkPolicy.REPLACE,
                    syncRequest);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Cancel the scheduled PushAmp sync.
     */
    public void cancelSync(Context ctx) {
        try {
            if (ctx == null) ctx = appContext;
            if (ctx == null) return;
            // Cancels by the same unique name used by scheduleSync.
            WorkManager.getInstance(ctx).cancelUniqueWork("PLOTLINE_PUSH_AMP_SYNC");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // --- Internal ---

    public final void loadConfig(Context ctx) {
        // configLoaded is set only by init, so before init the stored JSON is parsed again on
        // every call. An empty value or a parse error leaves the current config in place.
        if (configLoaded || ctx == null) return;
        try {
            String savedConfig = PrefsStore.getString(ctx, "pushAmpConfig", "");
            if (savedConfig != null && !savedConfig.isEmpty()) {
                config = PushAmplificationConfig.fromJson(new JSONObject(savedConfig));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void registerCallbacks() {
        try {
            // Prevents duplicate hooks on repeated init; if no activity callback exists yet, the
            // flag stays false so a later init can try again.
            if (callbacksRegistered) return;

            ActivityCallback callback = Plotline.getInstance().getActivityCallback();
            if (callback == null) return;

            // Both runnables read appContext when they run, not when they are created.
            foregroundRunnable = () -> onAppForeground(appContext);
            backgroundRunnable = () -> onAppBackground(appContext);

            callback.addResumeCallback(new WeakReference<>(foregroundRunnable));
            callback.addSessionEndCallback(new WeakReference<>(backgroundRunnable));
            callbacksRegistered = true;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
