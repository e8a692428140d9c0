/*
 * Accepts files whose name without folder and last extension equals baseName, so "clip.tmp" and
 * "clip.mp4" both match "clip".
 */
package com.pellania.imagestovideo;

import java.io.File;
import java.io.FileFilter;

public final class TempFileFilter implements FileFilter
{
	final String baseName;

	public TempFileFilter(String baseName)
	{
		this.baseName = baseName;
	}

	@Override
	public final boolean accept(File file)
	{
		return FileUtils.getFileNameWithoutExtension(file.getAbsolutePath()).equals(baseName);
	}
}
