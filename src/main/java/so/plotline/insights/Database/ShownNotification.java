package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity representing a single shown-notification record.
 *
 * The primary key is the {@code notificationId} string.
 */
@Entity(tableName = "shown_notifications")
public class ShownNotification {
    /**
     * The non-null empty default satisfies Room's primary key rule. Inserting the same id again
     * replaces the row.
     */
    @PrimaryKey
    @ColumnInfo(name = "notificationId")
    @NonNull
    public String notificationId = "";  // primary key

    /**
     * Compared against the cutoff passed to deleteOlderThan.
     */
    @ColumnInfo(name = "shownAtMs")
    public long shownAtMs; // epoch millis for cleanup

    /**
     * May be null. Rows of this table survive logout because UserDataCleaner leaves
     * shown_notifications alone.
     */
    @ColumnInfo(name = "provider")
    public String provider;
}
