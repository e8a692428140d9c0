/*
 * Turns waveform seek drags into preview seeks. Starting a drag pauses for audio, each seek moves
 * the timeline and the preview to the dragged frame measured from the selection start, and ending
 * the drag resumes.
 */
package com.pellania.editor;

import com.pellania.audio.WaveformController;

/**
 * Go to seek position
 */
final class SeekListener implements WaveformController.SeekDragListener
{
    final EditorFragment fragment;

    SeekListener(final EditorFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onSeek(int frame)
    {
        int audio_frame = frame - fragment.activity.audioController.startSample;
        // The seek time is the frame's time minus the selection start's time. For example, a frame
        // at 7 s with a start at 3 s seeks the preview to 4 s.
        float seconds = fragment.activity.audioController.waveform.pixelsToTime(frame) - fragment.activity.audioController.waveform.pixelsToTime(fragment.activity.audioController.startSample);
        fragment.postPosition(audio_frame);
        fragment.previewController.seekTo(seconds, false, false);
    }

    public final void onSeekStart()
    {
        fragment.pauseForAudio();
    }

    public final void onSeekEnd()
    {
        fragment.resumeAfterAudio();
    }
}
