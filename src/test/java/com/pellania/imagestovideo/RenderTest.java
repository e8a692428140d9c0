/*
 * Robolectric tests, drawn with native graphics, that take MainActivity and VideoRendererService
 * from an edited project to a finished MP4, a cancelled render, single rendered frames and a
 * saved-and-read project. setUp only creates the activity. The helpers then fill in the soundtrack
 * and the images, and only after that move the activity on to resume. produce() goes through the
 * name dialog and then builds the service itself from the intent that was recorded, because
 * Robolectric only records a startService call. RenderSettings and VideoRendererService hold
 * static state that every test shares, which is why the paused and cancel flags are reset in a
 * finally block.
 */
package com.pellania.imagestovideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.pellania.dialogs.VideoNameDialog;
import com.pellania.editor.EditorTest;

import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.DemuxerTrackMeta;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderTest
{
    /**
     * Built in setUp with only create(); startWithProject later moves it on to start, resume and
     * visible once the project is in place.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // The app's storage checks pass only with these permissions granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // as on a device, the public folders are in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** waitFor for up to a minute: a render takes long on a busy machine. */
    static void waitLong(String what, BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; ; i++)
        {
            try
            {
                MainActivityTest.waitFor(what, condition);
                return;
            }
            catch (AssertionError e)
            {
                // Only the sixth failure (i == 5) is rethrown; earlier ones start a new wait, so
                // the total wait is six of waitFor's spans.
                if (i == 5) throw e;
            }
        }
    }

    /**
     * A project of three solid images made here, one with a caption, one with an animation, as
     * the picker and the panels leave it; then the editor shows it.
     */
    private void startWithProject(float seconds) throws Exception
    {
        // Three images, each lasting the given number of seconds.
        EditorTest.addImages(activity, 3, seconds);
        activity.thumbs.get(0).style = new TextStyle();
        activity.thumbs.get(0).style.lines = new String[]{"Hello"};
        // The settings object is built from the segment it belongs to.
        activity.thumbs.get(1).settings = new VideoSettings(activity.thumbs.get(1));
        // Enter effect 1 over 0.5 s; effectsFollowTheSegmentTime relies on this slide-in.
        activity.thumbs.get(1).settings.enterEffect = 1;
        activity.thumbs.get(1).settings.enterDuration = 0.5f;
        // The thumbs were changed directly, so they are synced and laid out again before the
        // lifecycle shows them.
        activity.syncThumbs();
        activity.recalcLayout();
        controller.start().postCreate(null).resume().visible();
        // Runs the work the lifecycle posted, so the editor is on screen when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The soundtrack, before the editor starts: five seconds of a steady 8 kHz mono 16-bit WAV. */
    private void addSong() throws Exception
    {
        // A 44-byte header plus 80000 data bytes: 40000 16-bit samples, which at 8000 Hz mono make
        // 5 s.
        ByteBuffer wav = ByteBuffer.allocate(44 + 80000).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data; fmt chunk of 16 bytes, format 1 (PCM), 1 channel, 8000
        // Hz, byte rate 8000 × 2 = 16000, block align 2, 16 bits; then the data chunk of 80000
        // bytes.
        wav.putInt(0x46464952).putInt(36 + 80000).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(80000);
        while (wav.hasRemaining()) wav.putShort((short) 10000);
        File song = new File(activity.getFilesDir(), "song.wav");
        Files.write(song.toPath(), wav.array());
        // Set before the editor starts, so the waveform load (see isAudioLoaded) starts with the
        // project.
        activity.audioSources = MainActivity.toAudioSources(new String[]{song.getAbsolutePath()});
    }

    /** produce_video: the name dialog, then VIDEO_CREATED saves the project and starts the service, as the program would. */
    private void produce(String name) throws Exception
    {
        // Opens the name dialog; the idle call lets its fragment attach so it can be found by tag.
        activity.findViewById(R.id.produce_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VideoNameDialog dialog = (VideoNameDialog) activity.getSupportFragmentManager().findFragmentByTag("VideoName");
        ((EditText) dialog.getDialog().findViewById(R.id.video_name)).setText(name);
        ((Spinner) dialog.getDialog().findViewById(R.id.quality_spinner)).setSelection(0);
        // Lets any posted text or selection callback run before create is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.create_video).performClick();
        // The service may be started after the click returns, so this waits for the recorded
        // start.
        MainActivityTest.waitFor("the service started", () -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // Runs the service by hand with the recorded intent (flags 0, start id 1), since nothing
        // else would run it.
        Robolectric.buildService(VideoRendererService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void producesTheVideo() throws Exception
    {
        // The song goes in before startWithProject so that audioSources is set when the editor
        // resumes.
        addSong();
        // Three images of 0.25 s make 0.75 s of video; 23 frames matches 0.75 s at 30 frames a
        // second, 22.5 rounded.
        startWithProject(0.25f);
        waitLong("the waveform", () -> activity.isAudioLoaded());
        produce("my_video");
        View created = activity.findViewById(R.id.cv_created_panel);
        waitLong("the result", () -> created.getVisibility() == View.VISIBLE);

        // A non-empty thumbnails.dat shows that producing saved the project first.
        assertTrue(new File(activity.getFilesDir(), "thumbnails.dat").length() > 0);
        File mp4 = new File(FileUtils.getMoviesDir(), "my_video.mp4");
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        assertEquals(23, meta.getTotalFrames());
        Size size = meta.getVideoCodecMeta().getSize();
        assertEquals(320, size.getWidth());
        assertEquals(240, size.getHeight());
        // the soundtrack, for as long as the video, fading in from the selection's start
        assertEquals(0.75, demuxer.getAudioTracks().get(0).getMeta().getTotalDuration(), 0.01);
        // The first audio packet, read as little-endian 16-bit mono.
        ByteBuffer pcm = demuxer.getAudioTracks().get(0).nextFrame().getData().order(ByteOrder.LITTLE_ENDIAN);
        // Byte 6000 is sample 3000. Every source sample was 10000, so the later sample can be
        // louder only through the fade-in volume.
        assertTrue(pcm.getShort(0) < pcm.getShort(2 * 3000));
        // MediaStore refuses a row naming its file (_data), as Android 11+ does: the file's uri is
        // published and the media scanner is asked to register it
        assertEquals(Uri.fromFile(mp4), MainActivity.createdVideoUri);
        // The first broadcast sent must be the scan request for the new file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(mp4), scan.getData());

        // Play and share hand out the FileProvider uri under this authority, not the file uri that
        // was published.
        Uri shared = FileProvider.getUriForFile(activity, "com.pellania.imagestovideo.provider", mp4);
        activity.findViewById(R.id.video_play).performClick();
        assertEquals(shared, shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.video_share).performClick();
        // Share goes through a chooser, which wraps the real send intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shared, share.getParcelableExtra(Intent.EXTRA_STREAM));
        leaveTheResult();
    }

    /** To My Videos, and back from the result (the ad stand-in has no ad). */
    private void leaveTheResult()
    {
        // Opens My Videos, then comes back by navigate(); the created panel is expected to show
        // again after that, and only the back press lands on HOME.
        activity.findViewById(R.id.goto_my_videos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MY_VIDEOS", activity.currentFragment.getTag());
        activity.navigate("VIDEO_CREATED", "HOME");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_created_panel).getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HOME", activity.currentFragment.getTag());
    }

    @Test
    public void cancelPublishesNothing() throws Exception
    {
        // Six seconds of video, so the render is still running when it is cancelled.
        startWithProject(2f);
        produce("cancelled_video");
        ProgressBar bar = activity.findViewById(R.id.bar);
        // Waiting for some progress makes sure the render has really begun before the cancel.
        waitLong("the render started", () -> bar.getProgress() > 0);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification carries the video name in its title and in its content
        // intent's video_title extra.
        Notification progress = shadowOf(notifications).getNotification(VideoRendererService.renderNotificationId);
        assertEquals("cancelled_video", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("cancelled_video", shadowOf(progress.contentIntent).getSavedIntent().getStringExtra("video_title"));
        activity.findViewById(R.id.cancel_creation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel asks for confirmation first; clicking OK in that dialog is what stops the render.
        activity.confirmDialog.getDialog().findViewById(R.id.alert_ok).performClick();
        waitLong("back to the editor", () -> "HOME".equals(activity.currentFragment.getTag()));

        // After a cancel there is no file, no published uri, no scan broadcast and no render still
        // running.
        assertFalse(new File(FileUtils.getMoviesDir(), "cancelled_video.mp4").exists());
        assertNull(MainActivity.createdVideoUri);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        assertFalse(MainActivity.isRendering(activity));
    }

    /** Sets the service up to draw the one segment at 320x240, 30 frames a second. */
    private static void renderOnly(VideoRendererService service, Segment segment)
    {
        // A mutable list holding the one segment, shared by the service and its FrameRenderer,
        // which draws into frameBitmap.
        service.segments = new ArrayList<>(Collections.singletonList(segment));
        service.frameRenderer = new FrameRenderer(service.segments);
        service.frameBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        service.frameCanvas = new Canvas(service.frameBitmap);
        service.frameRenderer.targetBitmap = service.frameBitmap;
        // These are static settings: 60 frames at 30 a second make the 2 s of the segment. They
        // stay set after the test.
        RenderSettings.frameRate = 30;
        RenderSettings.videoHeight = 240;
        RenderSettings.frameCount = 60;
    }

    /** One segment of 2 s: slides in over 0.5 s, stays, slides out over its last 0.5 s. */
    @Test
    public void effectsFollowTheSegmentTime() throws Exception
    {
        // The service is only created, never started; the test calls renderFrame on it directly.
        VideoRendererService service = Robolectric.buildService(VideoRendererService.class).create().get();
        startWithProject(2f);
        Segment segment = activity.thumbs.get(1);
        // Exit effect 2 over the last 0.5 s, which at 30 frames a second starts at frame 45.
        segment.settings.exitEffect = 2;
        segment.settings.exitDuration = 0.5f;
        renderOnly(service, segment);

        // At 30 frames a second these are 0 s, 0.23 s, 0.5 s, 1.47 s and 1.93 s: two frames while
        // it slides in, two while it stays, one while it slides out.
        int[] frames = {0, 7, 15, 44, 58};
        int[] centers = new int[frames.length];
        // the service draws on its own thread, where Glide may load
        Thread render = new Thread(() ->
        {
            int[] pixels = new int[320 * 240];
            for (int i = 0; i < frames.length; i++)
            {
                service.renderFrame(pixels, frames[i]);
                // Index 120 × 320 + 160 is the pixel at row 120, column 160, the centre of a
                // 320x240 frame.
                centers[i] = pixels[120 * 320 + 160];
            }
        });
        render.start();
        // join() also makes the centers written on the render thread visible here.
        render.join();
        // Where the sliding image doesn't yet cover the centre, the frame is black; once it is
        // fully in, the centre shows the green image.
        int[] expected = {Color.BLACK, Color.BLACK, Color.GREEN, Color.GREEN, Color.BLACK};
        for (int i = 0; i < frames.length; i++) assertEquals("frame " + frames[i], expected[i], centers[i]);
        // Frame 61 lies past frameCount (60), so renderFrame answers false.
        assertFalse(service.renderFrame(new int[320 * 240], 61));
    }

    /** A segment whose image is gone renders blank frames; a cancel (the task removed) ends a paused render. */
    @Test
    public void missingImageAndCancelWhilePaused() throws Exception
    {
        VideoRendererService service = Robolectric.buildService(VideoRendererService.class).create().get();
        EditorTest.addImages(activity, 1, 2f);
        Segment segment = activity.thumbs.get(0);
        // Deletes the image behind the segment's uri; the assert checks the delete happened.
        assertTrue(new File(Uri.parse(segment.path).getPath()).delete());
        renderOnly(service, segment);

        boolean[] rendered = new boolean[2];
        int[] pixels = new int[320 * 240];
        Thread render = new Thread(() ->
        {
            // The first frame draws with the image gone, so the frame stays blank. Then pause and
            // cancel are both set before the second frame is asked for.
            rendered[0] = service.renderFrame(pixels, 0);
            VideoRendererService.paused = true;
            VideoRendererService.cancelRequested = true;
            rendered[1] = service.renderFrame(pixels, 1);
        });
        boolean ended;
        try
        {
            render.start();
            // The 10 s limit keeps a render stuck in its pause from hanging the test; isAlive()
            // then tells whether it ended.
            render.join(10000);
            ended = !render.isAlive();
        }
        finally
        {
            // These flags are static and shared by every test, so they are cleared whether the
            // thread ended or not.
            VideoRendererService.paused = false;
            VideoRendererService.cancelRequested = false;
        }
        assertTrue(rendered[0]);
        assertEquals(Color.BLACK, pixels[120 * 320 + 160]);
        assertTrue("the paused render ended", ended);
        // A cancel during the pause makes renderFrame give false instead of drawing.
        assertFalse(rendered[1]);
    }

    /** What the session saves reads back the same: animations by position, several soundtrack files. */
    @Test
    public void savedSessionReadsBack() throws Exception
    {
        startWithProject(1.5f);
        // Zoom 2 makes segment 1's settings differ from the defaults, so an equal read-back means
        // the value was really saved.
        activity.thumbs.get(1).settings.zoom = 2;
        ArrayList<Segment> read = new ArrayList<>();
        // The images are read first; animations are then put onto the read segments by position,
        // so this order is needed.
        ProjectSaver.stringsToImages(read, ProjectSaver.imagesToStrings(activity.thumbs));
        ProjectSaver.stringsToAnimations(read, ProjectSaver.animationsToStrings(activity.thumbs));
        assertEquals(3, read.size());
        assertEquals(activity.thumbs.get(1).settings, read.get(1).settings);

        // Two paths check that the saved settings keep more than one soundtrack file.
        RenderSettings.audioPaths = new String[]{"/a.wav", "/b.wav"};
        ProjectSaver.stringsToVideoSettings(ProjectSaver.videoSettingsToStrings());
        assertArrayEquals(new String[]{"/a.wav", "/b.wav"}, RenderSettings.audioPaths);
    }
}
