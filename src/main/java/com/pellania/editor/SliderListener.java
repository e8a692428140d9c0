/*
 * Handles taps, long presses and touches on the thumbnail strip. During playback, a tap jumps
 * playback to the tapped thumb. When stopped, a tap selects the thumb, moves the preview onto it
 * if needed and opens its menu. A long press stops playback and highlights the pressed thumb, and
 * any touch turns auto-scrolling off.
 */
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
    final EditorFragment fragment;

    SliderListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onThumbClick(int from_pictures_position)
    {
        // called when we manually scroll the photos
        if (fragment.previewController.running || (fragment.activity.isAudioLoaded() && fragment.activity.audioController.playing))
        {
            // A position past the end of the thumb list is ignored while playing.
            if (from_pictures_position >= fragment.activity.thumbs.size()) return;
            fragment.activity.playingBeforeSelection = false;
            fragment.activity.stopPlayback();

            float thumbStart = fragment.activity.getThumb(from_pictures_position).startTime;

            // A thumb that starts within the last 0.5 s of the audio, or later, is played without
            // audio. For example, with audio ending at 30 s, a thumb starting at 29.6 s takes this
            // path and the audio is scrubbed to timelinePixels.
            if (fragment.activity.hasAudioTrack() && thumbStart > fragment.activity.audioController.getEndSeconds() - 0.5f)
            {
                fragment.activity.playingOutsideAudio = true;
                fragment.activity.audioController.scrubTo(fragment.timelinePixels);
            }

            fragment.previewController.seekTo(thumbStart);
            return;
        }

        if (from_pictures_position < fragment.activity.thumbs.size())
        {
            fragment.selectedThumb = fragment.activity.getThumb(from_pictures_position);
            // A thumb with no path is not ready yet, so a wait message is shown instead.
            // selectedThumb has still been replaced.
            if (fragment.selectedThumb.path != null)
            {
                fragment.activity.stopPlayback();

                // End time of the thumb: the next thumb's start, or for the last thumb its start
                // plus its duration, e.g. startTime 4 and duration 2 give 6.
                float thumbEnd = fragment.selectedThumb.startTime + fragment.selectedThumb.duration;
                if (from_pictures_position < fragment.activity.thumbs.size() - 1)
                {
                    thumbEnd = fragment.activity.getThumb(from_pictures_position + 1).startTime;
                }

                // The preview only moves when its position is outside the thumb's span, so tapping
                // the thumb already on screen keeps the current position.
                if (fragment.previewController.position < fragment.selectedThumb.startTime ||
                    fragment.previewController.position > thumbEnd)
                {
                    fragment.focusThumb(fragment.selectedThumb);
                    fragment.selectThumb(from_pictures_position, true);
                }

                // The thumb menu opens whether or not the preview moved.
                fragment.showThumbMenu(false);
            }
            else
            {
                Toast.makeText(fragment.activity, R.string.please_wait, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void onThumbLongClick(int from_pictures_position)
    {
        fragment.activity.stopPlayback();
        View view = fragment.thumbsRecyclerView.getLayoutManager().findViewByPosition(from_pictures_position);
        // The item view is null when that position is not laid out, for example when it has
        // scrolled off screen, and then nothing is highlighted.
        RelativeLayout thumb_bg = view != null ? view.findViewById(R.id.thumb_bg) : null;
        if (thumb_bg != null)
        {
            thumb_bg.setBackgroundColor(0xFFFF0099);
        }
    }

    public final void onThumbTouched()
    {
        fragment.autoScrolling = false;
        fragment.thumbsRecyclerView.autoScrollEnabled = false; // enable all thumbs, after scrolling completes
        // The cursor is updated after auto-scrolling is turned off, so it is redrawn in the new
        // state.
        fragment.thumbsRecyclerView.updateCursor();
    }
}
