/*
 * Room access to init_data: insert a row, read the newest one by highest id, or delete every row.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface InitDataDao {
    @Insert
    void insert(InitData initData);

    @Query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1")
    InitData getLatest();

    @Query("DELETE FROM init_data")
    void deleteAll();
}
