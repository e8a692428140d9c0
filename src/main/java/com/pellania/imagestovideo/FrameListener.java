package com.pellania.imagestovideo;

/**
 * Receives each frame GlideFrameLoader decodes, with the purpose it was loaded for.
 */
public interface FrameListener {

  void onFrameReady(ImageItem item);
}
