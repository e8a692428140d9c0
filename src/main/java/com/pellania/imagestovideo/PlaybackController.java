/*
 * Plays back a timed sequence of image segments (activity.thumbs) and keeps the slider, time
 * label, preview view and audio waveform in step. play() works out the current segment and the
 * time of the next boundary, then starts a background thread whose run() loop moves position
 * forward by wall-clock time (only when no audio is loaded), posts slider and label updates
 * through the handler, and steps to the next segment each time position passes nextSegmentTime.
 * pause() clears the flags and joins that thread, unless the thread itself calls it at the end.
 * Slider drags and seekTo go through setPosition, which finds the segment by start time, updates
 * the preview, scrubs the audio and notifies the listener. position, running, playing and
 * segmentIndex are shared between the UI thread and the playback thread.
 */
package com.pellania.imagestovideo;

import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellania.audio.WaveformController;
import com.pellania.editor.EditorFragment;

import java.util.Locale;

public final class PlaybackController implements Runnable {
    /**
     * The thread running run(); pause() compares it with the current thread so the loop never
     * joins itself.
     */
    private Thread playbackThread = null;
    /**
     * Volatile because the UI thread clears it in pause() while the playback loop reads it; the
     * loop exits once it is false.
     */
    public volatile boolean running = false;

    /**
     * position and duration are in seconds; the slider fraction is position / duration.
     */
    public float position = 0;
    public float duration = 0;

    // The end time of the current segment
    private float nextSegmentTime = 0;
    /**
     * Start time of the segment at segmentIndex, set only by updateSegmentStart, which leaves it
     * unchanged for an out-of-range index.
     */
    float segmentStart = 0;
    /**
     * Rounded second last posted to the label, so the label is reposted only when the whole second
     * changes.
     */
    private int lastDisplayedSecond = -1;

    // The current segment index
    int segmentIndex = 0;
    /**
     * -1 forces the next setPosition to call selectThumb instead of only redrawing the frame.
     */
    public int lastSegmentIndex = -1;

    // The progress of the slider
    int progressValue = 0;
    /**
     * Last slider value posted by run(); play() sets it to -1 so the first loop iteration always
     * posts.
     */
    private int lastProgress = 0;

    public boolean playing = false;
    /**
     * Remembers whether playback was on when a drag began, so onStopTrackingTouch can resume it.
     */
    private boolean resumeAfterSeek = false;

    // Playback value changed listener
    public PlaybackListener listener = null;

    private MainActivity activity;

    public EditorFragment editor;

    // The view where the frames are drawn
    public PreviewView previewScreen;

    // Slider
    SeekBar slider;

    // Time text windows
    TextView currentTimeView;
    public TextView totalTimeView;

    // Play push button
    private ImageButton playButton;

    private Handler handler;

    /**
     * Runs on the handler's looper, because TextView updates cannot be made from the playback
     * thread.
     */
    private Runnable updateTimeLabel = new Runnable() {
        @Override
        public void run() {
            // Example: position 125.4 gives 2 minutes and 5 seconds, printed "2:05".
            int secs = Math.round(position);
            currentTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", secs / 60, secs % 60));
        }
    };
    /**
     * Reads progressValue when the post runs, so it shows the latest value computed by run().
     */
    private Runnable updateProgressBar = new Runnable() {
        @Override
        public void run() {
            slider.setProgress(progressValue);
        }
    };

    /**
     * Needs the editor's view to exist already, because the preview container is looked up from
     * it.
     */
    public PlaybackController(EditorFragment editor) {
        this.editor = editor;
        activity = (MainActivity) editor.getActivity();
        // A Handler built with no arguments binds to the looper of the constructing thread, so
        // posts from the playback thread run there.
        handler = new Handler();

        previewScreen = new PreviewView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        previewScreen.setLayoutParams(layoutParams);
        previewScreen.setId(R.id.player_screen);
        LinearLayout previewContainer = editor.getView().findViewById(R.id.player_screen_container);
        previewContainer.addView(previewScreen);

        playButton = activity.findViewById(R.id.player_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() != R.id.player_play)
                    return;
                // A press first stops any waveform fling; if audio preview is on, it only leaves
                // that mode, hands position to playFrom and shows the play icon, without starting
                // image playback.
                if (activity.audioController != null) {
                    WaveformController waveformController = activity.audioController;
                    waveformController.flinging = false;
                    waveformController.scroller.forceFinished(true);
                    if (activity.audioPreviewing) {
                        activity.audioPreviewing = false;
                        activity.audioController.playFrom(position);
                        setPlayIcon(false);
                        return;
                    }
                }
                syncAudioState();
                play();
            }
        });

        currentTimeView = activity.findViewById(R.id.player_curr_time);
        totalTimeView = activity.findViewById(R.id.player_total_time);

        slider = activity.findViewById(R.id.player_slider);
        slider.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Example: progress 540 of max 1080 with duration 20 gives 10 seconds.
                    float p = (progress / (1.0f * slider.getMax())) * duration;
                    setPosition(p, true, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses for the drag but remembers the state, so releasing the slider restores
                // playback.
                segmentIndex = editor.findThumbIndex();
                updateSegmentStart();
                resumeAfterSeek = playing;
                if (resumeAfterSeek)
                    pause();
                // Ensure the preview view is updated
                lastSegmentIndex = -1;
                if (listener != null)
                    listener.onSeekStarted();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (resumeAfterSeek) {
                    syncAudioState();
                    play();
                    resumeAfterSeek = false;
                }
                if (listener != null)
                    listener.onSeekEnded();
            }
        });

        Display display = activity.getWindowManager().getDefaultDisplay();
        // One slider step per pixel of display width; a 1080-pixel-wide display gives max 1080.
        int width = FileUtils.getDisplaySize(display).x;
        slider.setMax(width); // Increase the maximum number of steps. The default is 100.
    }

    /**
     * Clearing playing makes play() take its start branch instead of toggling to pause; a playback
     * thread that is still running is reused.
     */
    public final void seekTo(float seconds) {
        lastSegmentIndex = -1;
        setPosition(seconds, true, true);
        playing = false;
        play();
    }

    /**
     * Moves to seconds without starting playback.
     */
    public final void seekTo(float seconds, boolean updateAudio, boolean dispatch) {
        lastSegmentIndex = -1;
        setPosition(seconds, updateAudio, dispatch);
    }

    /**
     * Puts the slider at the position within the current duration.
     */
    public final void updateProgress() {
        // Example: max 1080, position 5, duration 20 gives progress 270.
        slider.setProgress((int) (1.0f * slider.getMax() * position / duration));
    }

    public final void play() {
        if (!playing) {
            lastProgress = -1;

            // At or near the end it restarts from zero. Example: position 9.2 and duration 10 give
            // ceil 10 ≥ 10. With segmentIndex -1 and nextSegmentTime 0, the loop's first step past
            // 0 moves to segment 0.
            if (Math.ceil(position) >= duration) {
                segmentIndex = -1;
                nextSegmentTime = 0;
                position = 0;
            } else { // If we are not at the end, we compute the index using the current position
                // The next boundary is the start of the following segment, or the end of the last
                // one when the current segment is the last; findThumbIndex returning -1 makes it
                // the start of segment 0.
                segmentIndex = editor.findThumbIndex();
                int nextSegIndex = segmentIndex + 1;
                if (nextSegIndex >= activity.thumbs.size()) {
                    Segment s = activity.getThumb(activity.thumbs.size() - 1);
                    nextSegmentTime = (s.startTime + s.duration);
                } else if (nextSegIndex >= 0) {
                    nextSegmentTime = activity.getThumb(nextSegIndex).startTime;
                }
            }

            updateSegmentStart();

            if (activity.isAudioLoaded()) {
                // Audio starts at the preview position plus the time offset of the waveform's
                // scroll.
                float p = position + activity.audioController.waveform.pixelsToTime(activity.audioController.scrollX);
                activity.audioController.playFrom(p);
            }

            // A thread is created only when none is running; a loop that is still alive keeps
            // being used.
            if (!running) {
                running = true;
                playbackThread = new Thread(this);
                playbackThread.start();
            }

            playing = true;

            setPlayIcon(true);

            if (listener != null) {
                listener.onPlaybackStarted();
            }
        } else {
            pause();
        }
    }

    public final void pause() {
        // Posted to the UI thread because pause() is also called from the playback thread when the
        // last segment ends.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPlayIcon(false);
                if (listener != null) {
                    listener.onPlaybackStopped();
                }
            }
        });

        if (activity.hasAudioTrack()) {
            // Only when audio is actually playing does it call playFrom with the current position.
            if (activity.audioController.playing)
                activity.audioController.playFrom(position);
        }

        playing = false;

        if (running) {
            running = false;
            // The playback thread stops itself at the end and cannot wait for itself
            if (Thread.currentThread() != playbackThread) {
                // Joins until it succeeds and ignores interrupts, so a caller on the UI thread
                // blocks until the run loop has exited.
                boolean retry = true;
                while (retry) {
                    try {
                        playbackThread.join();
                        retry = false;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    public final void setPlayIcon(boolean play) {
        if (play) {
            playButton.setImageResource(R.drawable.ic_pause_32dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_32dp);
        }
    }

    private void syncAudioState() {
        // Only in panel mode 0; audio counts as in range only when position is past the time of
        // the waveform's startSample.
        if (editor.panelMode == 0) {
            // If we press the playback button and the playback line is within the scope of the music...
            if (activity.hasAudioTrack() && position > activity.audioController.waveform.pixelsToTime(activity.audioController.startSample)) {
                activity.audioInRange = true;
            } else {
                activity.audioInRange = false;
            }
        }
    }

    public final void updateSegmentStart() {
        // -1 (before the first segment) or an index past the end leaves segmentStart as it was.
        if (segmentIndex < 0 || segmentIndex >= activity.thumbs.size())
            return;
        Segment s = activity.getThumb(segmentIndex);
        segmentStart = s.startTime;
    }

    public final void onSeekProgress() {
        // Only moves position and the label; the segment and preview are not updated here.
        position = (slider.getProgress() / (1.0f * slider.getMax())) * duration;
        updateTimeDisplay();
    }

    private void updateTimeDisplay() {
        int secs = Math.round(position);
        if (secs != lastDisplayedSecond) {
            handler.post(updateTimeLabel);
            lastDisplayedSecond = secs;
        }
    }

    public final void setPosition(float pos, boolean updateAudio, boolean dispatch) {
        // Position is clamped to duration.
        position = pos;
        if (position > duration) {
            position = duration;
        }

        int progress = (int) (1.0f * slider.getMax() * pos / duration);
        slider.setProgress(progress);

        // Find segment
        segmentIndex = -1;
        for (Segment s : activity.thumbs) {
            if (pos < s.startTime) {
                break;
            }
            segmentIndex++;
        }

        updateTimeDisplay();

        updateSegmentStart();

        // Update preview view
        if (segmentIndex != lastSegmentIndex) {
            editor.selectThumb(segmentIndex, true);
            lastSegmentIndex = segmentIndex;
        } else {
            previewScreen.drawFrame(activity.currentImage, pos);
        }

        if (updateAudio && activity.isAudioLoaded()) {
            // Audio is scrubbed in timeline pixels. Example: pos 5, duration 20 and timelinePixels
            // 800 give 200.
            float p = ((pos / duration) * editor.timelinePixels);
            activity.audioController.scrubTo(p);
        }

        if (dispatch && listener != null) {
            listener.onPositionChanged(pos);
        }
    }

    @Override
    public void run() {
        float delta;
        float prevPos = position;
        long now = System.currentTimeMillis();
        long prev = now;
        while (running) {
            // delta is the real time since the last iteration; prev is then reset with a fresh
            // clock read.
            now = System.currentTimeMillis();
            delta = (now - prev) / 1000f;
            prev = System.currentTimeMillis();
            if (!activity.isAudioLoaded()) {
                position += delta;
            }
            prevPos = position;
            if (position > duration) {
                position = duration;
            }

            // Example: position 5, duration 20 and max 1080 give 270; the post happens only when
            // the value changes.
            progressValue = (int) (position / duration * slider.getMax());
            if (progressValue != lastProgress) {
                handler.post(updateProgressBar);
                lastProgress = progressValue;
            }

            updateTimeDisplay();

            // At most one segment is stepped per iteration. nextSegmentTime adds up segment
            // durations, which assumes the segments follow each other without gaps.
            if (position > nextSegmentTime) {
                segmentIndex++;

                updateSegmentStart();

                if (segmentIndex < activity.thumbs.size()) {
                    // With a single segment the current image is left as it is.
                    if (activity.thumbs.size() > 1) {
                        int index = segmentIndex;
                        // Reuse the cached image when the segment shows the same file
                        if (editor.activity.getThumb(index).path.equals(editor.activity.cachedImagePath)) {
                            editor.activity.currentImage = editor.activity.cachedImage;
                        } else {
                            editor.activity.currentImage = null;
                        }
                        editor.selectThumb(index, true);
                    }
                    nextSegmentTime += activity.getThumb(segmentIndex).duration;
                } else {
                    // End playback
                    pause();
                }
            }

            // Draws the frame at the current position on every iteration, even when no segment
            // changed.
            previewScreen.drawFrame(activity.currentImage, position);

            if (listener != null) {
                listener.onPositionChanged(prevPos);
            }
        }
    }

    public final void refreshScreen() {
        // The view reads progress when repaintTask runs on the UI thread.
        previewScreen.progress = position;
        previewScreen.activity.runOnUiThread(previewScreen.repaintTask);
    }

    public final void setThumbnail(Segment s) {
        if (s == null)
            previewScreen.thumbnailToEdit = null;
        else
            previewScreen.setThumbnailToEdit(s);
    }

    /**
     * onPositionChanged is called from the playback thread by run() and from the caller's thread
     * by setPosition; onPlaybackStopped is posted to the UI thread.
     */
    public interface PlaybackListener {
        public void onPlaybackStarted();

        public void onPositionChanged(float pos);

        public void onPlaybackStopped();

        public void onSeekStarted();

        public void onSeekEnded();
    }
}
