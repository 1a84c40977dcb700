package so.plotline.insights.Database;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * The init response cached in the init_data table; only the latest one is kept.
 */
public class ResponseCache {

    // Null when the database is not open or nothing is cached.
    public static CachedResponse get() {
        UserDatabase db = Plotline.getInstance().getDb();
        if (db == null) return null;
        // lastInitTime and ttl may be null; the caller judges validity.
        InitData row = db.getInitDataDao().getLatest();
        if (row == null) return null;
        return new CachedResponse(row.initData, row.lastInitTime, row.ttl);
    }

    /**
     * Stores the init with the current time. Its "ttl" (ms) is the max age; without one the entry
     * never counts as valid.
     */
    public static void save(JSONObject init) {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db == null || init == null) return;
            InitData row = new InitData();
            row.initData = init.toString();
            row.lastInitTime = System.currentTimeMillis();
            // Only a missing ttl stays null. A present one that is not a number stores 0.
            row.ttl = init.has("ttl") ? init.optLong("ttl") : null;
            // Deleting and inserting together keeps exactly one row, never zero.
            db.runInTransaction(() -> {
                db.getInitDataDao().deleteAll();
                db.getInitDataDao().insert(row);
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
