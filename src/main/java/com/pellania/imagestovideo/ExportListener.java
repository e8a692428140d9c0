/*
 * Callbacks reporting an export's start, its progress values, and the finished video's Uri.
 */
package com.pellania.imagestovideo;

import android.net.Uri;

public interface ExportListener
{
	void onStart();

	void onProgress(int progress);

	void onComplete(Uri videoUri);
}
