/*
 * Implements FeatureFlagDao with explicit SQL: insert binds each FeatureFlagData into an INSERT OR
 * REPLACE inside a transaction, deleteAll runs one shared prepared DELETE, and findByKey runs a
 * pooled query and maps the first match back, turning the stored integer back into a Boolean. Both
 * write methods wrap their statement in begin, mark successful and end, so a failure leaves the
 * table as it was.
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
 * Room DAO for the feature_flags table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FeatureFlagDaoImpl implements FeatureFlagDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<FeatureFlagData> __insertionAdapterOfFeatureFlagData;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FeatureFlagDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeatureFlagData = new EntityInsertionAdapter<FeatureFlagData>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes any existing row that clashes with the new one on a primary or unique
        // key before inserting it.
        return "INSERT OR REPLACE INTO `feature_flags`(`featureFlagId`,`key`,`inTargetGroup`,`experimentType`,`variantId`,`payload`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeatureFlagData value) {
        // Positions 1 to 6 follow the column list; every null field binds SQL NULL.
        if (value.featureFlagId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.featureFlagId);
        }
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        // Booleans are stored as 0 or 1, as Room does.
        if (value.inTargetGroup == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.inTargetGroup ? 1 : 0);
        }
        if (value.experimentType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.experimentType);
        }
        if (value.variantId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.variantId);
        }
        if (value.payload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.payload);
        }
      }
    };
    // One DELETE statement is kept and reused; deleteAll acquires it and releases it after each
    // call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM feature_flags";
      }
    };
  }

  @Override
  public void insert(final FeatureFlagData... featureFlags) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeatureFlagData.insert(featureFlags);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Clears every row, leaving the table empty but in place.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, also when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public FeatureFlagData findByKey(final String key) {
    // The column name key is quoted with backticks since KEY is an SQLite keyword.
    final String _sql = "SELECT * FROM feature_flags WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfFeatureFlagId = CursorUtil.getColumnIndexOrThrow(_cursor, "featureFlagId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfInTargetGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "inTargetGroup");
      final int _cursorIndexOfExperimentType = CursorUtil.getColumnIndexOrThrow(_cursor, "experimentType");
      final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variantId");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final FeatureFlagData _result;
      // At most one row is mapped; if several rows shared a key, SQL leaves open which one LIMIT 1
      // returns.
      if(_cursor.moveToFirst()) {
        _result = new FeatureFlagData();
        _result.featureFlagId = _cursor.getString(_cursorIndexOfFeatureFlagId);
        _result.key = _cursor.getString(_cursorIndexOfKey);
        // NULL stays null, any nonzero integer becomes true and 0 false, so a stored 1 reads back
        // as true.
        _result.inTargetGroup = _cursor.isNull(_cursorIndexOfInTargetGroup) ? null : _cursor.getInt(_cursorIndexOfInTargetGroup) != 0;
        _result.experimentType = _cursor.getString(_cursorIndexOfExperimentType);
        _result.variantId = _cursor.getString(_cursorIndexOfVariantId);
        _result.payload = _cursor.getString(_cursorIndexOfPayload);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closed and released in finally, so a failing column lookup does not leak the cursor or
      // pooled query.
      _cursor.close();
      _statement.release();
    }
  }
}
