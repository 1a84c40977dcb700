/*
 * An event row in stored_events: SQLite assigns eventId on insert, properties are held as one
 * string, and timestamp sets the order in which batches are read.
 */
package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "stored_events")
public class StoredEvent {
    @PrimaryKey(autoGenerate = true)
    public int eventId;

    @ColumnInfo(name = "eventName")
    public String eventName;

    @ColumnInfo(name = "eventProperties")
    public String eventProperties;

    @ColumnInfo(name = "timestamp")
    public Long timestamp;
}
