/*
 * Implements ConsumableDao on top of Room and SQLite. insert writes one ConsumableModel through a
 * prepared INSERT OR REPLACE statement inside a transaction. The two readers run fixed SELECTs
 * that split rows on the filter flag and map each cursor row back to a model. All methods share
 * the RoomDatabase passed to the constructor. Booleans are stored as 1 or 0, and null text fields
 * are bound as SQL NULL.
 */
package com.app.unito.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.app.unito.model.ConsumableModel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ConsumableDao_Impl implements ConsumableDao {
  /**
   * Database handle used by every query and by the insertion adapter; it also holds the
   * transaction state that insert relies on.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor, so each insert call reuses its statement and only binds new
   * values.
   */
  private final EntityInsertionAdapter<ConsumableModel> __insertionAdapterOfConsumableModel;

  public ConsumableDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConsumableModel = new EntityInsertionAdapter<ConsumableModel>(__db) {
      @Override
      public String createQuery() {
        // nullif binds an id of 0 as NULL, so a model whose id was never set is not written with
        // key 0; OR REPLACE overwrites a conflicting row instead of failing.
        return "INSERT OR REPLACE INTO `consumable` (`id`,`filter`,`date`,`status`,`filterName`,`unit`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConsumableModel value) {
        // Parameter indexes 1 to 6 follow the column order in the INSERT text; changing one
        // without the other writes values into the wrong columns.
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // The filter flag is stored as an integer, 1 for true and 0 for false, which is what the
        // readers' WHERE filter = 1 and filter = 0 clauses match.
        _tmp = value.getFilter() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStatus());
        }
        if (value.getFilterName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilterName());
        }
        if (value.getUnit() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUnit());
        }
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM consumable";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ConsumableModel filterLevelModel) {
    // If anything in the try throws, setTransactionSuccessful is skipped, so endTransaction rolls
    // back and no partial row is kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConsumableModel.insert(filterLevelModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ConsumableModel> getAllFilterConsumables() {
    // Returns rows whose flag is 1, oldest date first; date is text, so the order comes from
    // string comparison.
    final String _sql = "SELECT * from consumable WHERE filter = 1 ORDER BY date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per query; a missing column throws before any
      // row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfFilterName = CursorUtil.getColumnIndexOrThrow(_cursor, "filterName");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      // Capacity is the row count; an empty table yields an empty list, never null.
      final List<ConsumableModel> _result = new ArrayList<ConsumableModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConsumableModel _item;
        final boolean _tmpFilter;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFilter);
        _tmpFilter = _tmp != 0;
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpFilterName;
        _tmpFilterName = _cursor.getString(_cursorIndexOfFilterName);
        final String _tmpUnit;
        _tmpUnit = _cursor.getString(_cursorIndexOfUnitName);
        _item = new ConsumableModel(_tmpFilter,_tmpDate,_tmpStatus,_tmpFilterName,_tmpUnit);
        final int _tmpId;
        // The constructor takes every column except id, so the id is read from the same row and
        // set afterwards.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement is released back to Room even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ConsumableModel> getAllCOConsumables() {
    // Same mapping as getAllFilterConsumables, but it selects rows whose flag is 0, oldest date
    // first.
    final String _sql = "SELECT * from consumable WHERE filter = 0 ORDER BY date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfFilterName = CursorUtil.getColumnIndexOrThrow(_cursor, "filterName");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit");
      final List<ConsumableModel> _result = new ArrayList<ConsumableModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ConsumableModel _item;
        final boolean _tmpFilter;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFilter);
        _tmpFilter = _tmp != 0;
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpFilterName;
        _tmpFilterName = _cursor.getString(_cursorIndexOfFilterName);
        final String _tmpUnit;
        _tmpUnit = _cursor.getString(_cursorIndexOfUnitName);
        _item = new ConsumableModel(_tmpFilter,_tmpDate,_tmpStatus,_tmpFilterName,_tmpUnit);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
