package com.pellania.imagestovideo;

/**
 * Receives each frame GlideFrameLoader decodes, with its index and frame count.
 */
public interface FrameListener {

  void onFrameReady(ImageItem item);
}
