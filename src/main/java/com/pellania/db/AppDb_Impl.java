/*
 * Room's generated database class, wired to a single `Project` table. Room first calls
 * `createOpenHelper`, which wraps an `AppDbOpenDelegate` and two fixed hash strings in a
 * `RoomOpenHelper`. It then builds the SQLite helper through whatever factory the configuration
 * carries. The invalidation tracker watches only `Project`, and no auto-migrations or specs are
 * declared. The one DAO is created lazily and then shared by every caller.
 */
package com.pellania.db;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import dao.ProjectDao;

import database.AppDbOpenDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDb_Impl extends AppDb {
  // Volatile, so that the unlocked first read in `getProjectDao` sees a DAO that another thread
  // has fully published.
  public volatile ProjectDao _projectDao;

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only `Project` is observed, so both maps stay empty: there are no FTS shadow tables and no
    // views mapping to base tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Project");
  }

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new AppDbOpenDelegate(this, 1, 1), "d01461d51ce579a0e828590e44f25a97", "23804e4f4ed9922b1767e7a28e72565e");
    final Context _context = config.context;
    Intrinsics.checkNotNullParameter(_context, "context");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, config.name, _openCallback, false, false);
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public final List getAutoMigrations(Map autoMigrationSpecs) {
    return new ArrayList();
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // `ProjectDao` is registered with an empty list, meaning it requires no type converters to be
    // supplied.
    _typeConvertersMap.put(ProjectDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Runs inside a transaction so the delete either completes fully or leaves the table
    // untouched.
    runInTransaction(() -> getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `Project`"));
  }

  @Override
  public final ProjectDao getProjectDao() {
    // Double-checked locking: the fast path skips the monitor, and the second null test inside
    // prevents two threads from each constructing a DAO.
    if (_projectDao != null) {
      return _projectDao;
    } else {
      synchronized(this) {
        if(_projectDao == null) {
          _projectDao = new ProjectDao(this);
        }
        return _projectDao;
      }
    }
  }
}
