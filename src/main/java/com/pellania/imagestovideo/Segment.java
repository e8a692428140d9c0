package com.pellania.imagestovideo;

import android.graphics.Point;

public final class Segment {

  public int frameDuration = (int) MainActivity.thumbWidthPx;
  public String path;
  public Point size;
  public float scale;
  public TextStyle style = null;
  public VideoSettings settings = null;
  public float alpha = 0;

  public Segment(String path, float scale) {
    this.path = path;
    this.scale = scale;
    // Stays (-1,-1) until ImageSizeReader.loadImageSize fills it.
    size = new Point(-1, -1);
  }
}
