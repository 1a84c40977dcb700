package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row per event name: how often and when it was tracked, and its latest properties.
 */
@Entity(tableName = "events")
public class Event {
    @PrimaryKey
    @NonNull
    public String eventName = "";

    /**
     * Boxed and may be null; EventTask counts null as 0.
     */
    public Integer count;

    @ColumnInfo(name = "first_used")
    public Long firstUsed;

    @ColumnInfo(name = "last_used")
    public Long lastUsed;

    // JSON array of the latest timestamps (ms), oldest first.
    public String timestamps;

    /**
     * JSON text of the latest properties. It is kept when the event is later tracked without any.
     */
    public String properties;
}
