/*
 * Implements EventDao with explicit SQL: insert binds each Event into one INSERT OR REPLACE
 * statement inside a transaction, and getEvent runs a pooled one-argument query and maps the first
 * row back to an Event, or null.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room DAO for the events table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDaoImpl implements EventDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Event> __insertionAdapterOfEvent;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // REPLACE swaps the whole row, so every column comes from the passed Event; a null
        // properties field, for example, overwrites stored properties with NULL.
        return "INSERT OR REPLACE INTO `events`(`eventName`,`count`,`first_used`,`last_used`,`timestamps`,`properties`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Positions 1 to 6 follow the column list above; each null field binds SQL NULL.
        if (value.eventName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.eventName);
        }
        if (value.count == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.count);
        }
        if (value.firstUsed == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.firstUsed);
        }
        if (value.lastUsed == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.lastUsed);
        }
        if (value.timestamps == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.timestamps);
        }
        if (value.properties == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.properties);
        }
      }
    };
  }

  @Override
  public void insert(final Event... events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All events passed in one call share the transaction, so a failing row leaves none of them
      // written.
      __insertionAdapterOfEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Event getEvent(final String eventName) {
    final String _sql = "SELECT * FROM events WHERE eventName = ? LIMIT 1";
    // The query object comes from a pool with room for one argument and is returned in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (eventName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, eventName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up by name; a missing column throws instead of reading the wrong
      // field.
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
      final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
      final int _cursorIndexOfTimestamps = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final Event _result;
      // LIMIT 1 and moveToFirst give one row at most; an unknown name yields null.
      if(_cursor.moveToFirst()) {
        _result = new Event();
        _result.eventName = _cursor.getString(_cursorIndexOfEventName);
        // NULL columns stay null instead of becoming 0.
        _result.count = _cursor.isNull(_cursorIndexOfCount) ? null : _cursor.getInt(_cursorIndexOfCount);
        _result.firstUsed = _cursor.isNull(_cursorIndexOfFirstUsed) ? null : _cursor.getLong(_cursorIndexOfFirstUsed);
        _result.lastUsed = _cursor.isNull(_cursorIndexOfLastUsed) ? null : _cursor.getLong(_cursorIndexOfLastUsed);
        // getString returns null for NULL text columns, so these need no isNull check.
        _result.timestamps = _cursor.getString(_cursorIndexOfTimestamps);
        _result.properties = _cursor.getString(_cursorIndexOfProperties);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
