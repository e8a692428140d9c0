/*
 * Static Android helpers with no shared state: dp-to-pixel and color lookups, display size across
 * API levels, storage folder choice, MediaStore lookups, video deletion, Uri-to-path resolution,
 * and default SharedPreferences access. The MediaStore methods query the content resolver by row
 * id or by file path, read the DATA column, and close the cursor on both the found and the
 * not-found paths before returning. getFileNameWithoutExtension also serves as the name-matching
 * rule for TempFileFilter.
 */
package com.pellania.imagestovideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public final class FileUtils
{
	/**
	 * Multiplies by the display density without rounding, e.g. 16dp at density 2.0 gives 32.0px.
	 */
	public static float dpToPx(Context context, float dp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		return dp * density;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static int getColorCompat(Context context, int id)
	{
		// API 23 added the theme-aware getColor(int, Theme); a null theme is passed, and older
		// devices use the deprecated single-argument overload.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return context.getResources().getColor(id, null);
		}
		else
		{
			return context.getResources().getColor(id);
		}
	}

	public static void toggleKeyboard(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown, so a
		// call flips the current state.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public static File getAppStorageDir(Context context)
	{
		// When external storage is not mounted, the app's internal files directory is used
		// instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return context.getExternalFilesDir(null);
		}
		else return context.getFilesDir();
	}

	/**
	 * A backwards-compatible method for getting the screen size.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Point getDisplaySize(Display display)
	{
		int outWidth;
		int outHeight;

		// Display.getSize exists from HONEYCOMB_MR2 on; older devices use the deprecated
		// getWidth/getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			display.getSize(size);
			outWidth = size.x;
			outHeight = size.y;
		}
		else
		{
			outWidth = display.getWidth();
			outHeight = display.getHeight();
		}

		return new Point(outWidth, outHeight);
	}

	/**
	 * Returns the DATA path of the audio row whose _ID equals audioId, in the external or internal
	 * table, or null when the query returns null or no row matches.
	 */
	public static String getAudioPath(Context context, long audioId, boolean is_external)
	{
		String[] proj = { MediaStore.Audio.Media.DATA };
		Uri contentUri;
		if (is_external)
		{
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		else
		{
			contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		}
		// audioId is a long, so concatenating it into the selection needs no quoting.
		Cursor cursor = context.getContentResolver().query(contentUri, proj, MediaStore.Audio.Media._ID + "=" + audioId, null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			String result = cursor.getString(column_index);
			cursor.close();
			return result;
		}
		else
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}

	public static File getMoviesDir()
	{
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		// The result of mkdirs is ignored; the folder is returned whether or not it could be
		// created.
		folder.mkdirs();
		return folder;
	}

	/**
	 * Only builds the File object in the Movies folder; nothing is created on disk.
	 */
	public static File getMoviesFile(String fileName)
	{
		File folder = getMoviesDir();
		File file = new File(folder, fileName);
		return file;
	}

	/**
	 * An id of -1 means the item is known only by path: MediaStore rows with that DATA are deleted
	 * from the external table, and the internal table is tried only when no external row was
	 * removed. Otherwise the path is looked up by id before the row is deleted by id. In both
	 * cases the file on disk is then deleted if a path is known and the file exists.
	 */
	public static void deleteVideo(Context context, VideoItem v)
	{
		String filePath;
		if (v.id == -1)
		{
			filePath = v.path;
			ContentResolver cr = context.getContentResolver();
			int deleteRow = cr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
			if (deleteRow == 0)
			{
				cr.delete(MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
			}
		}
		else
		{
			String[] proj = {MediaStore.Video.Media.DATA};
			Uri contentUri;
			if (v.isExternal)
			{
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			else
			{
				contentUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
			}
			// The path has to be read before the delete below, because the row that holds it is
			// removed there.
			Cursor cursor = context.getContentResolver().query(contentUri, proj, MediaStore.Video.Media._ID + "=" + v.id, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				filePath = cursor.getString(column_index);
				cursor.close();
			}
			else
			{
				if (cursor != null)
				{
					cursor.close();
				}
				filePath = null;
			}
			context.getContentResolver().delete(v.isExternal ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + "=" + v.id, null);
		}
		if (filePath != null)
		{
			File file = new File(filePath);
			if (file.exists())
			{
				file.delete();
			}
		}
	}

	/**
	 * Takes the text after the last slash and cuts it at its last dot, e.g. "/a.b/clip.mp4" gives
	 * "clip", "/x/README" gives "README", and ".nomedia" gives "" because the dot is at index 0.
	 */
	public static String getFileNameWithoutExtension(String filePath)
	{
		String slug = filePath.substring(filePath.lastIndexOf("/") + 1);
		int dotPos = slug.lastIndexOf(".");
		return slug.substring(0, dotPos == -1 ? slug.length() : dotPos);
	}

	@SuppressLint("Recycle")
	public static String getFilePath(Context context, Uri uriFile)
	{
		String path = uriFile.toString();

		if (path.startsWith("content://com.google.android.apps.photos.content"))
		{
			return path;
		}
		else if (path.startsWith("file://"))
		{
			path = path.substring(7);
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				String filePath = UriPathResolver.getPath(context, uriFile);
				if (filePath != null)
				{
					return filePath;
				}
			}
			String[] data = {MediaStore.Images.Media.DATA};

			// The query runs on the Uri as given; the gallery3d rewrite below only changes the
			// fallback string and the check at the Uri's prefix.
			Cursor cursor = context.getContentResolver().query(uriFile, data, null, null, null);

			// After this rewrite, old gallery3d Uris match the google gallery3d check below, so
			// their Uri string is returned instead of a column value.
			if (path.startsWith("content://com.android.gallery3d.provider"))
			{
				uriFile = Uri.parse(path.replace("com.android.gallery3d", "com.google.android.gallery3d"));
			}

			String returnValue;
			if (cursor != null)
			{
				// The moveToFirst result is not checked; the getCount test below sends an empty
				// cursor to the Uri-string fallback.
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(data[0]);
				if (uriFile.toString().startsWith("content://com.google.android.gallery3d"))
				{
					returnValue = uriFile.toString();
				}
				else if (columnIndex < 0 || cursor.getCount() <= 0)
				{
					returnValue = uriFile.toString();
				}
				else
				{
					// A failing or null getString falls back to the Uri string; a found path is
					// trimmed.
					try
					{
						returnValue = cursor.getString(columnIndex);
						if (returnValue != null)
						{
							returnValue = returnValue.trim();
						}
						else
						{
							returnValue = uriFile.toString();
						}
					}
					catch (Exception e)
					{
						returnValue = uriFile.toString();
					}
				}
				cursor.close();
			}
			else
			{
				returnValue = uriFile.toString();
			}
			path = returnValue;
		}
		return path;
	}

	public static int getIntPref(Context context, String key, int defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}

	public static void putIntPref(Context context, String key, int value)
	{
		// putIntPref and putBooleanPref write synchronously with commit, while putLongPref uses
		// apply and writes in the background.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putLongPref(Context context, String key, long value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public static void putBooleanPref(Context context, String key, boolean value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean getBooleanPref(Context context, String key, boolean defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
}
