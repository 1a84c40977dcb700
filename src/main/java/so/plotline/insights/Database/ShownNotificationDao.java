/*
 * Room access to the shown_notifications table: insert replaces a conflicting row, both lookups
 * return null when no row has the id, and deleteOlderThan removes rows whose shownAtMs is strictly
 * below the cutoff.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface ShownNotificationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ShownNotification item);

    @Query("SELECT * FROM shown_notifications WHERE notificationId = :notificationId")
    ShownNotification findByNotificationId(String notificationId);

    @Query("SELECT shownAtMs FROM shown_notifications WHERE notificationId = :notificationId")
    Long findShownAtMs(String notificationId);

    @Query("DELETE FROM shown_notifications WHERE shownAtMs < :cutoff")
    void deleteOlderThan(long cutoff);
}
