/*
 * Implements AttributeDao with explicit statements: insert goes through an insertion adapter
 * inside a transaction, updateAttribute through one shared prepared statement acquired and
 * released per call, and getAttribute through a pooled RoomSQLiteQuery read with a cursor. Each
 * method asserts it is not inside a suspending transaction.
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
 * Room DAO for the attributes table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AttributeDaoImpl implements AttributeDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Attribute> __insertionAdapterOfAttribute;

  public final SharedSQLiteStatement __preparedStmtOfUpdateAttribute;

  public AttributeDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttribute = new EntityInsertionAdapter<Attribute>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an existing attributeName fail the insert with an exception; the
        // transaction in insert then ends without success, so no row from that call is kept.
        return "INSERT OR ABORT INTO `attributes`(`attributeName`,`attribute_value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Attribute value) {
        // Bind positions follow the column list: name is 1, value is 2.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        if (value.value == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.value);
        }
      }
    };
    this.__preparedStmtOfUpdateAttribute = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE attributes SET attribute_value = ? WHERE attributeName = ?";
      }
    };
  }

  @Override
  public void insert(final Attribute... attributes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttribute.insert(attributes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAttribute(final String name, final String value) {
    __db.assertNotSuspendingTransaction();
    // Parameters bind in SQL order, not argument order: value goes to position 1 and name to 2.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAttribute.acquire();
    if (value == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, value);
    }
    if (name == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, name);
    }
    __db.beginTransaction();
    try {
      // With no row for name this changes nothing; it never inserts.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, whether or not it
      // succeeded.
      __preparedStmtOfUpdateAttribute.release(_stmt);
    }
  }

  @Override
  public Attribute getAttribute(final String name) {
    final String _sql = "SELECT * FROM attributes WHERE attributeName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (name == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
      final Attribute _result;
      // Only the first row is read; a missing name returns null.
      if(_cursor.moveToFirst()) {
        _result = new Attribute();
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.value = _cursor.getString(_cursorIndexOfValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Both cursor and pooled query are released even when reading a column throws.
      _statement.release();
    }
  }
}
