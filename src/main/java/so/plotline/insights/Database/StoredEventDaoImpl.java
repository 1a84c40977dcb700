/*
 * Implements StoredEventDao over the stored_events table. insert adds events in one transaction,
 * findBatch reads rows oldest timestamp first up to a limit, and deleteByIds removes rows by id.
 * The ids of a batch read by findBatch can be passed straight to deleteByIds to remove exactly
 * those rows.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the stored_events table; each row is mapped to and from a StoredEvent whose eventId,
 * eventName, eventProperties and timestamp fields match its columns.
 */
public final class StoredEventDaoImpl implements StoredEventDao {
  /**
   * Every statement runs on this database; insert and deleteByIds wrap their writes in its
   * transactions.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<StoredEvent> __insertionAdapterOfStoredEvent;

  public StoredEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) binds NULL in place of an eventId of 0, so an unsaved StoredEvent does not
    // write 0 as its id; any other eventId is written as given, and INSERT OR ABORT makes a
    // conflicting row fail the statement.
    this.__insertionAdapterOfStoredEvent = new EntityInsertionAdapter<StoredEvent>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `stored_events`(`eventId`,`eventName`,`eventProperties`,`timestamp`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoredEvent value) {
        stmt.bindLong(1, value.eventId);
        if (value.eventName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.eventName);
        }
        if (value.eventProperties == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.eventProperties);
        }
        if (value.timestamp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.timestamp);
        }
      }
    };
  }

  @Override
  public void insert(final StoredEvent... storedEvents) {
    // All events share one transaction: if any insert throws, endTransaction runs without
    // setTransactionSuccessful and none of them are kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoredEvent.insert(storedEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<StoredEvent> findBatch(int batchSize) {
    // Rows come back oldest timestamp first; SQLite sorts NULL timestamps before all others, and a
    // negative batchSize returns every row.
    final String _sql = "SELECT * FROM stored_events ORDER BY timestamp LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, batchSize);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfEventProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "eventProperties");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // Ordering is by timestamp alone, so rows with equal timestamps come back in no fixed order.
      final List<StoredEvent> _result = new ArrayList<StoredEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoredEvent _item = new StoredEvent();
        _item.eventId = _cursor.getInt(_cursorIndexOfEventId);
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        _item.eventProperties = _cursor.getString(_cursorIndexOfEventProperties);
        // A NULL timestamp column stays null on the entity rather than becoming 0.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(List<Integer> eventsIdsToDelete) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM stored_events WHERE eventId IN (");
    final int _inputSize = eventsIdsToDelete.size();
    // One placeholder per id, e.g. three ids give IN (?,?,?); an empty list gives IN (), which
    // SQLite accepts and which matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : eventsIdsToDelete) {
      // A null id binds NULL, which an IN test never matches, so it deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
