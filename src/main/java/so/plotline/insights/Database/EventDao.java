/*
 * Room access to the events table: rows are written with replace on conflict and read back singly
 * by eventName.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface EventDao {
    /**
     * REPLACE makes this an upsert on eventName.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Event... events);

    @Query("SELECT * FROM events WHERE eventName = :eventName LIMIT 1")
    Event getEvent(String eventName);
}
