package com.pellania.imagestovideo;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ImageSizeReader {

  public ImageSizeReader(MainActivity activity) {
    this.activity = activity;
  }

  MainActivity activity;

  private int width = 0;
  private int height = 0;
  private String mimeType = "";

  public final void loadImageSize(Segment segment) {
    String path = FileUtils.getFilePath(activity.getApplicationContext(), Uri.parse(segment.path));
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // With this flag set, BitmapFactory fills outWidth, outHeight and outMimeType and returns no
    // bitmap.
    bounds.inJustDecodeBounds = true;
    if (path.startsWith("content://com.")) {
      try {
        InputStream is = activity.getContentResolver().openInputStream(Uri.parse(path));
        BitmapFactory.decodeStream(is, null, bounds);
        // The bounds decode uses up this stream, so it is closed here and a fresh one is opened
        // for the copy.
        is.close();
        height = bounds.outHeight;
        width = bounds.outWidth;
        mimeType = bounds.outMimeType;
        is = activity.getContentResolver().openInputStream(Uri.parse(path));
        String tmpFile;
        if (mimeType.contains("png")) {
          tmpFile = "tempimg2.png";
        } else {
          tmpFile = "tempimg2.jpg";
        }
        File dest = new File(FileUtils.getAppStorageDir(activity), tmpFile);
        copyStream(is, dest);
        is.close();
        // Later EXIF reading uses this local copy. An exception anywhere in this branch is caught
        // and printed, and path keeps the content string.
        path = dest.getPath(); // local tempimg
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      BitmapFactory.decodeFile(path, bounds);
      height = bounds.outHeight;
      width = bounds.outWidth;
      mimeType = bounds.outMimeType;
    }
    Point size = getOrientedSize(path, width, height);
    segment.size.set(size.x, size.y);
  }

  /**
   * Returns the size as the image is displayed. For 90 or 270 degree rotations and the two
   * transposing orientations, width and height swap: a 4000x3000 image tagged ROTATE_90 gives
   * 3000x4000. If EXIF can't be read, the Point is returned unset, as (0, 0).
   */
  private static Point getOrientedSize(String path, int w, int h) {
    Point p = new Point();
    try {
      ExifInterface exif = new ExifInterface(path);
      int orientation =
        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
        case ExifInterface.ORIENTATION_ROTATE_270:
        case ExifInterface.ORIENTATION_TRANSPOSE:
        case ExifInterface.ORIENTATION_TRANSVERSE:
          p.set(h, w);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        case ExifInterface.ORIENTATION_NORMAL:
          p.set(w, h);
          break;
        default:
          p.set(w, h);
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return p;
  }

  /**
   * Copies 4 KB at a time until read reports end of stream. The output is closed here, but the
   * input stays open for the caller to close.
   */
  private static void copyStream(InputStream is, File dst) {
    try {
      OutputStream os = new FileOutputStream(dst);
      try {
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf, 0, buf.length)) >= 0) {
          os.write(buf, 0, len);
        }
      } finally {
        os.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
