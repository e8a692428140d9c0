/*
 * Loads videos on one background thread and posts them to videos; callers assign videos before
 * loading. Each load reads the external collection and appends the internal one, each sorted
 * newest first. The rows are filtered by showJustCreated and filter as they were when loadVideos
 * was called. deleteVideos hands the system's confirmation request to requestLiveData for the
 * screen to launch.
 */
package screens;

import android.app.Application;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import videos.VideoItem;

/**
 * The videos of the other-version My Videos screen, read from the external and then the internal
 * MediaStore collection, newest first.
 */
public class MyVideosViewModel extends AndroidViewModel
{
    /** Only the videos this app made (their DESCRIPTION is "ImagesToVideo"). */
    public boolean showJustCreated = true;
    /** Part of the title or album searched for; empty lists all. */
    public String filter = "";
    public MutableLiveData<ArrayList<VideoItem>> videos = null;
    /** A system request (Android 11+) the user must confirm, e.g. deleting videos. */
    public MutableLiveData<IntentSender> requestLiveData = new MutableLiveData<>();
    /** The user's answer to that request. */
    public MutableLiveData<ActivityResult> resultLiveData = new MutableLiveData<>();
    /** The rename waiting for its permission. */
    public String renameName;
    public VideoItem renameVideo;

    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    public MyVideosViewModel(Application application)
    {
        super(application);
    }

    public void loadVideos()
    {
        // Snapshots of the fields, so a change made while the load waits in the queue does not mix
        // into it.
        final boolean justCreated = showJustCreated;
        final String search = filter;
        loader.execute(() ->
        {
            ArrayList<VideoItem> list = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, justCreated, search);
            list.addAll(query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, justCreated, search));
            videos.postValue(list);
        });
    }

    private ArrayList<VideoItem> query(Uri collection, boolean justCreated, String search)
    {
        ArrayList<String> args = new ArrayList<>();
        // "1" is always true, so the search clause can always be joined with AND; e.g. justCreated
        // false and search "sea" give "1 AND ((TITLE LIKE ?) OR (ALBUM LIKE ?))" with "%sea%"
        // bound twice.
        String where = justCreated ? "(DESCRIPTION LIKE ?)" : "1";
        // No wildcards are added here, so the whole description must match.
        if (justCreated) args.add("ImagesToVideo");
        if (!search.isEmpty())
        {
            where += " AND ((TITLE LIKE ?) OR (ALBUM LIKE ?))";
            args.add("%" + search + "%");
            args.add("%" + search + "%");
        }
        // Column order sets the indexes read below: 0 id, 1 size, 2 duration, 3 title, 4 album, 5
        // file path.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.DATA};
        ArrayList<VideoItem> list = new ArrayList<>();
        try (Cursor cursor = getApplication().getContentResolver().query(collection, projection, where,
                args.toArray(new String[0]), MediaStore.Video.Media.DATE_ADDED + " DESC"))
        {
            while (cursor != null && cursor.moveToNext())
            {
                // rows with no file are left out, as the program's list does
                if (cursor.getString(5) == null) continue;
                // The byte count becomes a short readable size for the row.
                String size = Formatter.formatShortFileSize(getApplication(), cursor.getLong(1));
                // Duration is stored in milliseconds and formatElapsedTime takes seconds, so 75000
                // becomes 75 and shows as 01:15.
                String duration = DateUtils.formatElapsedTime(cursor.getLong(2) / 1000);
                list.add(new VideoItem(cursor.getString(3), size, duration, cursor.getString(4), cursor.getString(5),
                        cursor.getLong(0), collection.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));
            }
        }
        return list;
    }

    /** Asks the system to delete the videos (Android 11+): the request goes to requestLiveData. */
    public void deleteVideos(List<Uri> uris)
    {
        // createDeleteRequest exists from Android 11 on, and setValue must be called on the main
        // thread.
        requestLiveData.setValue(MediaStore.createDeleteRequest(getApplication().getContentResolver(), uris).getIntentSender());
    }
}
