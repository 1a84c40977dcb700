package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The cached init response: its body, when it was fetched and how long it stays valid (ms).
 */
@Entity(tableName = "init_data")
public class InitData {
    /**
     * The highest id is the newest row, and getLatest reads only that one.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String initData;

    public Long lastInitTime;

    public Long ttl;
}
