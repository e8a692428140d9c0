/*
 * Seeds the projects screen with three stored projects, then checks its search, rename, single and
 * multi delete, and how it opens a project. showProjects writes the rows through ProjectDao and a
 * serialized image list per project, closes its connection, and shows the fragment. Later checks
 * read the fragment's own database through storedNames. Each action is followed by waitFor on the
 * adapter, because the updates finish off the main thread.
 */
package com.pellania.fragments;

import static com.pellania.imagestovideo.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.db.AppDb;
import com.pellania.db.Project;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.ObjectSerializer;
import com.pellania.imagestovideo.R;

import dao.ProjectDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MyProjectsTest
{
    private MainActivity activity;
    private MyProjectsFragment fragment;

    /**
     * Submits the task to a new single-thread executor and blocks for its result, so DAO calls run
     * off the main thread. A failure in the task surfaces as an ExecutionException.
     */
    private static <T> T offMainThread(Callable<T> task) throws Exception
    {
        return Executors.newSingleThreadExecutor().submit(task).get();
    }

    /** What the screen's database holds, read on the screen's own connection. */
    private List<String> storedNames() throws Exception
    {
        // Uses the fragment's own database, so the names reflect what the screen wrote.
        ProjectDao dao = fragment.vm.getDb().getProjectDao();
        // Returns names in the order the DAO gives them, which the tests compare against the list
        // as shown.
        return offMainThread(() -> dao.getProjects("").stream().map(p -> p.name).collect(Collectors.toList()));
    }

    private void pressRow(int position, boolean longPress)
    {
        RecyclerView list = activity.findViewById(R.id.rv_projects);
        // A long press marks the row that the next onMenuItemClick acts on. A plain press opens
        // the row's project, or selects it in multi-select mode.
        if (longPress) list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        else list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm()
    {
        // Idles first so the confirm dialog that the menu action asked for is actually showing
        // before OK is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.confirmDialog.getDialog().findViewById(R.id.alert_ok).performClick();
    }

    /** Stores Beach, Birthday and Lost through ProjectDao (Lost without a file), then shows the screen. */
    private void showProjects() throws Exception
    {
        activity = MainActivityTest.start();
        File directory = utils.FileUtils.INSTANCE.projectsDirectory(activity);
        directory.mkdirs();
        // This connection only seeds the rows. It is closed before the screen opens its own.
        AppDb db = AppDb.open(activity);
        for (String name : new String[]{"Beach", "Birthday", "Lost"})
        {
            Project project = new Project();
            project.name = name;
            project.fileName = name + ".dat";
            offMainThread(() -> { db.getProjectDao().insert(project); return null; });
            // Each project holds one image path followed by three values. For Beach, the editor
            // later gets /sdcard/Beach.png.
            ArrayList<String> images = new ArrayList<>(Arrays.asList("/sdcard/" + name + ".png", "1.0", "40", "30"));
            // Lost gets a row but no file, so opening it must fail.
            if (!name.equals("Lost")) Files.write(new File(directory, project.fileName).toPath(), ObjectSerializer.serialize(images).getBytes());
        }
        db.close();
        fragment = new MyProjectsFragment();
        activity.currentFragment = fragment;
        // commitNow attaches the fragment at once, so its adapter exists when the wait below
        // starts.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        waitFor("the projects", () -> fragment.adapter.getItemCount() == 3 && !activity.isBusy());
    }

    @Test
    public void listsSearchesRenamesAndDeletes() throws Exception
    {
        showProjects();
        // The list shows the last stored project first.
        assertEquals("Lost", fragment.adapter.items().get(0).name);

        SearchView search = (SearchView) fragment.findMenuItem(R.id.action_search).getActionView();
        // Only Birthday contains the query.
        search.setQuery("irth", false);
        waitFor("the search", () -> fragment.adapter.getItemCount() == 1 && !activity.isBusy());
        search.setQuery("", false);
        waitFor("the whole list", () -> fragment.adapter.getItemCount() == 3 && !activity.isBusy());

        // Row 1 is Birthday, which is renamed to Party.
        pressRow(1, true);
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_rename_video));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rename = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ProjectName");
        ((EditText) rename.getDialog().findViewById(R.id.video_name)).setText("Party");
        // The button with id extract_audio confirms the name in this dialog.
        rename.getDialog().findViewById(R.id.extract_audio).performClick();
        waitFor("the new name", () -> fragment.adapter.items().get(1).name.equals("Party"));
        assertEquals(Arrays.asList("Lost", "Party", "Beach"), storedNames());

        // Row 2 is Beach. Deleting it must also remove Beach.dat.
        pressRow(2, true);
        fragment.onMenuItemClick(new RoboMenuItem(R.id.action_delete_video));
        confirm();
        waitFor("one project less", () -> fragment.adapter.getItemCount() == 2);
        assertEquals(Arrays.asList("Lost", "Party"), storedNames());
        assertFalse(new File(utils.FileUtils.INSTANCE.projectsDirectory(activity), "Beach.dat").exists());

        shadowOf(activity).clickMenuItem(R.id.action_enable_multi_select);
        // In multi-select mode, a plain press selects Party, and the trash action then deletes it.
        pressRow(1, false);
        shadowOf(activity).clickMenuItem(R.id.action_trash);
        confirm();
        waitFor("the selected project gone", () -> fragment.adapter.getItemCount() == 1);
        assertEquals(Arrays.asList("Lost"), storedNames());
    }

    @Test
    public void opensAProjectOrSaysItsFileIsMissing() throws Exception
    {
        showProjects();
        // Lost has no file, so opening it shows the project_not_found toast instead of the editor.
        pressRow(0, false);
        assertEquals(activity.getString(R.string.project_not_found), ShadowToast.getTextOfLatestToast());

        pressRow(2, false);
        // Beach loads into the editor as a single thumb, with the path from its serialized list.
        waitFor("the editor", () -> activity.thumbs.size() == 1);
        assertEquals("/sdcard/Beach.png", activity.thumbs.get(0).path);
    }
}
