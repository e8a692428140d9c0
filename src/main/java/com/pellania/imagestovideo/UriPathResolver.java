/*
 * Turns a uri into a file path in two steps. Document uris are dispatched on their authority, and
 * each provider's document id is mapped to a file or a MediaStore row. Other uris fall back on
 * their scheme. Every MediaStore lookup goes through getDataColumn, which reads the _data column
 * and turns a missing row, missing column or failed query into null.
 */
package com.pellania.imagestovideo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Gives the file path behind a document, media, downloads or file uri, or null when it has none.
 */
public final class UriPathResolver
{
	public static String getPath(Context context, Uri uri)
	{
		if (DocumentsContract.isDocumentUri(context, uri))
		{
			String docId = DocumentsContract.getDocumentId(uri);
			// A media document id such as "image:42" splits into a type and a row id.
			String[] split = docId.split(":");
			switch (uri.getAuthority())
			{
				case "com.android.externalstorage.documents":
					// "primary:Music/a.mp3" is on the primary volume
					if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
						return Environment.getExternalStorageDirectory() + "/" + split[1];
					return null;
				case "com.android.providers.downloads.documents":
					// Drops the four characters of "raw:", leaving the path that follows.
					if (docId.startsWith("raw:"))
						return docId.substring(4);
					// Long.parseLong throws on an id that is not numeric, and that exception
					// leaves getPath, because only getDataColumn catches.
					return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
				case "com.android.providers.media.documents":
					Uri contentUri;
					// Any type other than image or video is looked up among the audio rows.
					if ("image".equals(split[0])) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(split[0])) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					// split[1] is the row's _id, bound as the selection argument.
					return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
				default:
					return null;
			}
		}
		if ("content".equalsIgnoreCase(uri.getScheme()))
			return getDataColumn(context, uri, null, null);
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		return null;
	}

	/** The _data column of the first row the query finds, or null. */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		String[] projection = {MediaStore.MediaColumns.DATA};
		// try-with-resources closes the cursor on every path, including the early return.
		try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				int index = cursor.getColumnIndex(projection[0]);
				// A negative index means the provider has no _data column.
				return index < 0 ? null : cursor.getString(index);
			}
		}
		catch (Exception e)
		{
			// Any failure of the query, such as a security or argument error, becomes null.
			return null;
		}
		return null;
	}
}
