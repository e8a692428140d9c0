/*
 * Turns a media Uri into a readable local path, copying the content into app storage when no file
 * path can be resolved. CopyTask runs off the main thread. onPreExecute clears the cancel flag,
 * doInBackground resolves or copies, and onProgressUpdate and onPostExecute hand percentages and
 * then the final path, or a cancellation, to the helper's CopyCallback on the main thread. The
 * cancelled and paused flags are static, so every copier and task in the process shares them, and
 * the copy loop checks both on each chunk.
 */
package com.pellania.imagestovideo;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

public final class MediaFileCopier {

  /**
   * While this is true, the copy loop sleeps in 100 ms steps after each chunk until it is cleared.
   */
  private static volatile boolean paused = false;
  /**
   * Set to true from any thread to stop the copy loop before its next read. Each new task resets
   * it in onPreExecute.
   */
  public static volatile boolean cancelled = false;

  private MainActivity activity = null;
  /**
   * May be null. Callbacks are then skipped and progress is not computed.
   */
  public CopyCallback listener = null;

  public interface CopyCallback {

    void onFinished(String path);

    void onProgress(int progress);

    void onCancelled();
  }

  /**
   * Takes one Uri and yields a local path. It yields null when no name or extension can be found,
   * or when the copy fails or is cancelled.
   */
  public static final class CopyTask extends AsyncTask<Uri, Integer, String> {

    MediaFileCopier helper;
    boolean finished = false;

    public CopyTask(MediaFileCopier helper) {
      this.helper = helper;
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before doInBackground, so a cancel left over from an earlier task
      // doesn't stop this one.
      cancelled = false;
    }

    @SuppressLint("NewApi")
    @Override
    protected String doInBackground(Uri... params) {
      return copyToCache(params);
    }

    @Override
    protected void onPostExecute(String result) {
      if (helper.listener != null) {
        // Cancellation wins: onFinished is not called, even when a path was produced.
        if (cancelled) {
          helper.listener.onCancelled();
          return;
        }
        helper.listener.onFinished(result);
      }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      if (helper.listener != null) {
        helper.listener.onProgress(values[0]);
      }
    }

    void reportProgress(int value) {
      publishProgress(value);
    }

    @SuppressLint("NewApi")
    private String copyToCache(Uri... uris) {
      Uri uri = uris[0];
      long size;
      // Any non-null path here skips the copy entirely.
      String path = helper.resolvePath(uri);
      if (path == null) {
        try {
          ContentResolver resolver = helper.activity.getContentResolver();
          // ext is null for an unknown type. The table below is tried next, and then the display
          // name.
          String ext =
            MimeTypeMap.getSingleton()
              .getExtensionFromMimeType(resolver.getType(uri));
          // Fallback base name when the provider gives no cursor or its row can't be read.
          String name = "audio";
          String displayName = null;
          Cursor cursor = resolver.query(uri, null, null, null, null);
          if (cursor != null) {
            try {
              // This column holds the byte size used for progress. When it can't be read, size is
              // -1 and progress is not reported.
              int sizeIndex = cursor.getColumnIndex("_size");
              int nameIndex = cursor.getColumnIndex("_display_name");
              cursor.moveToFirst();
              size = cursor.getLong(sizeIndex);
              displayName = cursor.getString(nameIndex);
              name = FileUtils.getFileNameWithoutExtension("/" + displayName);
              cursor.close();
            } catch (Exception x) {
              name = "audio";
              size = -1;
              x.printStackTrace();
              cursor.close();
            }
          } else {
            size = -1;
          }
          if (ext == null) {
            String type = resolver.getType(uri);
            // Pairs of mime type then extension, scanned two at a time, and the first match wins:
            // "audio/x-wav" gives "wav".
            String[] extensions = {
              "audio/audible",
              "aa",
              "audio/aac",
              "AAC",
              "audio/vnd.audible.aax",
              "aax",
              "audio/ac3",
              "ac3",
              "audio/vnd.dlna.adts",
              "ADT",
              "audio/aiff",
              "aif",
              "audio/basic",
              "au",
              "audio/annodex",
              "axa",
              "audio/x-caf",
              "caf",
              "audio/flac",
              "flac",
              "audio/x-gsm",
              "gsm",
              "audio/x-mpegurl",
              "m3u",
              "audio/m4a",
              "m4a",
              "audio/m4b",
              "m4b",
              "audio/m4p",
              "m4p",
              "audio/x-m4r",
              "m4r",
              "audio/mid",
              "mid",
              "audio/mpeg",
              "mp3",
              "audio/ogg",
              "ogg",
              "audio/scpls",
              "pls",
              "audio/x-pn-realaudio",
              "ra",
              "audio/x-pn-realaudio-plugin",
              "rpm",
              "audio/x-sd2",
              "sd2",
              "audio/x-smd",
              "smd",
              "audio/wav",
              "wav",
              "audio/x-wav",
              "wav",
              "audio/vnd.wave",
              "wav",
              "audio/wave",
              "wav",
              "audio/x-ms-wax",
              "wax",
              "audio/x-ms-wma",
              "wma",
              "audio/x-m4a",
              "m4a"
            };
            for (int i = 0; i < extensions.length; i += 2) {
              if (extensions[i].equals(type)) {
                ext = extensions[i + 1];
                break;
              }
            }
          }
          // Last resort is the text after the final dot of the display name, so "track.opus" gives
          // "opus". With no display name or no dot, the method returns null without copying.
          if (ext == null) {
            if (displayName != null && displayName.length() > 0) {
              int i = displayName.lastIndexOf(".");
              if (i != -1) {
                ext = displayName.substring(i + 1);
              } else return null;
            } else return null;
          }
          // getName keeps only the last path segment, so "a/b.mp3" becomes "b.mp3". An empty, "."
          // or ".." result is refused.
          String fileName = new File(name + "." + ext).getName();
          if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
            return null;
          }
          File dest = new File(FileUtils.getAppStorageDir(helper.activity), fileName);
          InputStream is = resolver.openInputStream(uri);
          boolean failed = false;
          try {
            OutputStream os = new FileOutputStream(dest);
            try {
              byte[] buf = new byte[1024 * 4];
              int len;
              int progress;
              int lastProgress = -1;
              int totalRead = 0;
              float f = 0;
              // cancelled is checked before each read, so cancelling stops the copy after the
              // chunk in progress.
              while (!cancelled && (len = is.read(buf, 0, buf.length)) >= 0) {
                os.write(buf, 0, len);
                totalRead += len;
                if (helper.listener != null && size != -1) {
                  // Adding the float f makes the division floating point: 4096 of 10000 bytes
                  // gives (int)(100 * 0.4096) = 40. Progress is published only when this whole
                  // percentage changes.
                  progress = (int) (100 * (totalRead / (f + size)));
                  if (progress != lastProgress) {
                    lastProgress = progress;
                    reportProgress(lastProgress);
                  }
                }
                while (paused) {
                  Thread.sleep(100);
                }
              }
            } finally {
              os.close();
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Any open, read or write error marks the copy failed, so the partial file is deleted
            // below.
            failed = true;
          }
          if (is != null) {
            is.close();
          }
          // A cancelled or failed copy removes its partial file and returns null.
          if (cancelled || failed) {
            if (dest.exists()) {
              dest.delete();
            }
          }
          if (cancelled || failed) {
            return null;
          }
          path = dest.getPath(); // local tempaudio
          finished = true;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (path != null) {
        // Decodes percent escapes in the returned path; a file path is already decoded.
        path = MediaFileCopier.decodeUri(path);
      }
      return path;
    }
  }

  /**
   * Looks for a direct file path so no copy is needed. Absolute paths are returned as they are,
   * file URIs give their path part, and other URIs go through UriPathResolver and then the
   * provider's _data column. Any exception yields null, which makes the caller copy the content.
   */
  private String resolvePath(Uri _uri) {
    String path = null;
    String uri = _uri.toString();
    if (uri.startsWith("/")) {
      path = uri;
    } else if (uri.startsWith("file://")) {
      path = _uri.getPath();
    } else {
      try {
        path = UriPathResolver.getPath(activity, _uri);
        if (path == null) {
          String[] proj = {"_data"};
          Cursor c = activity.getContentResolver().query(_uri, proj, null, null, null);
          if (c != null) {
            // stays null, so the content is copied, when no _data column is found
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(proj[0]);
            if (columnIndex >= 0) {
              try {
                path = c.getString(columnIndex);
              } catch (Exception x) {
              }
            }
            c.close();
          }
        }
      } catch (Exception x) {
        path = null;
      }
    }
    return path;
  }

  public MediaFileCopier(MainActivity activity) {
    this.activity = activity;
  }

  private static String decodeUri(String uri) {
    try {
      if (uri.startsWith("content://com.") || uri.startsWith("/")) {
        return uri;
      } else {
        return URLDecoder.decode(uri, "UTF-8");
      }
    } catch (Exception x) {
      return uri.replaceAll("\\%20", " ")
        .replaceAll("\\%2B", "+")
        .replaceAll("\\%3D", "=")
        .replaceAll("\\%3F", "?");
    }
  }
}
