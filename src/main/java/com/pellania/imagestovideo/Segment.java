/*
 * Holds a media path with its duration and start time, a size of (-1, -1) until it is set, and an
 * optional text style and video settings.
 */
package com.pellania.imagestovideo;

import android.graphics.Point;

public final class Segment {

  public int thumbWidth = (int) MainActivity.thumbWidthPx;
  public String path;
  public Point size;
  public float duration;
  public TextStyle style = null;
  public VideoSettings settings = null;
  public float startTime = 0;

  public Segment(String path, float duration) {
    this.path = path;
    this.duration = duration;
    size = new Point(-1, -1);
  }
}
