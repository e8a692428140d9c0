package com.pellania.imagestovideo;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pellania.editor.BaseFragment;

/**
 * Loads one frame bitmap through Glide and hands it to the listener with its purpose and count.
 */
public final class GlideFrameLoader implements Runnable {

  BaseFragment fragment;
  FrameListener listener;
  int purpose, frameCount;
  String path;
  IntPair size;

  @Override
  public final void run() {
    // A size not yet known (Segment starts at -1) falls back to 100 px.
    int w = size.first > 0 ? size.first : 100;
    int h = size.second > 0 ? size.second : 100;
    SimpleTarget target =
      new SimpleTarget(w, h) {
        @Override
        public final void onResourceReady(Object o, Transition t) {
          Bitmap bmp = (Bitmap) o;
          ImageItem item = new ImageItem(bmp, path, purpose, frameCount);
          if (listener != null) {
            listener.onFrameReady(item);
          }
        }
      };
    // Once the fragment is no longer added, the load is skipped and no frame is delivered.
    if (fragment.isAdded()) {
      Glide.with(fragment).asBitmap().load(path).into(target);
    }
  }
}
