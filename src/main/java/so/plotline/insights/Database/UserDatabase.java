/*
 * Room database declaration at schema version 8: lists the eight entity classes whose tables form
 * the schema and exposes one DAO accessor per entity, implemented by UserDatabase_Impl.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Changing an entity or this version means existing files must be migrated to match.
 */
@Database(entities = {Event.class, Attribute.class, WidgetData.class, InitData.class, StoryView.class, StoredEvent.class, FeatureFlagData.class, ShownNotification.class}, version = 8)
abstract public class UserDatabase extends RoomDatabase {
    public abstract EventDao getEventDao();

    public abstract AttributeDao getAttributeDao();

    public abstract InitDataDao getInitDataDao();

    public abstract WidgetDataDao getWidgetDataDao();

    public abstract StoryViewDao getStoryViewDao();

    public abstract StoredEventDao getStoredEventDao();

    public abstract FeatureFlagDao getFeatureFlagDao();

    public abstract ShownNotificationDao getShownNotificationDao();
}
