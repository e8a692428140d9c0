/*
 * Drives the image picker reached from the editor's add_thumb button, through every source it
 * offers: gallery results as ClipData or as a "data" extra, a camera capture with or without a
 * result intent, a selection in the device-image grid, and a cancel. openPicker starts a fresh
 * activity and passes the read-permission request. answer taps a source and feeds back a result.
 * assertAdded waits for the editor and then checks the project's thumbs in order, with their pixel
 * sizes.
 */
package com.pellania.fragments;

import static com.pellania.imagestovideo.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pellania.editor.EditorFragment;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.TestMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest
{
    /**
     * Gives fresh files for each test, so gallery and grid results point at real JPEGs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a JPEG of the given size. */
    private static File image(File file, int width, int height) throws IOException
    {
        // The pixel size written here is the one assertAdded expects back as Point(width, height),
        // for example 40 by 30.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The editor's add_thumb: the picker opens once reading the images is allowed. */
    private static MainActivity openPicker()
    {
        MainActivity activity = MainActivityTest.start();
        activity.findViewById(R.id.add_thumb).performClick();
        // Checks that the click really asked for the permission, with request code 40, before the
        // test answers that same code.
        assertEquals(40, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(40, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IMAGE_PICKER", screen(activity));
        return activity;
    }

    /** Taps a picker button and answers the app that it starts. */
    private static void answer(MainActivity activity, int button, int resultCode, Intent result)
    {
        activity.findViewById(button).performClick();
        // Takes the intent the button just started and returns the given result for it, as if the
        // other app had finished.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String screen(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag();
    }

    /** Back on HOME, the project holds the files, with their sizes, and the editor shows them. */
    private static void assertAdded(MainActivity activity, File[] files, Point... sizes) throws InterruptedException
    {
        // The picker goes back to HOME only after the files are added, so the editor screen is
        // awaited before anything is checked.
        waitFor("the editor", () -> "HOME".equals(screen(activity)));
        assertTrue(activity.getSupportActionBar().isShowing());
        // Checks the activity's thumbs and the editor's thumbnail adapter separately, so the list
        // and the screen must agree.
        assertEquals(files.length, activity.thumbs.size());
        assertEquals(files.length, ((EditorFragment) activity.currentFragment).thumbsRecyclerView.getAdapter().getItemCount());
        for (int i = 0; i < files.length; i++)
        {
            // Each thumb's path is the file's file-scheme uri string, kept in the order the result
            // gave.
            assertEquals(Uri.fromFile(files[i]).toString(), activity.thumbs.get(i).path);
            assertEquals(sizes[i], activity.thumbs.get(i).size);
        }
    }

    @Test
    public void galleryResultsAddTheirImages() throws Exception
    {
        // Two images with different shapes, a at 40 by 30 and b at 20 by 50, so a swapped order or
        // size shows up.
        File[] files = {image(folder.newFile("a.jpg"), 40, 30), image(folder.newFile("b.jpg"), 20, 50)};
        MainActivity activity = openPicker();
        // The label is irrelevant. The two items, a then b, must come back in that order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        clip.addItem(new ClipData.Item(Uri.fromFile(files[1])));
        Intent result = new Intent();
        result.setClipData(clip);
        answer(activity, R.id.fab_from_gallery, Activity.RESULT_OK, result);
        assertAdded(activity, files, new Point(40, 30), new Point(20, 50));

        // a "data" extra of '|'-separated paths
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = openPicker();
        // The paths come in as b then a, and the thumbs must follow the string's order.
        answer(activity, R.id.fab_from_gallery, Activity.RESULT_OK, new Intent().putExtra("data", files[1].getPath() + "|" + files[0].getPath()));
        assertAdded(activity, new File[]{files[1], files[0]}, new Point(20, 50), new Point(40, 30));
    }

    @Test
    public void cameraPhotoIsAdded() throws Exception
    {
        MainActivity activity = openPicker();
        activity.findViewById(R.id.fab_from_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written at the path the picker handed the camera, after the capture starts
        // and before the result arrives, standing in for the camera app.
        File photo = image(new File(utils.PickerUtilsKt.getLastCameraPath()), 32, 24);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertAdded(activity, new File[]{photo}, new Point(32, 24));

        // a camera app that returns no result intent
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = openPicker();
        activity.findViewById(R.id.fab_from_camera).performClick();
        camera = shadowOf(activity).getNextStartedActivity();
        photo = image(new File(utils.PickerUtilsKt.getLastCameraPath()), 24, 32);
        // A null result intent still adds the photo, because the picker reads the stored camera
        // path. The 24 by 32 size tells it apart from the first photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertAdded(activity, new File[]{photo}, new Point(24, 32));
    }

    @Test
    public void gridSelectionIsAdded() throws Exception
    {
        File[] files = {image(folder.newFile("a.jpg"), 40, 30), image(folder.newFile("b.jpg"), 20, 50)};
        // MediaStore's image rows, newest first
        TestMediaStore.install();
        for (int i = 0; i < files.length; i++)
        {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, files[i].getPath());
            // a gets DATE_ADDED 2 and b gets 1, so a is the newest and sits at grid position 0.
            row.put(MediaStore.Images.Media.DATE_ADDED, files.length - i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        MainActivity activity = openPicker();
        RecyclerView grid = activity.findViewById(R.id.grid);
        waitFor("the device's images", () -> grid.getChildCount() == 2);
        // a second tap unselects
        for (int position : new int[]{0, 1, 0}) grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        activity.findViewById(R.id.fab_ok).performClick();
        assertAdded(activity, new File[]{files[1]}, new Point(20, 50));
    }

    @Test
    public void cancellingAddsNothing() throws Exception
    {
        MainActivity activity = openPicker();
        // Google Photos isn't installed here
        assertEquals(View.GONE, activity.findViewById(R.id.fab_google_photos).getVisibility());
        // A cancelled gallery result leaves the picker open.
        answer(activity, R.id.fab_from_gallery, Activity.RESULT_CANCELED, null);
        assertEquals("IMAGE_PICKER", screen(activity));
        activity.onBackPressed();
        // Backing out of the picker returns to HOME with no thumbs.
        assertAdded(activity, new File[0]);
    }
}
