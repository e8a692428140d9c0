/*
 * Robolectric tests of the song chooser, driven through MainActivity. After
 * TestMediaStore.install, songs are inserted as external MediaStore rows whose files are WAV tones
 * generated here. Picked documents come from the Documents provider, registered under
 * test.documents. Every step that loads waits, through waitForList, until both the recycler's
 * child count and the fragment's song list reach the expected number.
 */
package com.pellania.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.pellania.editor.EditorTest;
import com.pellania.editor.SongChooserFragment;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SongChooserTest
{
    /** A mono 16-bit PCM WAV: a tone whose loudness follows level(second). */
    public static File wav(File file, int rate, float[] levels) throws IOException
    {
        // One level per second: rate 8192 with levels {1, 0.5} gives 16384 frames and a 44 + 32768
        // byte buffer.
        int frames = rate * levels.length;
        ByteBuffer data = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        // Besides the four fixed hex words, the header holds the chunk size, 36 plus the data
        // bytes, then a 16-byte format block: PCM format 1, one channel and the rate. Next come 2
        // bytes per frame, so a byte rate of twice the rate, and 16 bits per sample, then the data
        // size.
        data.putInt(0x46464952).putInt(36 + 2 * frames).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(2 * frames);
        // i / rate selects the current second's level; with levels up to 1, the peak of 30000
        // stays inside the short range.
        for (int i = 0; i < frames; i++) data.putShort((short) (levels[i / rate] * 30000 * Math.sin(i * 0.3)));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The buffer was allocated to the exact size and filled completely, so its whole
            // backing array is the file.
            out.write(data.array());
        }
        return file;
    }

    /** A row of the device's audio, its file a 2-second WAV made here. */
    public static File addSong(MainActivity activity, String title, String kind) throws IOException
    {
        // Default tone: two seconds, the second one at half loudness.
        return addSong(activity, title, kind, new float[]{1, 0.5f});
    }

    /** A row of the device's audio, its file a WAV made here, at 8192 Hz. */
    public static File addSong(MainActivity activity, String title, String kind, float[] levels) throws IOException
    {
        File file = wav(new File(activity.getFilesDir(), title + ".wav"), 8192, levels);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Band");
        // Exactly one flag is 1 when kind names one of these columns; any other kind leaves all
        // four at 0.
        for (String column : new String[]{"is_music", "is_ringtone", "is_alarm", "is_notification"})
            values.put(column, column.equals(kind) ? 1 : 0);
        // Rows go to the external collection only, so the chooser sees them as external songs.
        activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    public static SongChooserFragment openSongList(MainActivity activity, int songs) throws InterruptedException
    {
        activity.navigate("CHOOSE_SONG", "HOME");
        // Idling the main looper runs the navigation before currentFragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        SongChooserFragment chooser = (SongChooserFragment) activity.currentFragment;
        waitForList(chooser, songs);
        return chooser;
    }

    public static void waitForList(SongChooserFragment chooser, int songs) throws InterruptedException
    {
        RecyclerView list = chooser.getView().findViewById(R.id.recycler_view);
        // Both counts must match, so the drawn rows and the data agree before the test goes on.
        MainActivityTest.waitFor("the songs", () -> list.getChildCount() == songs && chooser.songs.size() == songs);
    }

    @Test
    public void listsSearchesFiltersAndChooses() throws Exception
    {
        MainActivity activity = EditorTest.startWithImages(1);
        TestMediaStore.install();
        File beach = addSong(activity, "Beach", "is_music");
        addSong(activity, "Wake up", "is_alarm");
        SongChooserFragment chooser = openSongList(activity, 2);

        // A search of "bea" keeps only Beach; clearing it brings both songs back.
        chooser.setSearchText("bea");
        waitForList(chooser, 1);
        chooser.setSearchText("");
        waitForList(chooser, 2);

        // The filter dialog opens from the menu; choosing the alarm button stores songFilter 2 and
        // leaves only Wake up.
        shadowOf(activity).clickMenuItem(R.id.action_filter_songs);
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) activity.filterSongsDialog.getDialog().findViewById(R.id.filter_show_alarm)).setChecked(true);
        activity.filterSongsDialog.getDialog().findViewById(R.id.ok).performClick();
        waitForList(chooser, 1);
        assertEquals(2, activity.songFilter);
        assertEquals("Wake up", chooser.songs.get(0).title);

        // Code 1 is music, so the reload lists only Beach.
        activity.songFilter = 1;
        chooser.appliedQuery = null;
        chooser.reloadSongs();
        waitForList(chooser, 1);
        RecyclerView.ViewHolder row = ((RecyclerView) chooser.getView().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0);
        // The preview button starts a view intent and stays on the list; the row tap then chooses
        // Beach and returns to HOME.
        row.itemView.findViewById(R.id.song_preview).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(beach.getPath(), activity.audioSources.get(0).path);
        assertEquals("HOME", activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
    }

    /** A document provider: the file's name and size, whatever columns are asked for; no file path. */
    public static class Documents extends ContentProvider
    {
        /**
         * Static, so a test can set the file and name before the provider answers queries.
         */
        static File file;
        static String name;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Projection, selection and order are ignored; every query returns this one row.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{name, file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            return "audio/x-wav";
        }

        /**
         * Writes are refused: insert returns null, and update and delete change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }
    }

    /** The song list over a document provider that holds a one-second song named "Rock + Roll.wav". */
    private static SongChooserFragment openWithDocument(MainActivity activity) throws Exception
    {
        TestMediaStore.install();
        // Registered under test.documents, the authority of the uris the tests pick.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Documents.file = wav(new File(activity.getCacheDir(), "song.wav"), 8000, new float[]{1});
        Documents.name = "Rock + Roll.wav";
        // No MediaStore rows were added, so the list opens empty.
        return openSongList(activity, 0);
    }

    @Test
    public void aPickedDocumentIsCopiedAndChosen() throws Exception
    {
        MainActivity activity = EditorTest.startWithImages(1);
        SongChooserFragment chooser = openWithDocument(activity);

        // The add button launches an open-document request for any audio type.
        chooser.getView().findViewById(R.id.fab_open_fab).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        Uri picked = Uri.parse("content://test.documents/song/1");
        // The shadow resolver serves the file's bytes for the picked uri.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new FileInputStream(Documents.file));
        // The result is delivered straight to the fragment with request code 3; the progress
        // dialog shows while the copy runs.
        chooser.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(activity.progressDialog != null);
        MainActivityTest.waitFor("the copy", () -> activity.audioSources.size() == 1);
        String path = activity.audioSources.get(0).path;
        assertTrue(path, path.startsWith("file://") && path.endsWith("/Rock + Roll.wav"));
        assertArrayEquals(Files.readAllBytes(Documents.file.toPath()), Files.readAllBytes(new File(path.substring(7)).toPath()));
    }

    @Test
    public void aFailedCopyIsNotChosen() throws Exception
    {
        MainActivity activity = EditorTest.startWithImages(1);
        SongChooserFragment chooser = openWithDocument(activity);

        Uri unreadable = Uri.parse("content://test.documents/song/2");
        // A stream whose first read throws makes the copy fail.
        shadowOf(activity.getContentResolver()).registerInputStream(unreadable, new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                throw new IOException("unreadable");
            }
        });
        chooser.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(unreadable));
        // The failure ends in the error toast, with no source chosen and no file left under the
        // display name.
        MainActivityTest.waitFor("the error", () -> activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.audioSources.isEmpty());
        assertFalse(new File(FileUtils.getAppStorageDir(activity), Documents.name).exists());
    }

    @Test
    public void aSearchOrALibraryChangeListsEachSongOnce() throws Exception
    {
        MainActivity activity = EditorTest.startWithImages(1);
        TestMediaStore.install();
        addSong(activity, "Beach", "is_music");
        addSong(activity, "Waves", "is_music");
        SongChooserFragment chooser = openSongList(activity, 2);
        RecyclerView list = chooser.getView().findViewById(R.id.recycler_view);

        // while the search loads, the rows shown stand for no song of the emptied list
        chooser.setSearchText("wav");
        assertNull(list.findViewHolderForAdapterPosition(0));
        waitForList(chooser, 1);

        chooser.setSearchText("");
        waitForList(chooser, 2);
        addSong(activity, "Wind", "is_music");
        // the media library tells the loader of its change
        activity.getSupportLoaderManager().getLoader(1).onContentChanged();
        // Three rows, not more: each song appears once after the reload.
        waitForList(chooser, 3);
    }
}
