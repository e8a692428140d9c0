/*
 * Plain fields, read and written directly. ProjectsAdapter treats equal ids as the same project.
 */
package com.pellania.db;

/**
 * A saved project (table Project): its name and the name of its file in the projects directory.
 */
public class Project {
    public long id;
    public String name;
    public String fileName;
    /** Marked in the list's multi-select; not stored. */
    public boolean selected;
}
