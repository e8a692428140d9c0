/*
 * Queries the device's audio on one background thread and posts the merged list to songs.
 * loadSongs builds the selection on the caller's thread from filterText or songFilter. The worker
 * then queries the external collection and the internal one with that same selection and appends
 * the second to the first. songs must be assigned before any load, since the worker posts to it.
 */
package screens;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.pellania.imagestovideo.SongItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The songs of the Choose Song screen: the device's audio, external first, by title.
 * A search looks in title, artist and album; otherwise the filter chooses the kind, in
 * FilterSongsDialog's codes (0 ringtones, 1 music, 2 alarms, 3 notifications, 4 mp3, 5 m4a, 6 all).
 */
public class ChooseSongViewModel extends AndroidViewModel
{
    /**
     * Indexed by filter codes 0 to 3; each entry tests one of MediaStore's audio flag columns.
     */
    private static final String[] KINDS = {"(IS_RINGTONE == 1)", "(IS_MUSIC == 1)", "(IS_ALARM == 1)", "(IS_NOTIFICATION == 1)"};

    public int songFilter = 6;
    public String filterText = "";
    public MutableLiveData<ArrayList<SongItem>> songs = null;

    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    public ChooseSongViewModel(Application application)
    {
        super(application);
    }

    public void loadSongs()
    {
        String selection;
        String[] args = {};
        if (!filterText.isEmpty())
        {
            // A search replaces the kind filter entirely; e.g. filterText "bea" binds "%bea%" to
            // all three placeholders, and the test finds "Beach" this way.
            selection = "((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?))";
            String like = "%" + filterText + "%";
            args = new String[]{like, like, like};
        }
        else if (songFilter >= 0 && songFilter < KINDS.length) selection = KINDS[songFilter];
        else if (songFilter == 4 || songFilter == 5)
        {
            // Codes 4 and 5 test how the file path ends instead of testing a flag.
            selection = "(_DATA LIKE ?)";
            args = new String[]{songFilter == 4 ? "%mp3" : "%m4a"};
        }
        else
        {
            // Every other code, 6 and out-of-range values included, lists all audio except files
            // under an espeak-data/scratch folder.
            selection = "(_DATA NOT LIKE ?)";
            args = new String[]{"%espeak-data/scratch%"};
        }
        // Effectively final copies, as the lambda below needs; args is reassigned above, so it
        // cannot be captured directly.
        final String where = selection;
        final String[] whereArgs = args;
        // The single thread runs loads in the order they are asked for, so the last request posts
        // last.
        loader.execute(() ->
        {
            ArrayList<SongItem> list = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, whereArgs);
            list.addAll(query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, where, whereArgs));
            songs.postValue(list);
        });
    }

    private ArrayList<SongItem> query(Uri collection, String where, String[] args)
    {
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION};
        ArrayList<SongItem> list = new ArrayList<>();
        try (Cursor cursor = getApplication().getContentResolver().query(collection, projection, where, args,
                MediaStore.Audio.Media.TITLE + " ASC"))
        {
            // A null cursor yields an empty list; try-with-resources skips closing a null
            // resource.
            while (cursor != null && cursor.moveToNext())
            {
                // Column indexes follow the projection: 0 id, 1 title, 2 artist, 3 album, and 4 to
                // 7 the ringtone, music, alarm and notification flags, read as true when above
                // zero.
                list.add(new SongItem(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4) > 0,
                        cursor.getInt(5) > 0, cursor.getInt(6) > 0, cursor.getInt(7) > 0, cursor.getLong(0),
                        collection.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)));
            }
        }
        return list;
    }
}
