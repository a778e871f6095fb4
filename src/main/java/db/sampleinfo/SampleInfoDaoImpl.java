/*
 * Room-style implementation of SampleInfoDao over one RoomDatabase. The constructor builds an
 * insertion adapter and shared statements once, and the methods reuse them. Writes run inside a
 * transaction that commits only if the statement finishes without throwing. Reads run through
 * DBUtil.query and copy each cursor row into a new SampleInfo, finding columns by name. Every
 * method first calls assertNotSuspendingTransaction, and every acquired statement or cursor is
 * released in a finally block.
 */
package db.sampleinfo;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.sample2.SampleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SampleInfoDaoImpl implements SampleInfoDao {
  /**
   * Database that owns the transactions and connections for every method here.
   */
  private final RoomDatabase __db;

  /**
   * Compiles the INSERT once and binds one SampleInfo per call.
   */
  private final EntityInsertionAdapter<SampleInfo> __insertionAdapterOfSampleInfo;

  /**
   * A SharedSQLiteStatement hands out one compiled statement at a time; each acquire must be
   * paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByDataId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlder;

  private final SharedSQLiteStatement __preparedStmtOfResetSequence;

  public SampleInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSampleInfo = new EntityInsertionAdapter<SampleInfo>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns a sampleId of 0 into NULL so SQLite assigns the key; any other id is
        // written as given and, through OR REPLACE, overwrites a row with that id. Example: id 0
        // inserts a new row, id 5 replaces row 5.
        return "INSERT OR REPLACE INTO `sampleInfo` (`id`,`dataId`,`name`,`dataType`,`result`,`timeStamp`,`extend`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, SampleInfo value) {
        // Bind positions 1 to 7 follow the column list in createQuery; reordering one requires
        // reordering the other.
        stmt.bindLong(1, value.getSampleId());
        stmt.bindLong(2, value.getDataId());
        // Nullable strings are bound with bindNull because bindString does not accept null.
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        // Numeric fields are primitives and are bound directly, never as NULL.
        stmt.bindLong(4, value.getDataType());
        if (value.getResult() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getResult());
        }
        stmt.bindLong(6, value.getTimeStamp());
        if (value.getExtend() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExtend());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sampleInfo";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByDataId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sampleInfo WHERE dataId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sampleInfo WHERE timeStamp < ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetSequence = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sqlite_sequence WHERE name= 'sampleInfo'";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(SampleInfo sampleInfo) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSampleInfo.insert(sampleInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the outer try so the outer finally always returns it, even when the
    // transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows removed, but the count is discarded here.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM sampleInfo";
    // No bind arguments, hence a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 fallback covers only an unexpected empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void resetSequence() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction and release pattern as deleteAll.
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetSequence.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfResetSequence.release(_stmt);
    }
  }

  @Override
  public SampleInfo getLatestByDataId(int dataId) {
    final String _sql = "SELECT * FROM sampleInfo WHERE dataId = ? ORDER BY id DESC LIMIT 1";
    // One bind argument; Room indexes parameters from 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is looked up by name once and throws if the column is absent, so a schema
      // rename fails here rather than reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfExtend = CursorUtil.getColumnIndexOrThrow(_cursor, "extend");
      final SampleInfo _result;
      // LIMIT 1 means at most one row; when no row matches dataId the method returns null, so
      // callers must check.
      if (_cursor.moveToFirst()) {
        _result = new SampleInfo();
        _result.setSampleId(_cursor.getInt(_cursorIndexOfId));
        _result.setDataId(_cursor.getInt(_cursorIndexOfDataId));
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        _result.setDataType(_cursor.getInt(_cursorIndexOfDataType));
        final String _tmpResult;
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _tmpResult = null;
        } else {
          _tmpResult = _cursor.getString(_cursorIndexOfResult);
        }
        _result.setResult(_tmpResult);
        // timeStamp is read with getLong to keep the full 64-bit value, while id, dataId and
        // dataType use getInt.
        _result.setTimeStamp(_cursor.getLong(_cursorIndexOfTimeStamp));
        final String _tmpExtend;
        if (_cursor.isNull(_cursorIndexOfExtend)) {
          _tmpExtend = null;
        } else {
          _tmpExtend = _cursor.getString(_cursorIndexOfExtend);
        }
        _result.setExtend(_tmpExtend);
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
  public List<SampleInfo> queryByDataIdAfter(int dataId, long timeStamp) {
    final String _sql = "SELECT * FROM sampleInfo WHERE dataId = ? AND timeStamp > ? ORDER BY id DESC";
    // Two arguments: dataId binds at 1 and timeStamp at 2, matching the order of the placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, dataId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, timeStamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDataType = CursorUtil.getColumnIndexOrThrow(_cursor, "dataType");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfExtend = CursorUtil.getColumnIndexOrThrow(_cursor, "extend");
      // Sized from the cursor's row count; with no matches the list is empty, never null.
      final List<SampleInfo> _result = new ArrayList<SampleInfo>(_cursor.getCount());
      // moveToNext starts before the first row, and rows arrive in descending id order from the
      // SQL. Example: ids 3, 7, 9 matching yields 9, 7, 3.
      while (_cursor.moveToNext()) {
        final SampleInfo _item;
        _item = new SampleInfo();
        _item.setSampleId(_cursor.getInt(_cursorIndexOfId));
        _item.setDataId(_cursor.getInt(_cursorIndexOfDataId));
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        _item.setDataType(_cursor.getInt(_cursorIndexOfDataType));
        final String _tmpResult;
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _tmpResult = null;
        } else {
          _tmpResult = _cursor.getString(_cursorIndexOfResult);
        }
        _item.setResult(_tmpResult);
        _item.setTimeStamp(_cursor.getLong(_cursorIndexOfTimeStamp));
        final String _tmpExtend;
        if (_cursor.isNull(_cursorIndexOfExtend)) {
          _tmpExtend = null;
        } else {
          _tmpExtend = _cursor.getString(_cursorIndexOfExtend);
        }
        _item.setExtend(_tmpExtend);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
