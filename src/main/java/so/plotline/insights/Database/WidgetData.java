package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The widgets of one element, as a JSON array string.
 */
@Entity(tableName = "widget_data")
public class WidgetData {
    /**
     * One row per element. Writing the same id again replaces the row.
     */
    @PrimaryKey
    @NonNull
    public String clientElementId = "";

    public String widgetData;

    public Long lastUpdated;
}
