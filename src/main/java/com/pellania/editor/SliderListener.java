package com.pellania.editor;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pellania.imagestovideo.ProgressListener;
import com.pellania.imagestovideo.R;

/**
 * Slider listener
 */
final class SliderListener implements ProgressListener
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
    public final void onProgress(int from_pictures_position)
    {
        // called when we manually scroll the photos
        if (f.previewController.running || (f.activity.isAudioLoaded() && f.activity.audioController.playing))
        {
            // Positions past the thumb list are ignored.
            if (from_pictures_position >= f.activity.thumbs.size()) return;
            f.activity.playingBeforeSelection = false;
            f.activity.stopPlayback();

            float alpha = f.activity.getThumb(from_pictures_position).startTime;

            // Thumbs starting within 0.5 s of the audio end, or after it, keep playing with no
            // audio.
            if (f.activity.hasAudioTrack() && alpha > f.activity.audioController.getEndSeconds() - 0.5f)
            {
                f.activity.playingOutsideAudio = true;
                f.activity.audioController.scrubTo(f.timelinePixels);
            }

            f.previewController.seekTo(alpha);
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
                // plus its duration, e.g. startTime 4 and duration 2 give 6.
                float alpha_end = f.selectedThumb.startTime + f.selectedThumb.duration;
                if (from_pictures_position < f.activity.thumbs.size() - 1)
                {
                    alpha_end = f.activity.getThumb(from_pictures_position + 1).startTime;
                }

                // Only refocuses when the playhead is outside this thumb's time range, so
                // selecting the current thumb does not move it.
                if (f.previewController.position < f.selectedThumb.startTime ||
                    f.previewController.position > alpha_end)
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

    public final void onError(int from_pictures_position)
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

    public final void onComplete()
    {
        // Thumbs stay disabled until auto-scrolling completes; both flags are cleared before
        // syncing.
        f.autoScrolling = false;
        f.thumbsRecyclerView.autoScrollEnabled = false; // enable all thumbs, after scrolling completes
        f.thumbsRecyclerView.updateCursor();
    }
}
