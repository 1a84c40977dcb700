package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface WidgetDataDao {
    /**
     * REPLACE overwrites the row of an element that already has one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WidgetData... widgetData);

    /**
     * Returns null when the element has no row. Being the primary key, the id matches at most one
     * row.
     */
    @Query("SELECT * FROM widget_data WHERE clientElementId = :clientElementId LIMIT 1")
    WidgetData getWidgetData(String clientElementId);

    @Query("DELETE FROM widget_data")
    void deleteAll();
}
