package com.pellania.editor;

import com.pellania.audio.WaveformController;

/**
 * Go to seek position
 */
final class SeekListener implements WaveformController.AudioEndListener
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
    public final void onSeekPosition(int frame)
    {
        int audio_frame = frame - f.activity.audioController.startOffset;
        float seconds = f.activity.audioController.waveformView.frameToSeconds(frame) - f.activity.audioController.waveformView.frameToSeconds(f.activity.audioController.startOffset);
        f.scrollThumbsToFrame(audio_frame);
        f.previewController.seekTo(seconds, false, false);
    }

    public final void onSeekBegin()
    {
        f.beginSeek();
    }

    public final void onSeekEnd()
    {
        f.endSeek();
    }
}
