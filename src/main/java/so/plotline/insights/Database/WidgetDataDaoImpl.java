/*
 * Implements WidgetDataDao over the widget_data table: insert binds each WidgetData to a reusable
 * INSERT OR REPLACE, deleteAll runs a shared DELETE, and getWidgetData looks up one row by
 * clientElementId. Each write runs in its own transaction, which joins an outer one such as
 * PendingEventStore's delete-then-insert.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room DAO for the widget_data table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WidgetDataDaoImpl implements WidgetDataDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<WidgetData> __insertionAdapterOfWidgetData;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WidgetDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetData = new EntityInsertionAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row with the same clientElementId before inserting, so
        // an element keeps a single row holding the newest widgets.
        return "INSERT OR REPLACE INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        // Null fields are bound as SQL NULL because bindString and bindLong take no null.
        if (value.clientElementId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.clientElementId);
        }
        if (value.widgetData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.widgetData);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM widget_data";
      }
    };
  }

  @Override
  public void insert(final WidgetData... widgetData) {
    // Fails fast if called from inside a suspending (coroutine) transaction, where this blocking
    // call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All given rows are inserted in this one transaction; if any insert throws, none of them is
      // kept.
      __insertionAdapterOfWidgetData.insert(widgetData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared DELETE is released in the finally block, so it is returned even when execution
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public WidgetData getWidgetData(final String clientElementId) {
    final String _sql = "SELECT * FROM widget_data WHERE clientElementId = ? LIMIT 1";
    // One argument, the element id, is bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // With a null id the query compares against NULL, which SQL never treats as equal, so no row
    // and a null result come back.
    if (clientElementId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, clientElementId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Looks each column up by name and throws if the table lacks one.
      final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfWidgetData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final WidgetData _result;
      // No row for the element gives null, which WidgetFetcher turns into an empty list.
      if(_cursor.moveToFirst()) {
        _result = new WidgetData();
        _result.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
        _result.widgetData = _cursor.getString(_cursorIndexOfWidgetData);
        // getLong returns 0 for NULL, so isNull is checked first to keep a missing time as null.
        _result.lastUpdated = _cursor.isNull(_cursorIndexOfLastUpdated) ? null : _cursor.getLong(_cursorIndexOfLastUpdated);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and pooled query are freed even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
