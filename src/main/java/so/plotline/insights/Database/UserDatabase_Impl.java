/*
 * Concrete UserDatabase that defines the SQLite schema for eight tables, checks it after
 * migrations, clears it and hands out DAO objects. createOpenHelper builds a RoomOpenHelper whose
 * version-8 delegate supplies createAllTables for a fresh file and dropAllTables for a rebuild.
 * Its validateMigration compares each table on disk with the expected columns and throws on any
 * difference. The same eight table names recur in the CREATE and DROP statements, the validation
 * specs, the invalidation tracker list and clearAllTables, so adding or renaming a table means
 * updating all of them together. Each DAO is created lazily, once per database instance.
 */
package so.plotline.insights.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserDatabase_Impl extends UserDatabase {
  /**
   * Cached DAO instances, null until first requested. They are volatile so the unlocked null check
   * in each getter sees an instance fully published by another thread.
   */
  public volatile EventDao _eventDao;

  public volatile AttributeDao _attributeDao;

  public volatile InitDataDao _initDataDao;

  public volatile WidgetDataDao _widgetDataDao;

  public volatile StoryViewDao _storyViewDao;

  public volatile StoredEventDao _storedEventDao;

  public volatile FeatureFlagDao _featureFlagDao;

  public volatile ShownNotificationDao _shownNotificationDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 8 is the schema version the file is brought to. The hash strings at
    // the end identify this schema: RoomOpenHelper compares them with the hash saved in
    // room_master_table when opening, and a mismatch stops the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs only for a file with no schema yet or after dropAllTables; IF NOT EXISTS leaves
        // existing tables alone. events has eventName as its primary key, so it holds one row per
        // name, and a second insert with the same name collides with the existing row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, `timestamps` TEXT, `properties` TEXT, PRIMARY KEY(`eventName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
        // widget_data is likewise keyed by clientElementId, one row per element.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
        // init_data and stored_events use AUTOINCREMENT ids, so unlike the name-keyed tables they
        // can hold many rows, and SQLite does not reuse ids after deletes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT, `lastInitTime` INTEGER, `ttl` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER, PRIMARY KEY(`storyId`))");
        // stored_events can hold the same eventName many times, each as its own row with its own
        // timestamp.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT, PRIMARY KEY(`featureFlagId`))");
        // shownAtMs is the only NOT NULL column in the schema outside a primary key;
        // validateMigration expects the same flag.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `shown_notifications` (`notificationId` TEXT NOT NULL, `shownAtMs` INTEGER NOT NULL, `provider` TEXT, PRIMARY KEY(`notificationId`))");
        // room_master_table holds the schema identity hash that later opens check; INSERT OR
        // REPLACE on a fixed id keeps it to a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c11b9b361b4af7884cac4ff9cd9c9e68')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when the database is rebuilt destructively. It drops only the eight entity tables
        // and leaves room_master_table for createAllTables to overwrite.
        _db.execSQL("DROP TABLE IF EXISTS `events`");
        _db.execSQL("DROP TABLE IF EXISTS `attributes`");
        _db.execSQL("DROP TABLE IF EXISTS `widget_data`");
        _db.execSQL("DROP TABLE IF EXISTS `init_data`");
        _db.execSQL("DROP TABLE IF EXISTS `storyview`");
        _db.execSQL("DROP TABLE IF EXISTS `stored_events`");
        _db.execSQL("DROP TABLE IF EXISTS `feature_flags`");
        _db.execSQL("DROP TABLE IF EXISTS `shown_notifications`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a brand-new file and forwards to each callback registered
        // on the database builder, in order; mCallbacks is null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned and the invalidation tracker set up before the user callbacks run,
        // so those callbacks already see a usable, observed database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before migrations so they cannot fire on half-migrated
        // tables; none of the tables here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // For each table, an expected TableInfo is built and compared with TableInfo.read from the
        // file. Any difference throws IllegalStateException showing both versions, and the
        // database fails to open.
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, SQL type, NOT NULL flag and 1-based position in the primary
        // key (0 when not part of it); eventName is TEXT, NOT NULL and the only key column.
        _columnsEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", true, 1));
        _columnsEvents.put("count", new TableInfo.Column("count", "INTEGER", false, 0));
        _columnsEvents.put("first_used", new TableInfo.Column("first_used", "INTEGER", false, 0));
        _columnsEvents.put("last_used", new TableInfo.Column("last_used", "INTEGER", false, 0));
        _columnsEvents.put("timestamps", new TableInfo.Column("timestamps", "TEXT", false, 0));
        _columnsEvents.put("properties", new TableInfo.Column("properties", "TEXT", false, 0));
        // Empty sets mean the expected table declares no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(_db, "events");
        if (! _infoEvents.equals(_existingEvents)) {
          // The message names the table and its entity class and prints the expected and found
          // structures, showing which column a migration got wrong.
          throw new IllegalStateException("Migration didn't properly handle events(so.plotline.insights.Database.Event).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsAttributes = new HashMap<String, TableInfo.Column>(2);
        _columnsAttributes.put("attributeName", new TableInfo.Column("attributeName", "TEXT", true, 1));
        _columnsAttributes.put("attribute_value", new TableInfo.Column("attribute_value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttributes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttributes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttributes = new TableInfo("attributes", _columnsAttributes, _foreignKeysAttributes, _indicesAttributes);
        final TableInfo _existingAttributes = TableInfo.read(_db, "attributes");
        if (! _infoAttributes.equals(_existingAttributes)) {
          throw new IllegalStateException("Migration didn't properly handle attributes(so.plotline.insights.Database.Attribute).\n"
                  + " Expected:\n" + _infoAttributes + "\n"
                  + " Found:\n" + _existingAttributes);
        }
        final HashMap<String, TableInfo.Column> _columnsWidgetData = new HashMap<String, TableInfo.Column>(3);
        _columnsWidgetData.put("clientElementId", new TableInfo.Column("clientElementId", "TEXT", true, 1));
        _columnsWidgetData.put("widgetData", new TableInfo.Column("widgetData", "TEXT", false, 0));
        _columnsWidgetData.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidgetData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidgetData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidgetData = new TableInfo("widget_data", _columnsWidgetData, _foreignKeysWidgetData, _indicesWidgetData);
        final TableInfo _existingWidgetData = TableInfo.read(_db, "widget_data");
        if (! _infoWidgetData.equals(_existingWidgetData)) {
          throw new IllegalStateException("Migration didn't properly handle widget_data(so.plotline.insights.Database.WidgetData).\n"
                  + " Expected:\n" + _infoWidgetData + "\n"
                  + " Found:\n" + _existingWidgetData);
        }
        final HashMap<String, TableInfo.Column> _columnsInitData = new HashMap<String, TableInfo.Column>(4);
        // id is INTEGER, NOT NULL and the sole key column, matching the AUTOINCREMENT id created
        // in createAllTables.
        _columnsInitData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsInitData.put("initData", new TableInfo.Column("initData", "TEXT", false, 0));
        _columnsInitData.put("lastInitTime", new TableInfo.Column("lastInitTime", "INTEGER", false, 0));
        _columnsInitData.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInitData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInitData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInitData = new TableInfo("init_data", _columnsInitData, _foreignKeysInitData, _indicesInitData);
        final TableInfo _existingInitData = TableInfo.read(_db, "init_data");
        if (! _infoInitData.equals(_existingInitData)) {
          throw new IllegalStateException("Migration didn't properly handle init_data(so.plotline.insights.Database.InitData).\n"
                  + " Expected:\n" + _infoInitData + "\n"
                  + " Found:\n" + _existingInitData);
        }
        final HashMap<String, TableInfo.Column> _columnsStoryview = new HashMap<String, TableInfo.Column>(3);
        _columnsStoryview.put("storyId", new TableInfo.Column("storyId", "TEXT", true, 1));
        _columnsStoryview.put("last_viewed_slide_index", new TableInfo.Column("last_viewed_slide_index", "INTEGER", false, 0));
        _columnsStoryview.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoryview = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoryview = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoryview = new TableInfo("storyview", _columnsStoryview, _foreignKeysStoryview, _indicesStoryview);
        final TableInfo _existingStoryview = TableInfo.read(_db, "storyview");
        if (! _infoStoryview.equals(_existingStoryview)) {
          throw new IllegalStateException("Migration didn't properly handle storyview(so.plotline.insights.Database.StoryView).\n"
                  + " Expected:\n" + _infoStoryview + "\n"
                  + " Found:\n" + _existingStoryview);
        }
        final HashMap<String, TableInfo.Column> _columnsStoredEvents = new HashMap<String, TableInfo.Column>(4);
        // eventId is the sole key; name, properties and timestamp may all be null.
        _columnsStoredEvents.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 1));
        _columnsStoredEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", false, 0));
        _columnsStoredEvents.put("eventProperties", new TableInfo.Column("eventProperties", "TEXT", false, 0));
        _columnsStoredEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoredEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoredEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoredEvents = new TableInfo("stored_events", _columnsStoredEvents, _foreignKeysStoredEvents, _indicesStoredEvents);
        final TableInfo _existingStoredEvents = TableInfo.read(_db, "stored_events");
        if (! _infoStoredEvents.equals(_existingStoredEvents)) {
          throw new IllegalStateException("Migration didn't properly handle stored_events(so.plotline.insights.Database.StoredEvent).\n"
                  + " Expected:\n" + _infoStoredEvents + "\n"
                  + " Found:\n" + _existingStoredEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsFeatureFlags = new HashMap<String, TableInfo.Column>(6);
        // featureFlagId is the sole key; the other five columns are nullable.
        _columnsFeatureFlags.put("featureFlagId", new TableInfo.Column("featureFlagId", "TEXT", true, 1));
        _columnsFeatureFlags.put("key", new TableInfo.Column("key", "TEXT", false, 0));
        _columnsFeatureFlags.put("inTargetGroup", new TableInfo.Column("inTargetGroup", "INTEGER", false, 0));
        _columnsFeatureFlags.put("experimentType", new TableInfo.Column("experimentType", "TEXT", false, 0));
        _columnsFeatureFlags.put("variantId", new TableInfo.Column("variantId", "TEXT", false, 0));
        _columnsFeatureFlags.put("payload", new TableInfo.Column("payload", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeatureFlags = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeatureFlags = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeatureFlags = new TableInfo("feature_flags", _columnsFeatureFlags, _foreignKeysFeatureFlags, _indicesFeatureFlags);
        final TableInfo _existingFeatureFlags = TableInfo.read(_db, "feature_flags");
        if (! _infoFeatureFlags.equals(_existingFeatureFlags)) {
          throw new IllegalStateException("Migration didn't properly handle feature_flags(so.plotline.insights.Database.FeatureFlagData).\n"
                  + " Expected:\n" + _infoFeatureFlags + "\n"
                  + " Found:\n" + _existingFeatureFlags);
        }
        final HashMap<String, TableInfo.Column> _columnsShownNotifications = new HashMap<String, TableInfo.Column>(3);
        _columnsShownNotifications.put("notificationId", new TableInfo.Column("notificationId", "TEXT", true, 1));
        // The NOT NULL flag here must match the CREATE statement; a migration that adds shownAtMs
        // as nullable fails this check.
        _columnsShownNotifications.put("shownAtMs", new TableInfo.Column("shownAtMs", "INTEGER", true, 0));
        _columnsShownNotifications.put("provider", new TableInfo.Column("provider", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShownNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShownNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShownNotifications = new TableInfo("shown_notifications", _columnsShownNotifications, _foreignKeysShownNotifications, _indicesShownNotifications);
        final TableInfo _existingShownNotifications = TableInfo.read(_db, "shown_notifications");
        if (! _infoShownNotifications.equals(_existingShownNotifications)) {
          throw new IllegalStateException("Migration didn't properly handle shown_notifications(so.plotline.insights.Database.ShownNotification).\n"
                  + " Expected:\n" + _infoShownNotifications + "\n"
                  + " Found:\n" + _existingShownNotifications);
        }
      }
    }, "c11b9b361b4af7884cac4ff9cd9c9e68", "eb6a5040cec64530fba93a9c88a598e7");
    // The helper takes the file name from the builder configuration and the RoomOpenHelper
    // callback, and the configured factory creates it, so the configuration decides the SQLite
    // backend.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Empty maps: there are no FTS shadow tables and no views to map onto their base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Tables watched for changes; writes to a table missing from this list would not notify
    // observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[] {"events","attributes","widget_data","init_data","storyview","stored_events","feature_flags","shown_notifications"});
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allows main-thread queries, because
    // the deletes and VACUUM do blocking I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All eight deletes share one transaction, so they take effect together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `events`");
      _db.execSQL("DELETE FROM `attributes`");
      _db.execSQL("DELETE FROM `widget_data`");
      _db.execSQL("DELETE FROM `init_data`");
      _db.execSQL("DELETE FROM `storyview`");
      _db.execSQL("DELETE FROM `stored_events`");
      _db.execSQL("DELETE FROM `feature_flags`");
      _db.execSQL("DELETE FROM `shown_notifications`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE fails. After the transaction ends, the write-ahead log is
      // checkpointed into the main file before compaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open, for example when clearAllTables was called inside one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EventDao getEventDao() {
    // Double-checked lazy creation. The fast path returns the cached DAO without locking, and the
    // null test is repeated under the lock so two threads racing past the first test still create
    // one instance.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDaoImpl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public AttributeDao getAttributeDao() {
    // Same once-per-instance creation for the attributes DAO, guarded by the same lock on this
    // database object.
    if (_attributeDao != null) {
      return _attributeDao;
    } else {
      synchronized(this) {
        if(_attributeDao == null) {
          _attributeDao = new AttributeDaoImpl(this);
        }
        return _attributeDao;
      }
    }
  }

  @Override
  public InitDataDao getInitDataDao() {
    // Same lazy pattern for the init_data DAO; the first caller pays for construction and later
    // callers skip the lock.
    if (_initDataDao != null) {
      return _initDataDao;
    } else {
      synchronized(this) {
        if(_initDataDao == null) {
          _initDataDao = new InitDataDaoImpl(this);
        }
        return _initDataDao;
      }
    }
  }

  @Override
  public WidgetDataDao getWidgetDataDao() {
    // Same lazy pattern for the widget_data DAO.
    if (_widgetDataDao != null) {
      return _widgetDataDao;
    } else {
      synchronized(this) {
        if(_widgetDataDao == null) {
          _widgetDataDao = new WidgetDataDaoImpl(this);
        }
        return _widgetDataDao;
      }
    }
  }

  @Override
  public StoryViewDao getStoryViewDao() {
    // Same lazy pattern for the storyview DAO.
    if (_storyViewDao != null) {
      return _storyViewDao;
    } else {
      synchronized(this) {
        if(_storyViewDao == null) {
          _storyViewDao = new StoryViewDaoImpl(this);
        }
        return _storyViewDao;
      }
    }
  }

  @Override
  public StoredEventDao getStoredEventDao() {
    // Same lazy pattern for the stored_events DAO.
    if (_storedEventDao != null) {
      return _storedEventDao;
    } else {
      synchronized(this) {
        if(_storedEventDao == null) {
          _storedEventDao = new StoredEventDaoImpl(this);
        }
        return _storedEventDao;
      }
    }
  }

  @Override
  public FeatureFlagDao getFeatureFlagDao() {
    // Same lazy pattern for the feature_flags DAO.
    if (_featureFlagDao != null) {
      return _featureFlagDao;
    } else {
      synchronized(this) {
        if(_featureFlagDao == null) {
          _featureFlagDao = new FeatureFlagDaoImpl(this);
        }
        return _featureFlagDao;
      }
    }
  }

  @Override
  public ShownNotificationDao getShownNotificationDao() {
    // Same lazy pattern for the shown_notifications DAO, the last of the eight accessors declared
    // by UserDatabase.
    if (_shownNotificationDao != null) {
      return _shownNotificationDao;
    } else {
      synchronized(this) {
        if(_shownNotificationDao == null) {
          _shownNotificationDao = new ShownNotificationDaoImpl(this);
        }
        return _shownNotificationDao;
      }
    }
  }
}
