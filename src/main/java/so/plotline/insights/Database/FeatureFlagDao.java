/*
 * Room access to the feature_flags table: flags are written with replace on conflict, found one at
 * a time by their key column, or all deleted.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface FeatureFlagDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FeatureFlagData... featureFlags);

    /**
     * Returns null when no flag has this key.
     */
    @Query("SELECT * FROM feature_flags WHERE `key` = :key LIMIT 1")
    FeatureFlagData findByKey(String key);

    @Query("DELETE FROM feature_flags")
    void deleteAll();
}
