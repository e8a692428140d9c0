/*
 * Holds one video's display strings and where it is found: by id and volume, or by path when id is
 * -1.
 */
package com.pellania.imagestovideo;

/**
 * One video row of the MediaStore, as My Videos lists it.
 */
public class VideoItem
{
	public String title;
	/**
	 * The size and duration are strings to be shown, not numbers.
	 */
	public String size;
	public String duration;
	public String album;
	public String path;
	/** The MediaStore _ID; -1 when the video has no row and is matched by path. */
	public long id;
	/** True for the external volume's collection, false for the internal one. */
	public boolean isExternal;
	/**
	 * Starts unselected for every new item.
	 */
	public boolean selected = false;

	public VideoItem(String title, String size, String duration, String album, String path, long id, boolean external)
	{
		this.title = title;
		this.size = size;
		this.duration = duration;
		this.album = album;
		this.path = path;
		this.id = id;
		this.isExternal = external;
	}
}
