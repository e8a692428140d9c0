/*
 * Renders a two-image project, red then green for half a second each with a caption on the first,
 * to MP4. It uses two paths: the render screen with its WorkManager worker, and the VideoRenderer
 * intent service. The output is then checked with jcodec for frame count, size, colour at the
 * frame centre and audio length. setUp installs a synchronous WorkManager, grants storage
 * permissions and redirects public storage to the emulated external directory. It also resets the
 * static render settings and createdVideoUri, which all tests share. Worker tests register an
 * output stream on the first video row of MediaStore, so the published bytes either land in a
 * local file or fail on write.
 */
package com.pellania.imagestovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pellania.audio.SongChooserTest;
import com.pellania.editor.EditorTest;
import com.pellania.fragments.VideoRendererFragment;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The other-version renderers: VideoRendererFragment with VideoRendererWorker (shown inside
 * MainActivity), and the intent service VideoRenderer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherRenderersTest
{
    MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        activity = MainActivityTest.start();
        // With SynchronousExecutor, WorkManager's internal work runs on the calling thread, so
        // enqueued work is not left waiting on a test pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Public-directory lookups then resolve under the emulated external storage, where the
        // tests can write.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // two solid images (red, green) of half a second, the first with a caption
        EditorTest.addImages(activity, 2, 0.5f);
        // Gives the first image a one-line caption, so the worker also draws text.
        activity.thumbs.get(0).style = new TextStyle();
        activity.thumbs.get(0).style.lines = new String[]{"Hello"};
        // These fields are static and outlive a test, so every run sets them again. A height of
        // 240 yields the 320-by-240 output asserted below, and the base name yields other.mp4.
        RenderSettings.videoHeight = 240;
        RenderSettings.videoBaseName = RenderSettings.fileBaseName = "other";
        // Cleared so that a URI left by an earlier test cannot satisfy these assertions.
        MainActivity.createdVideoUri = null;
    }

    /** The frames and size of an MP4. */
    static DemuxerTrackMeta videoOf(File mp4) throws Exception
    {
        // Reads only the video track's metadata, which gives the frame count and coded size.
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta();
    }

    /** The red-difference (Cr) at the centre of a frame: high on the red image, low on the green one. */
    static int redAt(File mp4, int frame) throws Exception
    {
        // Plane 2 is Cr. The index lands on the middle row and middle column: for a plane 160 wide
        // and 120 high it is 160*120/2 + 80 = 9680. jcodec keeps samples as signed bytes centred
        // on zero, so the red image reads well above zero and the green one below.
        Picture picture = FrameGrab.getFrameFromFile(mp4, frame);
        int width = picture.getPlaneWidth(2);
        return picture.getPlaneData(2)[width * picture.getPlaneHeight(2) / 2 + width / 2];
    }

    private VideoRendererFragment showRenderScreen()
    {
        VideoRendererFragment fragment = new VideoRendererFragment();
        // The render screen gets an empty argument bundle, and its tag "RENDER" tells it apart in
        // the container.
        fragment.setArguments(new Bundle());
        activity.currentFragment = fragment;
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "RENDER").commitNow();
        return fragment;
    }

    @Test
    public void workerRendersTheProjectWithItsSoundtrack() throws Exception
    {
        // a silent second of 8 kHz WAV, with no cuts or volumes left by another test
        File song = SongChooserTest.wav(new File(activity.getFilesDir(), "song.wav"), 8000, new float[]{0});
        // The project gets exactly one audio source, this file.
        activity.audioSources = MainActivity.toAudioSources(new String[]{song.getAbsolutePath()});
        JNI.releaseAudioVideoSources(0, true);
        // the video's MediaStore row (the app's first) takes its bytes into a file here
        File mp4 = new File(activity.getCacheDir(), "published.mp4");
        Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // openOutputStream on that row now writes into published.mp4, so the test can read what
        // was published.
        shadowOf(activity.getContentResolver()).registerOutputStream(row, new FileOutputStream(mp4));
        showRenderScreen();
        View created = activity.findViewById(R.id.cv_created_panel);
        RenderTest.waitLong("the result", () -> created.getVisibility() == View.VISIBLE);

        // The left text shows a progress percentage.
        assertTrue(((TextView) activity.findViewById(R.id.left_text)).getText().toString().endsWith("%"));
        // The "rs" preference holds 2 after a finished render; the cancel test expects 3.
        assertEquals(2, FileUtils.getIntPref(activity, "rs", 0));
        assertEquals(row, MainActivity.createdVideoUri);
        DemuxerTrackMeta video = videoOf(mp4);
        // Two images of 0.5 s make one second, and 30 frames over that second means 30 frames per
        // second.
        assertEquals(30, video.getTotalFrames());
        assertEquals(320, video.getVideoCodecMeta().getSize().getWidth());
        assertEquals(240, video.getVideoCodecMeta().getSize().getHeight());
        // Frame 0 comes from the red image and frame 29, the last one, from the green one.
        assertTrue(redAt(mp4, 0) > 50);
        assertTrue(redAt(mp4, 29) < 0);
        // The audio track lasts one second, within 0.01 s, matching both the song and the video.
        assertEquals(1.0, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getAudioTracks().get(0).getMeta().getTotalDuration(), 0.01);
        activity.findViewById(R.id.video_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
    }

    /** A tall image (read at 1/32) is drawn; a copy into MediaStore that fails leaves the video in a file. */
    @Test
    public void workerDrawsATallImageAndKeepsTheVideoWhenTheCopyFails() throws Exception
    {
        // Replaces the first image's file with a red picture of 1000 by 8000 pixels.
        Bitmap tall = Bitmap.createBitmap(1000, 8000, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "img0.png")))
        {
            tall.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The recorded size is updated to match the new file.
        activity.thumbs.get(0).size.set(1000, 8000);
        Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        // Every write throws, so copying the finished video into MediaStore fails partway.
        shadowOf(activity.getContentResolver()).registerOutputStream(row, new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                throw new IOException("No space left on device");
            }
        });
        showRenderScreen();
        View created = activity.findViewById(R.id.cv_created_panel);
        RenderTest.waitLong("the result", () -> created.getVisibility() == View.VISIBLE);

        // After the failed copy, the created URI points to a local file, and that file still holds
        // all 30 frames.
        assertEquals("file", MainActivity.createdVideoUri.getScheme());
        File mp4 = new File(MainActivity.createdVideoUri.getPath());
        assertEquals(30, videoOf(mp4).getTotalFrames());
        assertTrue(redAt(mp4, 0) > 50);
    }

    @Test
    public void backCancelsTheRender() throws Exception
    {
        showRenderScreen();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back during a render asks for confirmation. OK cancels the render and leads to the
        // screen tagged MY_VIDEOS.
        activity.confirmDialog.getDialog().findViewById(R.id.alert_ok).performClick();
        RenderTest.waitLong("My Videos", () -> activity.getSupportFragmentManager().findFragmentByTag("MY_VIDEOS") != null);

        assertNull(MainActivity.createdVideoUri);
        // A cancelled render leaves no created URI, stores 3 under "rs" and writes no other.mp4.
        assertEquals(3, FileUtils.getIntPref(activity, "rs", 0));
        assertFalse(new File(FileUtils.getMoviesDir(), "other.mp4").exists());
    }

    @Test
    public void intentRendererWritesTheMp4() throws Exception
    {
        // The second image gets its own settings: enter effect 1 lasting 0.25 s, which is about 7
        // of its 15 frames. The total stays at 30 frames.
        activity.thumbs.get(1).settings = new VideoSettings(activity.thumbs.get(1));
        activity.thumbs.get(1).settings.enterEffect = 1;
        activity.thumbs.get(1).settings.enterDuration = 0.25f;
        // The project travels as string arrays in three extras, built by ProjectSaver from the
        // same thumbs.
        Intent intent = new Intent(activity, VideoRenderer.class)
                .putExtra("thumbnails", ProjectSaver.imagesToStrings(activity.thumbs))
                .putExtra("frame_animations", ProjectSaver.animationsToStrings(activity.thumbs))
                .putExtra("my_strings", ProjectSaver.textsToStrings(activity.thumbs));
        // create and startCommand run the service's start path with start id 1. The wait polls the
        // static isRendering flag and the output file's length.
        Robolectric.buildService(VideoRenderer.class, intent).create().startCommand(0, 1);
        File mp4 = FileUtils.getMoviesFile("other.mp4");
        RenderTest.waitLong("the video", () -> !VideoRenderer.isRendering && mp4.length() > 0);

        DemuxerTrackMeta video = videoOf(mp4);
        assertEquals(30, video.getTotalFrames());
        assertEquals(320, video.getVideoCodecMeta().getSize().getWidth());
        assertTrue(redAt(mp4, 0) > 50);
        assertTrue(redAt(mp4, 29) < 0);
    }

    /** The intent renderer reads an image picked from the media store; a render that fails (an image gone) publishes nothing. */
    @Test
    public void intentRendererReadsPickedImagesAndPublishesNoFailure() throws Exception
    {
        // Built without an intent, only to call loadBitmap on a content URI.
        VideoRenderer renderer = Robolectric.buildService(VideoRenderer.class).create().get();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        File image = new File(Uri.parse(activity.thumbs.get(0).path).getPath());
        // The resolver answers the picked URI with the bytes of the first project image, so
        // loadBitmap reads a real image through a content URI.
        shadowOf(renderer.getContentResolver()).registerInputStreamSupplier(picked, () ->
        {
            try
            {
                return new FileInputStream(image);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        });
        // The decoded bitmap is expected to be 64 pixels wide.
        assertEquals(64, renderer.loadBitmap(picked.toString()).getWidth());

        // Deleting the second image's file makes the render fail partway.
        assertTrue(new File(Uri.parse(activity.thumbs.get(1).path).getPath()).delete());
        Intent intent = new Intent(activity, VideoRenderer.class)
                .putExtra("thumbnails", ProjectSaver.imagesToStrings(activity.thumbs))
                .putExtra("frame_animations", ProjectSaver.animationsToStrings(activity.thumbs))
                .putExtra("my_strings", ProjectSaver.textsToStrings(activity.thumbs));
        // Set before the service starts, so the wait below cannot pass before the render has
        // begun; it passes only once the flag is cleared.
        VideoRenderer.isRendering = true;
        Robolectric.buildService(VideoRenderer.class, intent).create().startCommand(0, 1);
        RenderTest.waitLong("the render", () -> !VideoRenderer.isRendering);

        // After the failure, no video file is written, and the "show_video_created" preference
        // stays false.
        assertFalse(FileUtils.getMoviesFile("other.mp4").exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_video_created", false));
    }
}
