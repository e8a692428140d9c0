package com.pellania.editor;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pellania.imagestovideo.ThumbClickListener;
import com.pellania.imagestovideo.R;

/**
 * Slider listener
 */
final class SliderListener implements ThumbClickListener
{
    final EditorFragment f;

    SliderListener(final EditorFragment _f)
    {
        f = _f;
    }

    /**
     * While preview or audio is playing, a manual scroll restarts playback from the thumb's start
     * instead of selecting it.
     */
    public final void onThumbClick(int from_pictures_position)
    {
        // called when we manually scroll the photos
        if (f.previewController.running || (f.activity.isAudioLoaded() && f.activity.audioController.playing))
        {
            // Positions past the thumb list are ignored.
            if (from_pictures_position >= f.activity.thumbs.size()) return;
            f.activity.playingBeforeSelection = false;
            f.activity.stopPlayback();

            float thumbStart = f.activity.getThumb(from_pictures_position).alpha;

            // Thumbs starting within 0.5 s of the audio end, or after it, keep playing with no
            // audio.
            if (f.activity.hasAudioTrack() && thumbStart > f.activity.audioController.getEndSeconds() - 0.5f)
            {
                f.activity.playingOutsideAudio = true;
                f.activity.audioController.scrubTo(f.timelinePixels);
            }

            f.previewController.seekTo(thumbStart);
            return;
        }

        // Positions past the thumb list are ignored.
        if (from_pictures_position < f.activity.thumbs.size())
        {
            f.selectedThumb = f.activity.getThumb(from_pictures_position);
            if (f.selectedThumb.path != null)
            {
                f.activity.stopPlayback();

                // End time of the thumb: the next thumb's start, or for the last thumb its start
                // plus its scale, e.g. alpha 4 and scale 2 give 6.
                float thumbEnd = f.selectedThumb.alpha + f.selectedThumb.scale;
                if (from_pictures_position < f.activity.thumbs.size() - 1)
                {
                    thumbEnd = f.activity.getThumb(from_pictures_position + 1).alpha;
                }

                // Only refocuses when the playhead is outside this thumb's time range, so
                // selecting the current thumb does not move it.
                if (f.previewController.position < f.selectedThumb.alpha ||
                    f.previewController.position > thumbEnd)
                {
                    f.focusThumb(f.selectedThumb);
                    f.selectThumb(from_pictures_position, true);
                }

                f.showThumbMenu(false);
            }
            else
            {
                Toast.makeText(f.activity, R.string.please_wait, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void onThumbLongClick(int from_pictures_position)
    {
        f.activity.stopPlayback();
        // The row may not be laid out or may be recycled, so the view can be null and then nothing
        // is marked.
        View view = f.thumbsRecyclerView.getLayoutManager().findViewByPosition(from_pictures_position);
        RelativeLayout thumb_bg = view != null ? view.findViewById(R.id.thumb_bg) : null;
        if (thumb_bg != null)
        {
            thumb_bg.setBackgroundColor(0xFFFF0099);
        }
    }

    public final void onThumbTouched()
    {
        // Thumbs stay disabled until auto-scrolling completes; both flags are cleared before
        // syncing.
        f.autoScrolling = false;
        f.thumbsRecyclerView.autoScrollEnabled = false; // enable all thumbs, after scrolling completes
        f.thumbsRecyclerView.updateCursor();
    }
}
