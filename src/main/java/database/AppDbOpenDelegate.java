/*
 * Room's open-helper delegate for AppDb: it builds the Project table and Room's master table on
 * creation, drops Project when Room drops the tables, and passes each opened database to
 * AppDb.onOpen.
 */
package database;

import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pellania.db.AppDb;

/**
 * Creates and opens AppDb's tables for Room (schema version given; the last argument is unused).
 */
public final class AppDbOpenDelegate extends RoomOpenHelper.Delegate {
    private final AppDb database;

    public AppDbOpenDelegate(AppDb database, int version, int unused) {
        super(version);
        this.database = database;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase db) {
        // IF NOT EXISTS lets this run on a file that already has the tables without failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Project` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `fileName` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps one row, overwritten with this identity hash each
        // time the tables are created.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{"d01461d51ce579a0e828590e44f25a97"});
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Project`");
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        database.onOpen(db);
    }
}
