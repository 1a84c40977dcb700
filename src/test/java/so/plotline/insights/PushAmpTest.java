/*
 * Tests push amplification: pending notifications fetched from the backend are shown once, a
 * periodic sync is scheduled with WorkManager under the unique name PLOTLINE_PUSH_AMP_SYNC, and
 * the sync runs again on a timer, on coming to the foreground, and from a worker in a fresh
 * process. WorkManager is set up in test mode with background executors, and its TestDriver
 * releases the enqueued sync at once. Shown notifications are read from the Room table through a
 * single database thread, and notification events are counted from the backend bodies whose source
 * is PUSH_AMP. The static PushAmpManager.instance is cleared before and after each test.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.BackendStandIn;
import so.plotline.insights.Database.ShownNotification;
import so.plotline.insights.Tasks.PushAmpManager;

@RunWith(RobolectricTestRunner.class)
public class PushAmpTest {
    BackendStandIn backend;
    Context context;
    ShadowNotificationManager notifications;
    // Room refuses the main thread
    ExecutorService dbThread = Executors.newSingleThreadExecutor();
    /**
     * Executors for WorkManager's workers and for its internal tasks, passed to the test
     * configuration below.
     */
    ExecutorService workerThread = Executors.newSingleThreadExecutor();
    ExecutorService taskThread = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Clears the static manager so a manager left from another test does not carry over.
        PushAmpManager.instance = null;
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // workers and WorkManager's own bookkeeping run on background threads (a synchronous task
        // executor can deadlock with WorkManager's Processor callbacks on the main thread)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                        .setExecutor(workerThread).setTaskExecutor(taskThread).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    @After
    public void tearDown() {
        // No null check: every test assigns backend before anything can fail.
        backend.stop();
        dbThread.shutdown();
        // WorkManager's executors stay up: the test WorkManager outlives this test
        PushAmpManager.instance = null;
    }

    /**
     * Two pending notifications, a-1 and a-2, both in campaign c-1; each payload has isPlotline
     * true and its own title. The enabled argument switches the feature on or off.
     */
    static JSONObject config(boolean enabled) throws Exception {
        JSONArray pending = new JSONArray();
        for (String id : new String[]{"a-1", "a-2"}) {
            pending.put(new JSONObject().put("notificationId", id).put("campaignId", "c-1").put("payload",
                    new JSONObject().put("isPlotline", true).put("notificationId", id).put("campaignId", "c-1").put("title", "Title " + id)));
        }
        // one per fetch, so a sync pages through them
        return new JSONObject().put("pushAmplification", new JSONObject().put("enabled", enabled).put("maxBatchSize", 1).put("notifications", pending));
    }

    /**
     * Counts only bodies whose source is PUSH_AMP, so notification events from other sources do
     * not affect the count.
     */
    int events(String event) {
        int n = 0;
        for (JSONObject body : backend.received(BackendStandIn.NOTIFICATION_EVENT)) {
            if (event.equals(body.optString("event")) && "PUSH_AMP".equals(body.optString("source"))) n++;
        }
        return n;
    }

    ShownNotification shown(String id) {
        try {
            // The DAO call is submitted to dbThread and get() waits for it; null means the id has
            // no shown record.
            return dbThread.submit(() -> Plotline.getInstance().getDb().getShownNotificationDao().findByNotificationId(id)).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    WorkInfo syncWork() throws Exception {
        // The last WorkInfo of the unique work is taken as the current one; this throws when no
        // work exists yet.
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork("PLOTLINE_PUSH_AMP_SYNC").get();
        return works.get(works.size() - 1);
    }

    WorkInfo.State state() {
        try {
            List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork("PLOTLINE_PUSH_AMP_SYNC").get();
            // Unlike syncWork, gives null when no work exists, so it can be polled before the sync
            // is scheduled.
            return works.isEmpty() ? null : works.get(works.size() - 1).getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pendingNotificationsShownOnceAndSyncScheduled() throws Exception {
        backend = TestSupport.init(context, config(true), "amp-user");
        // Both notifications count as shown only once the backend has two "show" events and both
        // ids are recorded in the database.
        TestSupport.waitFor(() -> events("show") == 2 && shown("a-1") != null && shown("a-2") != null, 15000);
        Set<String> titles = new HashSet<>();
        for (Notification n : notifications.getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Set.of("Title a-1", "Title a-2"), titles);
        assertEquals("PUSH_AMP", shown("a-1").provider);
        // One "received" per notification.
        assertEquals(2, events("received"));

        // the scheduled sync runs with the same two pending again: nothing new is shown, both report "show"
        TestSupport.waitFor(() -> state() == WorkInfo.State.ENQUEUED, 15000);
        WorkInfo work = syncWork();
        // The backend serves the same two pending notifications for this sync.
        backend.setConfig(config(true));
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(work.getId());
        driver.setInitialDelayMet(work.getId());
        TestSupport.waitFor(() -> events("show") == 4, 15000);
        assertEquals(2, events("received"));
        // The ids were already shown, so "show" rises from 2 to 4 while "received" and the posted
        // count stay at 2.
        assertEquals(2, notifications.size());
        // and the worker scheduled the next one
        TestSupport.waitFor(() -> {
            try {
                // A different id under the same unique name means the worker enqueued the next
                // sync before finishing.
                return !syncWork().getId().equals(work.getId());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 15000);
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().getState());

        // coming to the foreground syncs as well
        backend.setConfig(config(true));
        TestSupport.startActivity();
        // A foreground sync reports "show" for both ids again: 4 becomes 6, with nothing new
        // received.
        TestSupport.waitFor(() -> events("show") == 6, 15000);
        assertEquals(2, events("received"));

        // an init with push amplification disabled cancels it
        backend.setConfig(config(false));
        // The SDK is reset first, so initWith performs a fresh init that reads the disabled
        // config.
        TestSupport.reset();
        TestSupport.initWith(context, backend.url(), "amp-user");
        TestSupport.waitFor(() -> state() == WorkInfo.State.CANCELLED, 15000);
    }

    @Test
    public void workerInFreshProcessSyncsWithStoredSettings() throws Exception {
        JSONObject nonePending = config(true);
        // Without pending notifications the first init shows nothing but still schedules the sync.
        nonePending.getJSONObject("pushAmplification").remove("notifications");
        backend = TestSupport.init(context, nonePending, "amp-user");
        TestSupport.waitFor(() -> state() == WorkInfo.State.ENQUEUED, 15000);

        // the app was killed; WorkManager starts the worker in a new process where init has not run
        TestSupport.reset();
        // Reset and a cleared manager stand for the new process in which the worker starts.
        PushAmpManager.instance = null;
        // The worker's fetch now finds the two pending notifications.
        backend.setConfig(config(true));
        WorkInfo work = syncWork();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(work.getId());
        driver.setInitialDelayMet(work.getId());
        TestSupport.waitFor(() -> events("show") == 2 && shown("a-1") != null && shown("a-2") != null, 15000);
        assertEquals(2, events("received"));
        assertEquals(2, notifications.size());
        // After the worker ran, the API key and the user id from the earlier init are available
        // again even though init was not called after the reset.
        assertEquals("test-key", Plotline.getInstance().getApiKey());
        assertEquals("amp-user", Plotline.getInstance().getIdentityManager().getUserId());
    }
}
