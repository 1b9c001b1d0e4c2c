/*
 * createOpenHelper builds a RoomOpenHelper whose version 1 delegate creates and drops the table,
 * runs the database callbacks and checks the schema on open. The helper itself is made by the
 * factory in the configuration. The invalidation tracker watches the consumable table so observers
 * hear of changes. clearAllTables empties the table inside a transaction, then checkpoints and
 * vacuums. consumableDao creates one DAO on first use and returns it afterwards.
 */
package com.app.unito.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase, found by Room.databaseBuilder under the name
 * AppDatabase_Impl: it creates and checks the consumable table of ConsumableModel and hands out
 * ConsumableDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so that the unlocked read in consumableDao sees a fully built DAO written by another
  // thread.
  private volatile ConsumableDao _consumableDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 is the schema version. The hash passed at the end identifies this schema
    // and is compared with the one stored in the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id 0 is bound as NULL by the DAO's insert, so AUTOINCREMENT assigns the id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `consumable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filter` INTEGER NOT NULL, `date` TEXT NOT NULL, `status` TEXT NOT NULL, `filterName` TEXT NOT NULL, `unit` TEXT NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `consumable`");
        // Registered callbacks learn of the loss of data only after the table is gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the tracker and callbacks run, so they can use the open database.
        mDatabase = _db;
        // Sets up change tracking on every open, so invalidation works from the first query.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before a migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsConsumable = new HashMap<String, TableInfo.Column>(6);
        // Arguments: name, type, not null, primary-key position (1 for id, 0 for every other
        // column) and no default value.
        _columnsConsumable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConsumable.put("filter", new TableInfo.Column("filter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConsumable.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConsumable.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConsumable.put("filterName", new TableInfo.Column("filterName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConsumable.put("unit", new TableInfo.Column("unit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConsumable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConsumable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConsumable = new TableInfo("consumable", _columnsConsumable, _foreignKeysConsumable, _indicesConsumable);
        final TableInfo _existingConsumable = TableInfo.read(_db, "consumable");
        // Any difference in columns, keys or indices makes Room fail the open with this
        // expected-versus-found message, instead of using a table that does not match
        // ConsumableModel.
        if (! _infoConsumable.equals(_existingConsumable)) {
          return new RoomOpenHelper.ValidationResult(false, "consumable(com.app.unito.model.ConsumableModel).\n"
                  + " Expected:\n" + _infoConsumable + "\n"
                  + " Found:\n" + _existingConsumable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "96010b147fea022bab70783932daeeac");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only consumable is tracked; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "consumable");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete and the VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `consumable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the checkpoint happens even if the delete fails. VACUUM cannot run
      // inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // The DAO uses no type converters.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ConsumableDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public ConsumableDao consumableDao() {
    // Fast path without locking. The second null check inside synchronized stops two threads from
    // each creating a DAO.
    if (_consumableDao != null) {
      return _consumableDao;
    } else {
      synchronized(this) {
        if(_consumableDao == null) {
          _consumableDao = new ConsumableDao_Impl(this);
        }
        return _consumableDao;
      }
    }
  }
}
