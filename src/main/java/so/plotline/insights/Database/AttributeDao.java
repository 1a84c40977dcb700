package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface AttributeDao {
    /**
     * Plain insert aborts on an existing name, so callers check getAttribute first.
     */
    @Insert
    void insert(Attribute... attributes);

    /**
     * Returns null when no row has this name.
     */
    @Query("SELECT * FROM attributes WHERE attributeName = :name LIMIT 1")
    Attribute getAttribute(String name);

    /**
     * Changes nothing when the name has no row, so a new attribute needs insert.
     */
    @Query("UPDATE attributes SET attribute_value = :value WHERE attributeName = :name")
    void updateAttribute(String name, String value);
}
