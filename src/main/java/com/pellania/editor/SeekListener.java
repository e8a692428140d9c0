package com.pellania.editor;

import com.pellania.audio.WaveformController;

/**
 * Go to seek position
 */
final class SeekListener implements WaveformController.SeekDragListener
{
    final EditorFragment f;

    SeekListener(final EditorFragment _f)
    {
        f = _f;
    }

    /**
     * The absolute frame is converted to a frame and seconds relative to the selection start
     * before scrolling thumbs and seeking.
     */
    public final void onSeek(int frame)
    {
        int audio_frame = frame - f.activity.audioController.startSample;
        float seconds = f.activity.audioController.waveform.pixelsToTime(frame) - f.activity.audioController.waveform.pixelsToTime(f.activity.audioController.startSample);
        f.postPosition(audio_frame);
        f.previewController.seekTo(seconds, false, false);
    }

    public final void onSeekStart()
    {
        f.pauseForAudio();
    }

    public final void onSeekEnd()
    {
        f.resumeAfterAudio();
    }
}
