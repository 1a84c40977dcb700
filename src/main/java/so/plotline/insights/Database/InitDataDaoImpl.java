/*
 * Implements InitDataDao over the init_data table with prepared statements: insert binds an
 * InitData to a reusable INSERT, deleteAll runs a shared DELETE, and getLatest maps the newest row
 * back to an InitData. Both writes run inside their own transaction, which joins an outer one such
 * as ResponseCache's delete-then-insert.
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
 * Room DAO for the init_data table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InitDataDaoImpl implements InitDataDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<InitData> __insertionAdapterOfInitData;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public InitDataDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInitData = new EntityInsertionAdapter<InitData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets SQLite assign the id of a row not inserted before.
        return "INSERT OR ABORT INTO `init_data`(`id`,`initData`,`lastInitTime`,`ttl`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InitData value) {
        // A fresh InitData has id 0, so it gets a new id; a row with id 5 would be inserted as 5
        // and abort if that id already exists.
        stmt.bindLong(1, value.id);
        // Null fields are bound as SQL NULL, since bindString and bindLong take no null.
        if (value.initData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.initData);
        }
        if (value.lastInitTime == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastInitTime);
        }
        if (value.ttl == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.ttl);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM init_data";
      }
    };
  }

  @Override
  public void insert(final InitData initData) {
    // Fails fast if called from inside a suspending (coroutine) transaction, where this blocking
    // call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfInitData.insert(initData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The DELETE statement is shared and reused; release in the finally block returns it even when
    // execution throws.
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
  public InitData getLatest() {
    final String _sql = "SELECT * FROM init_data ORDER BY id DESC LIMIT 1";
    // No arguments to bind, so the query is acquired with a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Looks each column up by name and throws if the table lacks one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfInitData = CursorUtil.getColumnIndexOrThrow(_cursor, "initData");
      final int _cursorIndexOfLastInitTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastInitTime");
      final int _cursorIndexOfTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "ttl");
      final InitData _result;
      // An empty table gives null, which ResponseCache.get passes on as nothing cached.
      if(_cursor.moveToFirst()) {
        _result = new InitData();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.initData = _cursor.getString(_cursorIndexOfInitData);
        // getLong returns 0 for NULL, so isNull is checked first to keep a missing time as null
        // rather than 0.
        _result.lastInitTime = _cursor.isNull(_cursorIndexOfLastInitTime) ? null : _cursor.getLong(_cursorIndexOfLastInitTime);
        _result.ttl = _cursor.isNull(_cursorIndexOfTtl) ? null : _cursor.getLong(_cursorIndexOfTtl);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }
}
