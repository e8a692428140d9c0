/*
 * Runs raw SQL for the Project table on a RoomDatabase: one query maps rows to new Project
 * objects, and the writes go through the writable database's execSQL.
 */
package dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import com.pellania.db.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * The queries on the Project table (Room's DAO implementation, written by hand).
 */
public class ProjectDao {
    private final RoomDatabase database;

    public ProjectDao(RoomDatabase database) {
        this.database = database;
    }

    /** The projects whose name contains filter, newest first. */
    public List<Project> getProjects(String filter) {
        List<Project> projects = new ArrayList<>();
        // The filter is wrapped in %, so "trip" matches "Summer trip" and an empty filter matches
        // every non-null name; rows with a null name never match LIKE. Ids come from
        // AUTOINCREMENT, so id DESC puts the latest insert first.
        try (Cursor cursor = database.query("SELECT id, name, fileName FROM Project WHERE name LIKE ? ORDER BY id DESC", new Object[]{"%" + filter + "%"})) {
            while (cursor.moveToNext()) {
                Project project = new Project();
                // Column indexes follow the order of the SELECT list.
                project.id = cursor.getLong(0);
                project.name = cursor.getString(1);
                project.fileName = cursor.getString(2);
                projects.add(project);
            }
        }
        return projects;
    }

    public void insert(Project project) {
        execute("INSERT INTO Project (name, fileName) VALUES (?, ?)", project.name, project.fileName);
    }

    public void rename(Project project, String name) {
        execute("UPDATE Project SET name = ? WHERE id = ?", name, project.id);
    }

    public void delete(Project project) {
        execute("DELETE FROM Project WHERE id = ?", project.id);
    }

    private void execute(String sql, Object... args) {
        database.getOpenHelper().getWritableDatabase().execSQL(sql, args);
    }
}
