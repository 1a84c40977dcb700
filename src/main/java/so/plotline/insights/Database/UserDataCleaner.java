package so.plotline.insights.Database;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Deletes what belongs to the logged-out user: every table except shown_notifications (which
 * notifications this device has shown) and the queue of events waiting for the app's listener.
 */
public class UserDataCleaner {

    public static void clear(Context context) {
        try {
            // Opens the database first, so clearing works even before anything else has
            // initialised it.
            Plotline.getInstance().initializeDb(context);
            UserDatabase db = Plotline.getInstance().getDb();
            SupportSQLiteDatabase sql = db.getOpenHelper().getWritableDatabase();
            // One transaction, so either all seven tables are emptied or none is.
            db.runInTransaction(() -> {
                sql.execSQL("DELETE FROM `events`");
                sql.execSQL("DELETE FROM `attributes`");
                sql.execSQL("DELETE FROM `widget_data`");
                sql.execSQL("DELETE FROM `init_data`");
                sql.execSQL("DELETE FROM `storyview`");
                sql.execSQL("DELETE FROM `stored_events`");
                sql.execSQL("DELETE FROM `feature_flags`");
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Outside the try, so this runs even when the table deletion throws.
        PrefsStore.putString(context, "pendingEvents", "[]");
    }
}
