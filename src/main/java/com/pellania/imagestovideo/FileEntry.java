/*
 * Holds a path together with a mutable selection flag and an index.
 */
package com.pellania.imagestovideo;

public final class FileEntry {

  public String path = null;
  public boolean selected = false;
  public int index = 0;

  public FileEntry(String path) {
    this.path = path;
  }
}
