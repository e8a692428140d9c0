/*
 * Tests the editor screen, and provides helpers that the sound and other tests use:
 * startWithImages, addImages, idle, tapThumb. startWithImages adds images to the thumbs list after
 * create and before the activity starts. Each image is a 64×48 PNG lasting secondsPerThumb, which
 * the assertions take as 5 s. Tests act through clicks and listener calls and idle the main looper
 * after each action, then check thumbs, start times, panels and the preview bitmap.
 */
package com.pellania.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pellania.dialogs.ColorPickerDialog;
import com.pellania.imagestovideo.ItemTouchCallback;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MainActivityTest;
import com.pellania.imagestovideo.ObjectSerializer;
import com.pellania.imagestovideo.ProjectSaver;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.Segment;
import com.pellania.imagestovideo.TextStyle;
import com.pellania.imagestovideo.VideoSettings;
import com.pellania.thumbs.ThumbnailAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest
{
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    /** Starts the app with n images (64x48, red, green, blue) in the project, as the picker leaves them for the editor. */
    public static MainActivity startWithImages(int n) throws Exception
    {
        // Only create() runs first, so the images are in thumbs before start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // n must be at most 3, because each image takes its colour from COLOURS[i].
        addImages(activity, n, MainActivity.secondsPerThumb);
        activity.syncThumbs();
        activity.recalcLayout();
        // postCreate gets no saved state.
        controller.start().postCreate(null).resume().visible();
        idle();
        return activity;
    }

    /** Adds n images (64x48, red, green, blue) of that many seconds to the project, as the picker leaves them. */
    public static void addImages(MainActivity activity, int n, float seconds) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            File file = new File(activity.getFilesDir(), "img" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLOURS[i]);
            try (FileOutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Segment segment = new Segment(Uri.fromFile(file).toString(), seconds);
            // The size is set by hand to match the bitmap just written.
            segment.size.set(64, 48);
            activity.thumbs.add(segment);
        }
    }

    public static void idle()
    {
        // Tests call this after each action so that posted work has run before they assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditorFragment editor(MainActivity activity)
    {
        return (EditorFragment) activity.currentFragment;
    }

    static void click(MainActivity activity, int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the thumbnail at position; the thumbnail menu opens. */
    static View tapThumb(MainActivity activity, int position)
    {
        RecyclerView strip = activity.findViewById(R.id.thumbs_recycler_view);
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // Assumes the current fragment is the editor and that the tap opened its thumb menu.
        return editor(activity).thumbMenu.dialogView;
    }

    @Test
    public void opensOnTheEditor()
    {
        MainActivity activity = MainActivityTest.start();
        assertTrue(activity.currentFragment instanceof EditorFragment);
        assertEquals("HOME", activity.currentFragment.getTag());
        assertFalse(activity.findViewById(R.id.produce_video).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.preview_cont).getVisibility());
    }

    @Test
    public void imagesShowAsThumbnailsAndTapSelects() throws Exception
    {
        MainActivity activity = startWithImages(3);
        RecyclerView strip = activity.findViewById(R.id.thumbs_recycler_view);
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(activity.thumbs.get(1).thumbWidth, strip.getChildAt(1).findViewById(R.id.thumb_bg).getLayoutParams().width);
        assertTrue(activity.findViewById(R.id.produce_video).isEnabled());

        View menu = tapThumb(activity, 1);
        assertEquals(activity.thumbs.get(1), editor(activity).selectedThumb);
        // Thumb 1 spans 5 s to 10 s, and the preview goes to its middle, 7.5 s.
        assertEquals(7.5f, editor(activity).previewController.position, 0.01f);
        assertEquals("5.0", ((EditText) menu.findViewById(R.id.duration_input)).getText().toString());
    }

    @Test
    public void dragReordersSwipeRemovesAndDeleteDeletes() throws Exception
    {
        MainActivity activity = startWithImages(3);
        Segment first = activity.thumbs.get(0), second = activity.thumbs.get(1), third = activity.thumbs.get(2);
        RecyclerView strip = activity.findViewById(R.id.thumbs_recycler_view);
        ItemTouchCallback touch = new ItemTouchCallback((ThumbnailAdapter) strip.getAdapter());

        // Moving position 0 to 2 gives the order second, third, first. The third image, now at
        // position 1, starts at 5 s.
        touch.onMove(strip, strip.findViewHolderForAdapterPosition(0), strip.findViewHolderForAdapterPosition(2));
        idle();
        assertEquals(second, activity.thumbs.get(0));
        assertEquals(first, activity.thumbs.get(2));
        assertEquals(5f, third.startTime, 0);

        // The swipe removes the second image, so the third starts at 0 s.
        touch.onSwiped(strip.findViewHolderForAdapterPosition(0), 0);
        idle();
        assertEquals(2, activity.thumbs.size());
        assertEquals(0f, third.startTime, 0);

        View menu = tapThumb(activity, 0);
        // Deletes the third image, leaving only the first at 0 s.
        menu.findViewById(R.id.del_thumb).performClick();
        idle();
        assertEquals(1, activity.thumbs.size());
        assertEquals(first, activity.thumbs.get(0));
        assertEquals(0f, first.startTime, 0);
    }

    @Test
    public void drawerReversesAndClears() throws Exception
    {
        MainActivity activity = startWithImages(3);
        Segment first = activity.thumbs.get(0);
        // After reversing, the first image is last and starts after two 5 s thumbs.
        click(activity, R.id.nav_reverse_order);
        assertEquals(first, activity.thumbs.get(2));
        assertEquals(10f, first.startTime, 0);

        click(activity, R.id.nav_clear_all);
        assertEquals(0, activity.thumbs.size());
        assertFalse(activity.findViewById(R.id.produce_video).isEnabled());
    }

    @Test
    public void durationOfOneOrOfAll() throws Exception
    {
        MainActivity activity = startWithImages(3);
        View menu = tapThumb(activity, 0);
        ((EditText) menu.findViewById(R.id.duration_input)).setText("3");
        // Closing the menu applies the duration: 3 + 5 + 5 = 13 s, shown as "0:13", and the next
        // thumb starts at 3 s.
        menu.findViewById(R.id.close_thumb_menu).performClick();
        idle();
        assertEquals(3f, activity.thumbs.get(0).duration, 0.01f);
        assertEquals(3f, activity.thumbs.get(1).startTime, 0.01f);
        assertEquals("0:13", ((TextView) activity.findViewById(R.id.player_total_time)).getText().toString());

        menu = tapThumb(activity, 2);
        ((EditText) menu.findViewById(R.id.duration_input)).setText("2");
        ((CheckBox) menu.findViewById(R.id.for_all)).setChecked(true);
        // With for_all checked, each of the three thumbs gets 2 s, 6 s in total.
        menu.findViewById(R.id.close_thumb_menu).performClick();
        idle();
        for (Segment thumb : activity.thumbs) assertEquals(2f, thumb.duration, 0.01f);
        assertEquals("0:06", ((TextView) activity.findViewById(R.id.player_total_time)).getText().toString());

        // a lone decimal mark counts as an empty field
        menu = tapThumb(activity, 0);
        ((EditText) menu.findViewById(R.id.duration_input)).setText(".");
        menu.findViewById(R.id.close_thumb_menu).performClick();
        idle();
        // The assertion expects 5 s, not the 2 s set just before.
        assertEquals(5f, activity.thumbs.get(0).duration, 0.01f);
    }

    @Test
    public void animationPanelSetsEffectsForAll() throws Exception
    {
        MainActivity activity = startWithImages(3);
        tapThumb(activity, 0).findViewById(R.id.add_animation).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animation_panel).getVisibility());
        // While the panel is open, thumbs holds one entry; all three are back after OK.
        assertEquals(1, activity.thumbs.size());

        ((Spinner) activity.findViewById(R.id.start_spinner)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.during_spinner)).setSelection(1);
        idle();
        ((CheckBox) activity.findViewById(R.id.apply_to_all)).setChecked(true);
        click(activity, R.id.ok_ani_panel);
        assertEquals(View.GONE, activity.findViewById(R.id.animation_panel).getVisibility());
        assertEquals(3, activity.thumbs.size());
        for (Segment thumb : activity.thumbs)
        {
            assertEquals(1, thumb.settings.enterEffect);
            assertEquals(0.5f, thumb.settings.enterDuration, 0);
            assertEquals(5, thumb.settings.duringEffect);
        }

        click(activity, R.id.nav_remove_animations);
        for (Segment thumb : activity.thumbs) assertEquals(0, thumb.settings.enterEffect + thumb.settings.duringEffect);
        click(activity, R.id.nav_refresh_animations);
        // The assertion accepts a during effect of 5 or 6 after a refresh.
        for (Segment thumb : activity.thumbs) assertTrue(thumb.settings.duringEffect == 5 || thumb.settings.duringEffect == 6);
    }

    @Test
    public void textPanelCaptionShowsOnThePreview() throws Exception
    {
        MainActivity activity = startWithImages(1);
        tapThumb(activity, 0).findViewById(R.id.add_text).performClick();
        idle();
        Segment thumb = activity.thumbs.get(0);
        ((EditText) activity.findViewById(R.id.input_text)).setText("Hi\nthere");
        // The text is split at the newline into two lines.
        assertEquals(2, thumb.style.lines.length);

        click(activity, R.id.mystr_font);
        ListView list = activity.findViewById(R.id.fonts_list);
        // The list is reused for fonts, sizes and alignments. Item 4 is expected to be
        // digital.ttf, item 30 size 55, and item 0 left alignment.
        list.performItemClick(null, 4, 4);
        assertEquals("digital.ttf", thumb.style.fontName);
        assertNotNull(thumb.style.typeface);
        click(activity, R.id.mystr_size);
        list.performItemClick(null, 30, 30);
        assertEquals(55, thumb.style.textSize);
        int centre = thumb.style.offsetX;
        click(activity, R.id.mystr_align);
        list.performItemClick(null, 0, 0);
        assertEquals(Paint.Align.LEFT, thumb.style.align);
        // Left alignment moves offsetX from the centre to the left edge, half the text width to
        // the left.
        assertEquals(centre - thumb.style.bounds.width() / 2, thumb.style.offsetX);

        click(activity, R.id.mystr_color);
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("ColorPicker");
        picker.getDialog().findViewById(R.id.ok).performClick();
        idle();
        // Confirming the picker adds one recent colour.
        assertEquals(1, activity.recentColors.size());
        // Yellow is set on the style directly before OK, so the preview frame can be checked by
        // counting yellow pixels.
        thumb.style.color = Color.YELLOW;
        click(activity, R.id.ok_add_panel);
        assertEquals(View.GONE, activity.findViewById(R.id.add_text_panel).getVisibility());

        // More than 50 yellow pixels shows that the caption was drawn.
        MainActivityTest.waitFor("the preview frame", () -> countPixels(activity.previewBitmap, Color.YELLOW) > 50);
    }

    /**
     * Counts pixels whose ARGB value equals colour exactly.
     */
    static int countPixels(Bitmap bitmap, int colour)
    {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == colour) count++;
        return count;
    }

    @Test
    public void previewPlaysSeeksFollowsAndZooms() throws Exception
    {
        MainActivity activity = startWithImages(3);
        EditorFragment editor = editor(activity);
        click(activity, R.id.player_play);
        assertTrue(editor.previewController.playing);
        MainActivityTest.waitFor("playback", () -> activity.playheadPixels > 0);
        // a position past the last thumb while playing is ignored
        ((ThumbnailAdapter) ((RecyclerView) activity.findViewById(R.id.thumbs_recycler_view)).getAdapter()).listener.onThumbClick(3);
        idle();
        assertTrue(editor.previewController.playing);
        click(activity, R.id.player_play);
        assertFalse(editor.previewController.playing);

        SeekBar slider = activity.findViewById(R.id.player_slider);
        // Half the slider is 7.5 s of 15 s, and the playhead sits at half the timeline within 2
        // px.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, slider.getMax() / 2, true);
        idle();
        assertEquals(7.5f, editor.previewController.position, 0.1f);
        assertEquals(editor.timelinePixels / 2, activity.playheadPosition, 2);

        click(activity, R.id.auto_scroll);
        assertTrue(activity.autoScrollOn);

        float width = MainActivity.thumbWidthPx;
        click(activity, R.id.zoom_reel);
        SeekBar zoom = activity.findViewById(R.id.seekbar);
        // Zooming to the maximum widens thumbWidthPx, and each thumb stores the rounded width.
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, zoom.getMax(), true);
        idle();
        assertTrue(MainActivity.thumbWidthPx > width);
        assertEquals(Math.round(MainActivity.thumbWidthPx), activity.thumbs.get(0).thumbWidth);
    }

    @Test
    public void lastSessionRestoresWhatWasSaved() throws Exception
    {
        MainActivity activity = MainActivityTest.start();
        click(activity, R.id.nav_last_session);
        // With nothing saved, a toast says there is no last session.
        assertEquals(activity.getString(R.string.no_last_session), ShadowToast.getTextOfLatestToast());

        activity = startWithImages(2);
        activity.thumbs.get(1).duration = 3;
        activity.thumbs.get(1).settings = new VideoSettings(activity.thumbs.get(1));
        activity.thumbs.get(1).settings.duringEffect = 6;
        activity.thumbs.get(0).style = new TextStyle();
        activity.thumbs.get(0).style.lines = new String[]{"caption"};
        // what ProjectSaver writes before a render
        ObjectSerializer.writeTextFile(activity, ObjectSerializer.serialize(ProjectSaver.imagesToStrings(activity.thumbs)), "thumbnails.dat");
        ObjectSerializer.writeTextFile(activity, ObjectSerializer.serialize(ProjectSaver.animationsToStrings(activity.thumbs)), "animations.dat");
        ObjectSerializer.writeTextFile(activity, ObjectSerializer.serialize(ProjectSaver.textsToStrings(activity.thumbs)), "mystrings.dat");
        com.pellania.imagestovideo.FileUtils.putBooleanPref(activity, "has_thumb", true);

        // restored with the text panel open: the panel closes first, then the project is replaced
        tapThumb(activity, 0).findViewById(R.id.add_text).performClick();
        idle();
        click(activity, R.id.nav_last_session);
        assertEquals(2, activity.thumbs.size());
        // The restored thumb 1 starts after thumb 0's 5 s.
        assertEquals(5f, activity.thumbs.get(1).startTime, 0.01f);
        assertEquals(3f, activity.thumbs.get(1).duration, 0.01f);
        assertEquals(6, activity.thumbs.get(1).settings.duringEffect);
        assertEquals("caption", activity.thumbs.get(0).style.lines[0]);
        assertTrue(activity.findViewById(R.id.produce_video).isEnabled());
    }

    @Test
    public void backClosesPanelsThenConfirmsExit() throws Exception
    {
        MainActivity activity = startWithImages(2);
        tapThumb(activity, 0).findViewById(R.id.add_text).performClick();
        idle();
        click(activity, R.id.mystr_font);
        // The first back closes the font list, the second closes the text panel and keeps the
        // thumbs, and the third opens the exit confirmation.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.fonts_list).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.add_text_panel).getVisibility());
        assertEquals(2, activity.thumbs.size());

        activity.onBackPressed();
        idle();
        assertNotNull(activity.confirmDialog);
        activity.confirmDialog.getDialog().findViewById(R.id.alert_ok).performClick();
        // Confirming finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timelineRules() throws Exception
    {
        MainActivity activity = startWithImages(3);
        // One thumb's seconds convert to exactly one thumb width.
        assertEquals(MainActivity.thumbWidthPx, activity.secondsToPixels(MainActivity.secondsPerThumb), 0.001f);
        assertEquals(2.5f, activity.pixelsToSeconds(activity.secondsToPixels(2.5f)), 0.001f);
        activity.thumbs.get(0).duration = 104.6f;
        editor(activity).refreshThumbs();
        // 104.6 + 5 + 5 = 114.6 s rounds to 1:55; 119.6 s would have shown "1:60"
        assertEquals("1:55", ((TextView) activity.findViewById(R.id.player_total_time)).getText().toString());
        // 109.6 + 10 = 119.6 s is shown as "2:00". Thumb 1 starts where thumb 0 ends.
        activity.thumbs.get(0).duration = 109.6f;
        editor(activity).refreshThumbs();
        assertEquals("2:00", ((TextView) activity.findViewById(R.id.player_total_time)).getText().toString());
        assertEquals(109.6f, activity.thumbs.get(1).startTime, 0.01f);
        // The font-size steps are checked at two points, 15 and 80.
        assertEquals(22, EditorFragment.stepToFontSize(15));
        assertEquals(520, EditorFragment.stepToFontSize(80));
    }

    @Test
    public void effectTimingFollowsThePhases() throws Exception
    {
        MainActivity activity = startWithImages(1);
        Segment thumb = activity.thumbs.get(0);
        thumb.settings = new VideoSettings(thumb);
        thumb.settings.enterEffect = 1;   // slide in over the first 0.5 s
        thumb.settings.enterDuration = 0.5f;
        thumb.settings.exitEffect = 2;  // slide out over the last 0.5 s
        thumb.settings.exitDuration = 0.5f;
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        com.pellania.imagestovideo.PreviewView screen = editor(activity).previewController.previewScreen;
        // the fitted image spans x 27..293 of the 320x200 frame
        screen.drawFrame(image, 0.25f);
        // At 0.25 s, halfway through the slide in, red is at x 20, left of the fitted span, while
        // x 200 is still black.
        assertEquals(Color.RED, activity.previewBitmap.getPixel(20, 100));
        assertEquals(Color.BLACK, activity.previewBitmap.getPixel(200, 100));
        // At 2.5 s the image has settled in its span, so x 20 is black again.
        screen.drawFrame(image, 2.5f);
        assertEquals(Color.RED, activity.previewBitmap.getPixel(200, 100));
        assertEquals(Color.BLACK, activity.previewBitmap.getPixel(20, 100));
        // At 4.75 s, halfway through the slide out, red is at x 300, right of the span, and x 100
        // is black.
        screen.drawFrame(image, 4.75f);
        assertEquals(Color.BLACK, activity.previewBitmap.getPixel(100, 100));
        assertEquals(Color.RED, activity.previewBitmap.getPixel(300, 100));
    }

    @Test
    public void textLayoutAnchorsByAlignment() throws Exception
    {
        MainActivity activity = startWithImages(1);
        TextStyle style = new TextStyle();
        style.lines = new String[]{"one", "two"};
        style.offsetX = 160;
        style.offsetY = 150;
        // updateOverlay computes the bounds. The default alignment centres the two lines on x 160.
        // The baseline at y 150 lies between the bounds, with the top more than one text size
        // above it.
        activity.renderer.updateOverlay(style);
        assertEquals(160, style.bounds.centerX(), 1);
        assertTrue(style.bounds.bottom > 150 && style.bounds.top < 150 - style.textSize);
        int left = style.bounds.left;
        EditorFragment editor = editor(activity);
        editor.selectedThumb = activity.thumbs.get(0);
        editor.selectedThumb.style = style;
        // Changing the alignment to 0 and then to 2 is expected to keep the left edge within 1 px,
        // so the text does not jump.
        editor.setTextAlignment(0);
        activity.renderer.updateOverlay(style);
        assertEquals(left, style.bounds.left, 1);
        editor.setTextAlignment(2);
        activity.renderer.updateOverlay(style);
        assertEquals(left, style.bounds.left, 1);
    }
}
