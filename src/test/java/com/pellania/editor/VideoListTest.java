/*
 * Drives the My videos screen from the navigation drawer against video rows inserted into the test
 * media store, and checks how it lists, filters, searches, plays, shares, renames and deletes
 * them. Each test starts the activity, installs the store, adds rows whose files are real, then
 * opens the screen through openMyVideos. After that it acts on rows through tapRow and menu items,
 * and answers dialogs through confirm. Every step that posts work is followed by idling the main
 * looper, or by waitForList when the list loads in the background.
 */
package com.pellania.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest
{
    /**
     * Set by each test before any helper runs, because every helper reads the activity through
     * this field.
     */
    private MainActivity activity;
    /**
     * Counts the rows added so far, so that each new row gets a larger DATE_ADDED. Rows a, b and c
     * get 1, 2 and 3, and the delete test relies on c showing first.
     */
    private int added = 0;

    /** A small file and its row in the collection; returns the row's uri. */
    private Uri addVideo(Uri collection, String title, String description) throws IOException
    {
        // Writes a real file so that DATA points at something a delete can remove, and so that
        // SIZE matches the bytes on disk.
        File file = new File(activity.getFilesDir(), title + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[2048]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.SIZE, 2048);
        // Given in milliseconds: 3723000 ms is 3723 s, that is 1 h 2 min 3 s, which the first test
        // expects to see as 01:02:03.
        values.put(MediaStore.Video.Media.DURATION, 3723000);
        values.put(MediaStore.Video.Media.DESCRIPTION, description);
        values.put(MediaStore.Video.Media.DATE_ADDED, ++added);
        // Returns the inserted row's uri, which the tests later compare with the uri in the play
        // and share intents.
        return activity.getContentResolver().insert(collection, values);
    }

    /** The drawer's My videos asks for the read permission; once granted the screen opens. */
    private VideoListFragment openMyVideos()
    {
        activity.findViewById(R.id.nav_my_videos).performClick();
        // Grants the permission before answering, so that a check made by the activity after the
        // answer also passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Answers as if the system permission dialog returned, using the request code the drawer's
        // button is assumed to use.
        activity.onRequestPermissionsResult(30, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        return (VideoListFragment) activity.currentFragment;
    }

    private void waitForList(VideoListFragment fragment, int size) throws InterruptedException
    {
        // The adapter's loadFinished flag alone is not enough: the check also waits until the
        // RecyclerView has laid out exactly the expected number of rows.
        MainActivityTest.waitFor("the list", () -> fragment.adapter.loadFinished && fragment.recyclerView.getChildCount() == size);
    }

    private void tapRow(VideoListFragment fragment, int pos, int viewId)
    {
        // Returns null when the position is not laid out, so call this only after waitForList has
        // seen that row.
        RecyclerView.ViewHolder row = fragment.recyclerView.findViewHolderForAdapterPosition(pos);
        (viewId == 0 ? row.itemView : row.itemView.findViewById(viewId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm()
    {
        // Clicks OK on the activity's current confirm dialog, so a menu action that shows the
        // dialog must have run first.
        activity.confirmDialog.getDialog().findViewById(R.id.alert_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri collection)
    {
        // Reads the store directly rather than the fragment's list, so the checks prove that rows
        // were really removed. The try block closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(collection, null, null, null, null))
        {
            return cursor.getCount();
        }
    }

    @Test
    public void listsFiltersSearchesPlaysAndShares() throws Exception
    {
        activity = MainActivityTest.start();
        TestMediaStore.install();
        addVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "holiday", "ImagesToVideo");
        Uri cat = addVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "cat", "camera");
        VideoListFragment fragment = openMyVideos();
        waitForList(fragment, 2);
        // Both rows share the same size and duration. 2048 bytes shows as 2.0 KB, 3723000 ms as
        // 01:02:03, and the empty album leaves only trailing spaces.
        assertEquals("2.0 KB  01:02:03  ", fragment.videos.get(0).size + "  " + fragment.videos.get(0).duration + "  " + fragment.videos.get(0).album);

        // The first toggle keeps only holiday, whose description is ImagesToVideo. Clicking the
        // same item again restores both rows.
        shadowOf(activity).clickMenuItem(R.id.show_all_show_created);
        waitForList(fragment, 1);
        assertEquals("holiday", fragment.videos.get(0).title);
        shadowOf(activity).clickMenuItem(R.id.show_all_show_created);
        waitForList(fragment, 2);

        ((SearchView) fragment.menu.findItem(R.id.action_search).getActionView()).setQuery("CA", false);
        // Right after the query changes, the list is empty before the filtered results arrive.
        // That is why the next wait is needed.
        assertNull("no row stands for the emptied list", fragment.recyclerView.findViewHolderForAdapterPosition(0));
        waitForList(fragment, 1);
        tapRow(fragment, 0, 0);
        // The tap starts an ACTION_VIEW intent on the row's uri, with a video MIME type.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(cat, play.getData());
        assertEquals("video/*", play.getType());

        tapRow(fragment, 0, R.id.video_options);
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_share_video));
        // Sharing starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(cat, share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HOME", activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
    }

    @Test
    public void emptyCollectionsShowNoVideos() throws Exception
    {
        activity = MainActivityTest.start();
        VideoListFragment fragment = openMyVideos();
        // Only the finished flag is awaited, because an empty list never lays out any rows.
        MainActivityTest.waitFor("both loads", () -> fragment.adapter.loadFinished);
        assertEquals(View.VISIBLE, fragment.rootView.findViewById(R.id.loading_no_images).getVisibility());
    }

    @Test
    public void renamesAnInternalVideo() throws Exception
    {
        activity = MainActivityTest.start();
        // Write access is granted up front, so the rename does not stop to ask for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMediaStore.install();
        Uri video = addVideo(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "cat", "camera");
        VideoListFragment fragment = openMyVideos();
        waitForList(fragment, 1);

        tapRow(fragment, 0, R.id.video_options);
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_rename_video));
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = activity.inputDialog.getDialog().findViewById(R.id.video_name);
        ((EditText) dialog).setText("kitten");
        // In this dialog, the button with id extract_audio confirms the new name.
        dialog.getRootView().findViewById(R.id.extract_audio).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Checks both the in-memory list and the stored row, so the rename has reached the content
        // provider.
        assertEquals("kitten", fragment.videos.get(0).title);
        try (Cursor row = activity.getContentResolver().query(video, new String[]{MediaStore.Video.Media.TITLE}, null, null, null))
        {
            row.moveToFirst();
            assertEquals("kitten", row.getString(0));
        }
    }

    @Test
    public void deletesOneAfterPermissionThenTheSelected() throws Exception
    {
        activity = MainActivityTest.start();
        TestMediaStore.install();
        Uri external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        addVideo(external, "a", "");
        addVideo(external, "b", "");
        addVideo(external, "c", "");
        VideoListFragment fragment = openMyVideos();
        waitForList(fragment, 3);

        // without the permission the delete waits for it, then runs
        tapRow(fragment, 0, R.id.video_options);
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_delete_video));
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        // Confirming without write permission removes nothing yet. The delete is held until the
        // permission result below arrives with request code 80.
        assertEquals(3, count(external));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(80, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The held delete runs during the permission callback itself, so no looper idle is needed
        // before counting.
        assertEquals(2, count(external));
        assertFalse(new File(activity.getFilesDir(), "c.mp4").exists());
        assertEquals(2, fragment.videos.size());

        shadowOf(activity).clickMenuItem(R.id.action_enable_multi_select);
        shadowOf(Looper.getMainLooper()).idle();
        // With c gone, the list reads b then a, so position 1 selects a.
        tapRow(fragment, 1, 0);
        // The trash action shows only once at least one row is selected.
        assertTrue(fragment.menu.findItem(R.id.action_trash).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_trash);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitForList(fragment, 1);
        assertEquals(1, count(external));
        assertFalse(new File(activity.getFilesDir(), "a.mp4").exists());
        // b was not selected, so its file must survive.
        assertTrue(new File(activity.getFilesDir(), "b.mp4").exists());
    }
}
