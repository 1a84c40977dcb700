/*
 * Implements StoryViewDao against the storyview table. insert and updateLastViewed run inside a
 * transaction on the given RoomDatabase. getStoryView and getStoryViews bind their arguments to a
 * pooled RoomSQLiteQuery and map cursor rows into StoryView objects, turning NULL columns into
 * null fields. The update statement is built once in the constructor and shared across calls
 * through acquire and release.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoryViewDaoImpl implements StoryViewDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<StoryView> __insertionAdapterOfStoryView;

  // One UPDATE statement reused across calls; each acquire must be paired with a release, as
  // updateLastViewed does in its finally block.
  public final SharedSQLiteStatement __preparedStmtOfUpdateLastViewed;

  public StoryViewDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoryView = new EntityInsertionAdapter<StoryView>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a second row for an existing storyId fail the statement and roll
        // back the transaction, which is why StoryViewUpdateTask inserts only after getStoryView
        // found no row.
        return "INSERT OR ABORT INTO `storyview`(`storyId`,`last_viewed_slide_index`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoryView value) {
        if (value.storyId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.storyId);
        }
        if (value.lastViewedSlideIndex == null) {
          stmt.bindNull(2);
        } else {
          // The Integer index is widened to a long for binding and read back with getInt.
          stmt.bindLong(2, value.lastViewedSlideIndex);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfUpdateLastViewed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders run index, timestamp, storyId, the order updateLastViewed binds them in,
        // not the order of its parameters.
        return "UPDATE storyview SET last_viewed_slide_index = ?, lastUpdated = ?  WHERE storyId = ?";
      }
    };
  }

  @Override
  public void insert(final StoryView... storyViews) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoryView.insert(storyViews);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLastViewed(final String storyId, final Integer lastViewedSlideIndex,
      final Long lastUpdated) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastViewed.acquire();
    int _argIndex = 1;
    if (lastViewedSlideIndex == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastViewedSlideIndex);
    }
    _argIndex = 2;
    if (lastUpdated == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastUpdated);
    }
    _argIndex = 3;
    if (storyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, storyId);
    }
    __db.beginTransaction();
    try {
      // A storyId with no row changes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs after the transaction ends, on failure too, returning the statement for the
      // next call.
      __preparedStmtOfUpdateLastViewed.release(_stmt);
    }
  }

  @Override
  public StoryView getStoryView(final String storyId) {
    final String _sql = "SELECT * FROM storyview where storyId = ? LIMIT 1";
    // The pooled query is sized for one argument and returned by release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null storyId binds NULL, and storyId = NULL is never true, so the lookup returns null.
    if (storyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final StoryView _result;
      // Only the first row is read; with no match the method returns null instead of throwing.
      if(_cursor.moveToFirst()) {
        _result = new StoryView();
        _result.storyId = _cursor.getString(_cursorIndexOfStoryId);
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _result.lastViewedSlideIndex = null;
        } else {
          _result.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _result.lastUpdated = null;
        } else {
          _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StoryView> getStoryViews(final List<String> storyIdList) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM storyview where storyId IN (");
    final int _inputSize = storyIdList.size();
    // One placeholder per id, e.g. [a, b] gives IN (?,?); an empty list yields no rows. Ids
    // without a row are absent from the result, whose order follows SQLite rather than the input
    // list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (String _item : storyIdList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final List<StoryView> _result = new ArrayList<StoryView>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoryView _item = new StoryView();
        _item.storyId = _cursor.getString(_cursorIndexOfStoryId);
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _item.lastViewedSlideIndex = null;
        } else {
          _item.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _item.lastUpdated = null;
        } else {
          _item.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
