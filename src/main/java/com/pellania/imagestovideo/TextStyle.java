/*
 * Holds the settings for drawing lines of text: font, ARGB colors, stroke, shadow, padding,
 * rotation, alignment, scale and bounds.
 */
package com.pellania.imagestovideo;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public final class TextStyle {

  public String[] lines = null;
  public String fontName = "default";
  public int offsetX = 0;
  public int offsetY = 0;
  public int color = 0xFF81F79F;
  public int textSize = 22;
  public int strokeWidth = 0;
  public int strokeColor = 0xFF000000;
  public int shadowColor = 0xFF000000;
  public int shadowRadius = 4;
  public int backgroundColor = 0xFFFFFFFF;
  public int padding = 0;
  public double rotation = 0;
  public Typeface typeface = null;
  public Paint.Align align = Paint.Align.CENTER;
  public float scale = 1;
  public Rect bounds = new Rect();

  /**
   * lines and typeface are shared with the source by reference, while bounds is copied into this
   * style's own Rect.
   */
  public void copyFrom(TextStyle s) {
    lines = s.lines;
    fontName = s.fontName;
    offsetX = s.offsetX;
    offsetY = s.offsetY;
    color = s.color;
    textSize = s.textSize;
    strokeWidth = s.strokeWidth;
    strokeColor = s.strokeColor;
    shadowColor = s.shadowColor;
    shadowRadius = s.shadowRadius;
    backgroundColor = s.backgroundColor;
    padding = s.padding;
    rotation = s.rotation;
    typeface = s.typeface;
    align = s.align;
    bounds.set(s.bounds);
    scale = s.scale;
  }

  /**
   * Compares only the listed drawing attributes. lines, typeface, backgroundColor and bounds are
   * ignored, so two styles holding different text can be equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof TextStyle) {
      TextStyle s = (TextStyle) o;
      return align == s.align
        && rotation == s.rotation
        && shadowColor == s.shadowColor
        && shadowRadius == s.shadowRadius
        && color == s.color
        && padding == s.padding
        && scale == s.scale
        && strokeColor == s.strokeColor
        && strokeWidth == s.strokeWidth
        && textSize == s.textSize
        && offsetX == s.offsetX
        && offsetY == s.offsetY
        && fontName.equals(s.fontName);
    }
    return false;
  }
}
