package so.plotline.insights.Models;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.FutureTask;

import so.plotline.insights.Database.FeatureFlagData;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Plotline;

/** Answers feature flag questions from the flags stored by the last init. */
public class FeatureFlagStore {
    public final Context context;

    public FeatureFlagStore(Context appContext) {
        this.context = appContext;
    }

    /**
     * false for an unknown key, and also when inTargetGroup is null.
     */
    public static Boolean isFeatureEnabled(String key) throws Exception {
        FeatureFlagData flag = find(key);
        return flag != null && Boolean.TRUE.equals(flag.inTargetGroup);
    }

    /** The flag's variant, or null for an unknown key. */
    public static String getFeatureFlag(String key) throws Exception {
        FeatureFlagData flag = find(key);
        return flag != null ? flag.variantId : null;
    }

    public static String getFeatureFlagPayload(String key) throws Exception {
        FeatureFlagData flag = find(key);
        return flag != null ? flag.payload : null;
    }

    /**
     * Returns null when there is no store, the key is null, or the database still cannot be
     * opened. The database is opened lazily on first use.
     */
    public static FeatureFlagData find(String key) throws Exception {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null || key == null) return null;
        if (Plotline.getInstance().getDb() == null) {
            Plotline.getInstance().initializeDb(store.context);
        }
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) return null;
        // Room refuses queries on the main thread, so there the lookup runs on a worker and is awaited.
        FutureTask<FeatureFlagData> task = new FutureTask<>(() -> db.getFeatureFlagDao().findByKey(key));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // task.get() below blocks the main thread until this worker finishes the query.
            new Thread(task).start();
        } else {
            task.run();
        }
        // An exception from the query is rethrown, wrapped in an ExecutionException.
        return task.get();
    }
}
