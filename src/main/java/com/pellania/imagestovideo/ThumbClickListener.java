/*
 * Callbacks from the thumb strip, a thumb identified by its position.
 */
package com.pellania.imagestovideo;

/**
 * Reports a tap, a long press or a touch-down on a thumb of the strip to its owner.
 */
public interface ThumbClickListener {

  void onThumbClick(int position);

  void onThumbLongClick(int position);

  void onThumbTouched();
}
