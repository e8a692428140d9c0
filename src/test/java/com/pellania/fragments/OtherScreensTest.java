/*
 * Robolectric tests that drive the My Videos, Choose Song and Help screens inside a running
 * MainActivity. Each test starts the activity (on its own, or with one image already in the
 * editor) and installs a fake media store provider with seeded rows. It then mounts the screen
 * with show, which sets HOME as the back target and records the screen in
 * activity.currentFragment. The tests work the screen through the options menu, list rows and
 * dialogs. Loading runs off the main thread, so waitFor and search drain the main looper until
 * adapter counts, laid-out rows and the activity's busy flag all settle before any assertion.
 */
package com.pellania.fragments;

import static com.pellania.imagestovideo.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.audio.SongChooserTest;
import com.pellania.editor.EditorTest;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The other-version My Videos, Choose Song and Help screens, each shown inside MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest
{
    /**
     * Each test assigns this first. Every helper below reads it, so none of them may run before it
     * is set.
     */
    private MainActivity activity;
    /**
     * Gives each inserted video a rising DATE_ADDED. JUnit creates a new instance for every test
     * method, so the first video of a test gets 1 and the second gets 2.
     */
    private int added = 0;

    /** The MediaStore, answering a delete request (Android 11+) with a pending intent, as the system does. */
    public static class MediaWithRequests extends TestMediaStore
    {
        /**
         * Static, so tests read it after the app has made its request through its own provider
         * instance. It is replaced on every call and stays null until the first call.
         */
        static ArrayList<Uri> requested;

        /**
         * Treats every call as a delete request. It copies each URI from the clip_data extra, in
         * order, into requested. It then answers with a pending intent under "result", which the
         * app launches as an intent-sender request. There is no other branch, so a call without
         * clip_data fails at the first line.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            ClipData uris = extras.getParcelable("clip_data");
            requested = new ArrayList<>();
            for (int i = 0; i < uris.getItemCount(); i++) requested.add(uris.getItemAt(i).getUri());
            Bundle result = new Bundle();
            // The pending intent is never actually run. The test answers it later by dispatching a
            // result under the intent-sender request code.
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }

    /** Shows the screen as MainActivity shows its routes; back returns HOME. */
    private void show(screens.BaseFragment fragment)
    {
        Bundle arguments = new Bundle();
        arguments.putString("BACK_FRAGMENT", "HOME");
        fragment.setArguments(arguments);
        // Keeps the activity's record of the current screen in step with the container, as for the
        // activity's own routes.
        activity.currentFragment = fragment;
        // No tag is given, so the mounted screen's tag is null. A tag of "HOME" from screenOnView
        // therefore means the screen was replaced. commitNow builds the views before show returns,
        // and the idle lets posted work, such as menu setup and the first load, start.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the tag of the fragment now in the container, after running pending main-thread work
     * so that any back navigation has finished.
     */
    private String screenOnView()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag();
    }

    /**
     * Types into the options menu's search view. With submit false, only the text-change path
     * fires. The screen must already be shown so that the menu holds action_search. The wait
     * requires the adapter count and the laid-out child count to both equal rows, so that row()
     * finds view holders afterwards. An empty query restores the full list.
     */
    private void search(RecyclerView.Adapter<?> adapter, String text, int rows) throws InterruptedException
    {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        waitFor("the list", () -> adapter.getItemCount() == rows && list.getChildCount() == rows && !activity.isBusy());
    }

    private View row(int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so call
        // this only after search has waited for the rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Inserts a video row whose DATA points to a path under the files directory; no file is
     * written there. The description decides the "made here" filter in the first test:
     * "ImagesToVideo" stays and "camera" is dropped. The returned URI is what intents and delete
     * requests are compared against.
     */
    private Uri addVideo(String title, String description)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, new File(activity.getFilesDir(), title + ".mp4").getPath());
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.SIZE, 2048);
        values.put(MediaStore.Video.Media.DESCRIPTION, description);
        values.put(MediaStore.Video.Media.DATE_ADDED, ++added);
        return activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void myVideosListsSearchesPlaysSharesShowsThePathRenamesAndDeletes() throws Exception
    {
        activity = MainActivityTest.start();
        // Granted before the screen mounts so that its first load can read videos.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // Registers the subclass under the "media" authority, so the app's delete requests reach
        // call.
        Robolectric.setupContentProvider(MediaWithRequests.class, "media");
        addVideo("holiday", "ImagesToVideo");
        Uri cat = addVideo("cat", "camera");
        // the saved choice: all videos, not only the ones made here
        com.pellania.imagestovideo.FileUtils.putBooleanPref(activity, "showJustCreated", false);
        MyVideosFragment fragment = new MyVideosFragment();
        show(fragment);
        // The first load shows both rows, holiday and cat.
        search(fragment.adapter, "", 2);
        // The menu item toggles the filter. After the first click only holiday (description
        // "ImagesToVideo") remains, and the second click brings cat back.
        shadowOf(activity).clickMenuItem(R.id.show_all_show_created);
        waitFor("the videos made here", () -> fragment.adapter.getItemCount() == 1);
        assertEquals("holiday", fragment.adapter.getItems().get(0).title);
        shadowOf(activity).clickMenuItem(R.id.show_all_show_created);
        waitFor("all videos", () -> fragment.adapter.getItemCount() == 2);

        // "ca" matches only "cat", so one row remains and row 0 is cat.
        search(fragment.adapter, "ca", 1);
        row(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(cat, play.getData());

        // The options button is clicked before the menu items below are called directly, so those
        // items act on this row, here cat.
        row(0).findViewById(R.id.video_options).performClick();
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_share_video));
        // Share is sent through a chooser, so the real share intent sits inside EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(cat, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The path dialog shows the row's DATA value. OK closes it before the next dialog opens.
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_see_route));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(activity.getFilesDir(), "cat.mp4").getPath(),
                ((TextView) activity.confirmDialog.getDialog().findViewById(R.id.alert_body)).getText().toString());
        activity.confirmDialog.getDialog().findViewById(R.id.alert_ok).performClick();

        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_rename_video));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.inputDialog.getDialog().findViewById(R.id.video_name)).setText("cathy");
        // The dialog's confirm button has the id extract_audio.
        activity.inputDialog.getDialog().findViewById(R.id.extract_audio).performClick();
        waitFor("the new name", () -> fragment.adapter.getItems().get(0).title.equals("cathy"));
        // Checks that the new title reached the provider, not only the adapter.
        try (Cursor stored = activity.getContentResolver().query(cat, new String[]{MediaStore.Video.Media.TITLE}, null, null, null))
        {
            stored.moveToFirst();
            assertEquals("cathy", stored.getString(0));
        }

        // the system asks the user, deletes the video and answers OK
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_delete_video));
        // The idle lets the delete request reach MediaWithRequests.call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cat, MediaWithRequests.requested.get(0));
        // The row is removed here before OK is dispatched, so the reload that follows finds
        // nothing for it.
        activity.getContentResolver().delete(cat, null, null);
        // Delivers RESULT_OK under the code of the last intent-sender request, reaching the result
        // launcher the app registered for the delete.
        activity.getActivityResultRegistry().dispatchResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        // The query is still "ca" and holiday never matched it, so the list is empty and the
        // no-items message shows.
        waitFor("the list without it", () -> fragment.adapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items_message).getVisibility());

        // Back follows the BACK_FRAGMENT argument set in show.
        activity.onBackPressed();
        assertEquals("HOME", screenOnView());
    }

    @Test
    public void myVideosDeletesOnlyTheSelectedVideos() throws Exception
    {
        activity = MainActivityTest.start();
        Robolectric.setupContentProvider(MediaWithRequests.class, "media");
        Uri first = addVideo("first", "ImagesToVideo");
        addVideo("second", "ImagesToVideo");
        MyVideosFragment fragment = new MyVideosFragment();
        show(fragment);
        search(fragment.adapter, "", 2);

        // Newer DATE_ADDED comes first, so row 1 holds "first". A long click starts selection,
        // which makes the trash action visible.
        row(1).performLongClick();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_trash).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_trash);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the selected URI is sent, even though two rows exist.
        assertEquals(1, MediaWithRequests.requested.size());
        assertEquals(first, MediaWithRequests.requested.get(0));
    }

    @Test
    public void chooseSongListsSearchesFiltersPreviewsAndChooses() throws Exception
    {
        // a song reaches the editor only over images
        activity = EditorTest.startWithImages(1);
        // Installs the shared fake media store before songs are added.
        TestMediaStore.install();
        SongChooserTest.addSong(activity, "Beach", "is_music");
        File wakeUp = SongChooserTest.addSong(activity, "Wake up", "is_alarm");
        ChooseSongFragment fragment = new ChooseSongFragment();
        show(fragment);
        search(fragment.adapter, "", 2);
        // "bea" matches only "Beach"; the empty query afterwards brings both songs back.
        search(fragment.adapter, "bea", 1);
        search(fragment.adapter, "", 2);

        shadowOf(activity).clickMenuItem(R.id.action_filter_songs);
        shadowOf(Looper.getMainLooper()).idle();
        // The filter dialog is found by its tag "FilterSongs" after the idle has shown it.
        DialogFragment filter = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FilterSongs");
        ((RadioButton) filter.getDialog().findViewById(R.id.filter_show_alarm)).setChecked(true);
        filter.getDialog().findViewById(R.id.ok).performClick();
        waitFor("the alarms", () -> fragment.adapter.getItemCount() == 1 && !activity.isBusy());
        // Choosing the alarm filter leaves only "Wake up" and stores 2 in the activity's
        // songFilter.
        assertEquals(2, activity.songFilter);

        row(0).findViewById(R.id.song_preview).performClick();
        assertEquals("audio/*", shadowOf(activity).getNextStartedActivity().getType());
        // Clicking the row chooses the song: its file path becomes the first audio source, and the
        // screen goes back to HOME.
        row(0).performClick();
        assertEquals(wakeUp.getPath(), activity.audioSources.get(0).path);
        assertEquals("HOME", screenOnView());
    }

    @Test
    public void chooseSongAddsAPickedFile() throws Exception
    {
        // a song reaches the editor only over images
        activity = EditorTest.startWithImages(1);
        TestMediaStore.install();
        File song = SongChooserTest.wav(new File(activity.getCacheDir(), "song.wav"), 8000, new float[]{1});
        ChooseSongFragment fragment = new ChooseSongFragment();
        show(fragment);

        activity.findViewById(R.id.fab_open_fab).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        waitFor("the song", () -> activity.audioSources.size() == 1);
        assertEquals("file://" + song.getPath(), activity.audioSources.get(0).path);
        assertEquals("HOME", screenOnView());
    }

    @Test
    public void helpLinksAndBack()
    {
        activity = MainActivityTest.start();
        show(new HelpFragment());
        TextView tutorial = activity.findViewById(R.id.example_of_use);
        // Takes the first link span in the tutorial text.
        URLSpan link = ((Spanned) tutorial.getText()).getSpans(0, tutorial.length(), URLSpan.class)[0];
        assertEquals("https://www.youtube.com/watch?v=0xGNiPzskhU", link.getURL());
        activity.findViewById(R.id.privacy_policy).performClick();
        // The privacy policy click starts an intent whose data string ends with the policy page
        // and its language query.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("photos_to_video.php?hl=en"));
        activity.onBackPressed();
        assertEquals("HOME", screenOnView());
    }
}
