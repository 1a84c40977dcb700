package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One feature flag from the init config, keyed by its id.
 */
@Entity(tableName = "feature_flags")
public class FeatureFlagData {
    @PrimaryKey
    @NonNull
    public String featureFlagId = "";

    public String key;

    public Boolean inTargetGroup;

    public String experimentType;

    public String variantId;

    // Kept as the JSON text the backend sent.
    public String payload;
}
