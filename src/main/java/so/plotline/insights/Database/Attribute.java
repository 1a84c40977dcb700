/*
 * Room entity for the attributes table: the non-null name is the primary key, and the value column
 * may hold null.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "attributes")
public class Attribute {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "attributeName")
    public String name = "";

    @ColumnInfo(name = "attribute_value")
    public String value;
}
