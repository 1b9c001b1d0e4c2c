/*
 * Holds one process-wide Room database for ConsumableModel rows, built on the first getDatabase
 * call and returned unchanged on later calls; its file name comes from the app_name string
 * resource, and queries on it may run on the main thread.
 */
package com.app.unito.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.app.unito.R;
import com.app.unito.model.ConsumableModel;

@Database(entities = ConsumableModel.class, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
  public abstract ConsumableDao consumableDao();

  private static AppDatabase INSTANCE;

  public static AppDatabase getDatabase(final Context context) {
    if (INSTANCE == null) {
      INSTANCE = Room.databaseBuilder(
              context.getApplicationContext(),
              AppDatabase.class,
              context.getString(R.string.app_name) + ".db")
              .allowMainThreadQueries()
              .build();
    }
    return INSTANCE;

  }
}
