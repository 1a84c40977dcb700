/*
 * Events are read oldest first by timestamp, at most batchSize at a time, so a caller can then
 * delete exactly the rows it read by their eventIds.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoredEventDao {
    @Insert
    void insert(StoredEvent... storedEvents);

    @Query("SELECT * FROM stored_events ORDER BY timestamp LIMIT :batchSize")
    List<StoredEvent> findBatch(int batchSize);

    @Query("DELETE FROM stored_events WHERE eventId IN (:eventsIdsToDelete)")
    void deleteByIds(List<Integer> eventsIdsToDelete);
}
