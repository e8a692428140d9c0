/*
 * open builds the projects.db Room database on the application context, so the database holds no
 * activity. Each call builds a new instance.
 */
package com.pellania.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dao.ProjectDao;

/**
 * The database of the saved projects (AppDb_Impl is its hand-written Room implementation).
 */
public abstract class AppDb extends RoomDatabase {

    public static AppDb open(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), AppDb.class, "projects.db").build();
    }

    public abstract ProjectDao getProjectDao();

    /**
     * Room's steps once the database is open; here because AppDbOpenDelegate can't reach these
     * protected members.
     */
    public void onOpen(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }
}
