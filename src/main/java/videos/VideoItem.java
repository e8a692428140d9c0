/*
 * Video row type that adds a content uri to the inherited fields, used to play, rename and delete
 * one row.
 */
package videos;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * A video row of the other-version My Videos: the program's VideoItem, with its content uri.
 */
public class VideoItem extends com.pellania.imagestovideo.VideoItem
{
    public VideoItem(String title, String size, String duration, String album, String path, long id, boolean external)
    {
        super(title, size, duration, album, path, id, external);
    }

    /** The row's uri in its collection, e.g. .../external/video/media/42. */
    public Uri getUri()
    {
        // The inherited isExternal flag picks the collection the row was read from.
        Uri collection = isExternal ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        return Uri.withAppendedPath(collection, "" + id);
    }
}
