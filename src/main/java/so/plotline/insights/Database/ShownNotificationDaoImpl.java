/*
 * Implements ShownNotificationDao with explicit SQL over the RoomDatabase it is given. Writes run
 * inside a transaction that commits only if the statement finishes. Reads run a pooled query and
 * map the first row. Statements are borrowed and returned in finally blocks, so a failing call
 * still gives them back.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShownNotificationDaoImpl implements ShownNotificationDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<ShownNotification> __insertionAdapterOfShownNotification;

    public final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

    public ShownNotificationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Column order in the INSERT must match bind's indexes 1 to 3: notificationId, shownAtMs,
        // provider.
        this.__insertionAdapterOfShownNotification = new EntityInsertionAdapter<ShownNotification>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `shown_notifications`(`notificationId`,`shownAtMs`,`provider`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ShownNotification value) {
                // Null strings are bound explicitly as SQL NULL rather than passed to bindString.
                if (value.notificationId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.notificationId);
                }
                stmt.bindLong(2, value.shownAtMs);
                if (value.provider == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.provider);
                }
            }
        };
        // One compiled DELETE is shared across calls; acquire hands it out and release takes it
        // back.
        this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM shown_notifications WHERE shownAtMs < ?";
            }
        };
    }

    @Override
    public void insert(final ShownNotification item) {
        // setTransactionSuccessful is reached only if the insert returns, so an exception rolls
        // the insert back when endTransaction runs.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfShownNotification.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteOlderThan(final long cutoff) {
        __db.assertNotSuspendingTransaction();
        // The cutoff is bound before the transaction opens. Release comes after endTransaction, so
        // the shared statement is returned even when the delete throws. With a cutoff of 1,000, a
        // row at 999 is deleted and a row at 1,000 is kept.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        _stmt.bindLong(1, cutoff);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
    }

    @Override
    public Long findShownAtMs(final String notificationId) {
        final String _sql = "SELECT shownAtMs FROM shown_notifications WHERE notificationId = ?";
        // Pooled query with one argument slot; release in finally returns it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (notificationId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, notificationId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final Long _result;
            // No matching row and a NULL shownAtMs both give null, so callers can't tell them
            // apart.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = _cursor.getLong(0);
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
    public ShownNotification findByNotificationId(final String notificationId) {
        final String _sql = "SELECT * FROM shown_notifications WHERE notificationId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (notificationId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, notificationId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indexes are looked up by name and throw if the table lacks one. Only the
            // first row is mapped, and the result is null when there is no row.
            final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
            final int _cursorIndexOfShownAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "shownAtMs");
            final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
            final ShownNotification _result;
            if (_cursor.moveToFirst()) {
                _result = new ShownNotification();
                _result.notificationId = _cursor.getString(_cursorIndexOfNotificationId);
                _result.shownAtMs = _cursor.getLong(_cursorIndexOfShownAtMs);
                _result.provider = _cursor.getString(_cursorIndexOfProvider);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
