/*
 * Drives the audio editor's waveform: it turns touch drags, flings and marker moves into scroll
 * and selection changes, keeps the playhead, markers and gain envelope drawn in step with
 * playback, and edits the selected effect segment. Positions are waveform pixels, and the visible
 * left edge is scrollX plus scrollOffset; in waveform mode (mode 0) gestures move scrollX, in any
 * other mode scrollOffset. Most changes end in updatePlayback, which places the markers and
 * invalidates the waveform, and updateEnvelopePath, which rebuilds the envelope and cut paths. The
 * waveform's onDrawFinished callback keeps playback following and fling steps going frame by
 * frame. LoadWaveformTask fills the waveform in the background, and onHillsReady, when
 * layoutPending is set, restores scroll, playhead and selection.
 */
package com.pellania.audio;

import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Handler;
import androidx.core.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.Toast;

import com.pellania.audiofx.CutSegment;
import com.pellania.audiofx.FadeInEffect;
import com.pellania.audiofx.FadeOutEffect;
import com.pellania.audiofx.GainEffect;
import com.pellania.audiofx.Keyframe;
import com.pellania.audiofx.Segment;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.R;
import com.pellania.myviews.Envolvente;
import com.pellania.myviews.ProgressCircle;
import com.pellania.myviews.SoundTrackLayout;

import java.util.ArrayList;
import java.util.Collections;

public final class WaveformController implements MarkerView.MarkerListener, WaveformView.WaveformListener {

    public MainActivity activity;
    public AudioDecoder source;
    AudioPlayer player;

    public WaveformView waveform;
    public OverScroller scroller;

    /**
     * allSegments holds every effect segment; visibleSegments is rebuilt from it by
     * refreshRegionList and is the list that is drawn and edited.
     */
    public ArrayList<Segment> allSegments, extraSegments, visibleSegments;
    /**
     * The segment whose bounds follow the two markers and whose handles are drawn; null when
     * nothing is selected.
     */
    Segment selectedRegion;
    public ProgressCircle progress;

    public String[] filePath;
    /**
     * totalSamples is the waveform's sampleCount, the pixel width of the whole track. startSample
     * and endSample are selection bounds in those same pixel units, as the pixelsToSamples and
     * pixelsToTime calls on them show.
     */
    public int totalSamples, startSample, endSample, scrollX, zoomLevel = -1;
    public float ratio = .5F;
    public boolean playing, flinging, autoFollow = true;

    /**
     * Playback range in milliseconds, set by playFrom and LoadWaveformTask; startPlayback seeks to
     * loopStart.
     */
    int loopStart, loopEnd;

    /**
     * startTime is in seconds; updatePlayback ignores player positions earlier than it.
     */
    private float touchDownX, startTime = -1;
    /**
     * Touch-down snapshots, so scrollTo and onMove work from the total finger movement rather than
     * per-event deltas.
     */
    private int touchDownEnd, touchDownStart, touchDownOffset, touchDownScroll, touchDownScroll2;
    public int scrollOffset = 0;
    private int touchDownPlayback, anchorSample;
    public boolean pendingRefresh = false;

    public int mode = 0;
    public boolean dragLocked = false;

    public boolean layoutPending;
    /** Set once the loaded song's playhead is placed. */
    public boolean playheadSet;
    private Path envelopePath, cutsPath;

    private int[] controlPoints = null;

    public EditorListener editorListener = null;
    public TickListener tickListener = null;
    public SeekDragListener seekListener = null;

    private int savedSample = -1;
    public int initialSample = 0;
    private int savedOffset = 0, savedStart, savedEnd;

    /**
     * followingPlayback is true while the view scrolls with the playhead; pendingFollow makes the
     * next onReady start that following.
     */
    public boolean followEnabled, followingPlayback;
    boolean pendingFollow;
    /**
     * easeFrom is the pixel gap that is eased to zero over easeDuration seconds after
     * startScrollAnimation.
     */
    private int easeFrom;
    private boolean easing;
    private final float easeDuration = 0.8f;

    private long easeStartTime = 0;

    float density;
    public SoundTrackLayout soundTrackLayout;
    public interface EditorListener {
        void onLoaded();
        void onScrollEnd();
        void onScroll(float time);
        void onTouchStart();
        void onSeekDone();
        void onSelectionEnd();
    }
    public interface TickListener {
        void onComplete();
        void onPosition(float seconds);
    }
    public interface SeekDragListener {
        void onSeekStart();

        void onSeek(int progress);

        void onSeekEnd();
    }

    /**
     * Converted from dp to pixels in the constructor; used as the hit radius for grabbing the
     * playhead.
     */
    private int touchSlop = 25; // in pixels
    private boolean seekDrag = false;

     public interface ScrollTag {

     }
    private ScrollTag scrollTag = null;

    /**
     * With fixedWindow, the selection is a window of windowLength pixels that moves with
     * scrolling.
     */
    public boolean fixedWindow = true;
    public int windowLength = 0;

    public WaveformController(MainActivity activity, SoundTrackLayout soundTrackLayout) {
        this.activity = activity;
        envelopePath = new Path();
        cutsPath = new Path();
        this.soundTrackLayout = soundTrackLayout;
        scroller = new OverScroller(activity);
        allSegments = new ArrayList<>();
        extraSegments = new ArrayList<>();
        visibleSegments = new ArrayList<>();
        touchSlop = (int)FileUtils.dpToPx(activity, touchSlop);
    }

    /**
     * Clears playing even when there is no player or it is already stopped, so the next
     * startPlayback starts instead of toggling.
     */
    public synchronized  void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.track.pause();
            player.running = false;
        }
        playing = false;
    }

    /**
     * Toggles playback: a call while playing pauses. Otherwise it stops the player, seeks to
     * loopStart and starts the track once the seek is ready.
     */
    private synchronized void startPlayback() {
        if (playing) {
            pausePlayback();
            return;
        }

        if (player == null) return;
        // Each start installs a new completion listener. It reports completion on the UI thread
        // and then pauses.
        player.completionListener = new AudioPlayer.CompletionListener() {
            @Override
            public void onComplete() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tickListener.onComplete();
                    }
                });
                pausePlayback();
            }
        };
        final AudioPlayer pl = player;
        // loopStart is captured now, so a later playFrom cannot change where this start seeks.
        final int loopFrom = loopStart;
        final AudioPlayer.ReadyListener readyListener = new AudioPlayer.ReadyListener() {
            @Override
            public void onReady() {
                playing = true;
                AudioPlayer current = player;
                // Only a track that is not already playing is flushed and started. If play throws,
                // a toast is shown and no playback thread is created.
                if (!current.isPlaying()) {
                    current.running = true;
                    current.track.flush();
                    boolean started = true;
                    try {
                        current.track.play();
                    } catch (Exception e) {
                        Toast.makeText(current.decoder.activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                        started = false;
                    }
                    if (started) {
                        current.playbackThread = new PlaybackThread(current);
                        current.playbackThread.start();
                    }
                }
                // Setting userScrolled lets updatePlayback begin following once the playhead
                // passes three quarters of the view.
                userScrolled = true;
                if (pendingFollow) {
                    pendingFollow = false;
                    startScrollAnimation();
                    followingPlayback = true;
                }
                updatePlayback();
            }
        };
        // A loaded decoder seeks on a new thread, given a Handler bound to the calling thread's
        // looper. Otherwise the seek runs inline and onReady is called directly.
        pl.stop();
        if (pl.decoder.isLoaded()) {
            Handler handler = new Handler();
            new Thread(new SeekTask(pl, handler, loopFrom, readyListener)).start();
        } else {
            pl.seekTo(loopFrom);
            readyListener.onReady();
        }
    }

    /**
     * Central redraw step. While playing, it moves the playhead to the player's position and
     * scrolls to follow it. In every case it then repositions both markers, passes the selection
     * and clamped left edge to the waveform and invalidates it.
     */
    public synchronized void updatePlayback() {
        if (playing) {
            int pixelsOffset;
            int visMillis = player.getCurrentPosition();
            float visTime = visMillis / 1000f;
            // Player positions earlier than startTime leave the playhead and scroll untouched.
            if (visTime >= startTime) {
                pixelsOffset = waveform.millisToPixels(visMillis);

                waveform.setPlayback(pixelsOffset);
                // With autoFollow on, reaching the end marker calls onSelectionEnd, and it does so
                // on every update while the playhead stays past it.
                if (autoFollow && pixelsOffset >= endSample && editorListener != null) {
                    editorListener.onSelectionEnd();
                }
                if (tickListener != null) {
                    tickListener.onPosition(visTime);
                }
                if (followEnabled && !dragLocked) {
                    if (followingPlayback) {
                        int offset;
                        // Smoothstep of 1 minus progress shrinks the offset from easeFrom to 0
                        // over easeDuration. At 0.4 s, progressed is 0.5, t is 0.5 and smooth is
                        // 0.5, so the offset is half of easeFrom.
                        if (easing) {
                            float elapsed = (System.currentTimeMillis() - easeStartTime) / 1000f;
                            float progressed = elapsed / easeDuration;
                            float t = 1 - progressed;
                            if (t < 0) t = 0;
                            float smooth = t * t * (3 - 2 * t); // smoothstep
                            offset = (int)(easeFrom * smooth);
                            if (progressed >= 1) {
                                easing = false;
                            }
                        } else {
                            offset = 0;
                        }
                        // Page-style following: once the playhead runs more than half the view
                        // past the left edge, the edge jumps so the playhead sits at the middle;
                        // if it falls behind the edge, the edge jumps to it. Example: edge 1000,
                        // width 800 and playhead 1500 give movement 500, which is over 400, so the
                        // edge becomes 1100 minus offset.
                        int prevPos = scrollX + scrollOffset;
                        int mid = waveform.getWidth() / 2;
                        int movement = pixelsOffset - prevPos;
                        // Waveform mode moves scrollX; other modes move scrollOffset and leave
                        // scrollX as the base.
                        if (mode == MODE_WAVEFORM) {
                            if (movement > mid) {
                                scrollX = pixelsOffset - mid - offset;
                            } else if (movement < 0) {
                                scrollX = pixelsOffset - offset;
                            }
                        } else {
                            if (movement > mid) {
                                scrollOffset = pixelsOffset - mid - offset;
                            } else if (movement < 0) {
                                scrollOffset = pixelsOffset - offset;
                            }
                        }
                        updateEnvelopePath();
                    } else if ((pixelsOffset - getLeftEdge()) > waveform.getWidth() - waveform.getWidth() / 4 && userScrolled) {
                        startScrollAnimation();
                        followingPlayback = true;
                    }
                }
            }
        }

        if (pendingRefresh) {
            pendingRefresh = false;
            if (scrollTag != null) {
                waveform.getPlaybackPos();
            }
        }

        // Each marker's left margin is its pixel position minus the left edge minus half its
        // width, which centres it on its position. Example: start 600, edge 500 and width 40 give
        // 80.
        int smw = soundTrackLayout.startMarker.getParamWidth();
        int emw = soundTrackLayout.endMarker.getParamWidth();
        int cur = clampPosition(scrollX + scrollOffset);
        int dragStart = startSample - (scrollX + scrollOffset) - smw / 2;
        int dragEnd = endSample - (scrollX + scrollOffset) - emw / 2;
        FrameLayout.LayoutParams startParams = (FrameLayout.LayoutParams) soundTrackLayout.startMarker.getLayoutParams();
        FrameLayout.LayoutParams endParams = (FrameLayout.LayoutParams) soundTrackLayout.endMarker.getLayoutParams();
        // Layout params are null until a marker has a parent, and positioning is skipped until
        // then.
        if (startParams != null) {
            startParams.leftMargin = dragStart;
            endParams.leftMargin = dragEnd;
            soundTrackLayout.startMarker.requestLayout();
            soundTrackLayout.endMarker.requestLayout();
        }

        waveform.start = startSample;
        waveform.end = endSample;
        // The waveform gets the left edge clamped to 0..totalSamples, while the markers above use
        // the unclamped edge.
        waveform.offset = cur;
        waveform.invalidate();
    }

    /**
     * Sets easeFrom to the playhead's distance past the view's middle (capped at the track end)
     * when it is at or past that middle, and otherwise to its distance from the left edge; then it
     * restarts the ease clock. Example: edge 1000, width 800 and playhead 1500 give a middle of
     * 1400 and an easeFrom of 100.
     */
    void startScrollAnimation() {
        int vis = waveform.millisToPixels(player.getCurrentPosition());
        int totalVisible = getLeftEdge() + waveform.getWidth() / 2;
        if (totalVisible > totalSamples) totalVisible = totalSamples;
        if (vis >= totalVisible - 1) {
            easeFrom = vis - totalVisible;
        } else {
            easeFrom = vis - getLeftEdge();
        }
        easeStartTime = System.currentTimeMillis();
        easing = true;
    }

    public int clampPosition(int pos) {
        return pos < 0 ? 0 : (pos > totalSamples ? totalSamples : pos);
    }

    /**
     * Binds to the layout's views: reads the display density, wires the envelope view's touch
     * handling, hides both markers and listens to them. Waveform data loads here only when a
     * source exists and the waveform has no samples yet. totalSamples is then read from the
     * waveform, and the playhead is reset to 0 before the first redraw.
     */
    public void attachViews(boolean attachWaveformListener) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        soundTrackLayout.surroundingView.setOnFingerTouchListener(controlPointListener);
        Envolvente surroundingView = soundTrackLayout.surroundingView;
        surroundingView.touchDetector = new GestureDetectorCompat(activity, surroundingView.gestureListener);
        soundTrackLayout.startMarker.setVisibility(View.GONE);
        soundTrackLayout.endMarker.setVisibility(View.GONE);
        soundTrackLayout.startMarker.setListener(this);
        soundTrackLayout.endMarker.setListener(this);
        waveform = soundTrackLayout.waveform;
        if (attachWaveformListener) {
            waveform.setListener(this);
        }
        totalSamples = 0;
        if (source != null && waveform.samples == null) {
            waveform.setData(source, zoomLevel);
            waveform.setDensity(density);
            waveform.invalidate();
        }
        totalSamples = waveform.sampleCount;

        waveform.setPlayback(0);
        updatePlayback();
        updateEnvelopePath();
    }

    /**
     * Negative offsets become 0; larger ones are not capped here.
     */
    public void setScrollOffset(int offset) {
        if (offset < 0) {
            scrollOffset = 0;
        }
        else {
            scrollOffset = offset;
        }
        updatePlayback();
        updateEnvelopePath();
    }

    /**
     * A touch-down first stops any fling. It is a seek drag only if it lands within touchSlop of
     * the playhead horizontally and of the waveform's vertical centre, and a seek listener is set.
     * Otherwise the editor is told a touch started. Following stops, and scroll, playhead and
     * selection are saved for scrollTo.
     */
    @Override
    public void startDrag(float startX, float startY) {
        if (flinging) {
            flinging = false;
            scroller.forceFinished(true);
        }

        // Determine mode: if tap is near playhead, start seek; else scroll
        int playPos = (int) waveform.getPlaybackPos();
        // playPos is an absolute pixel, so the tap x is shifted by the left edge before the two
        // are compared.
        int adjTapX = playPos - (getLeftEdge()+ (int) startX);
        seekDrag = Math.abs(adjTapX) < touchSlop && Math.abs(waveform.getHeight() / 2 - (int)startY) < touchSlop && seekListener != null;
        if (seekDrag) {
            waveform.getPlaybackPos();
            seekListener.onSeekStart();
        } else {
            if (editorListener != null) editorListener.onTouchStart();
        }
        touchDownX = startX;
        userScrolled = false;
        followingPlayback = false;
        touchDownPlayback = waveform.getPlaybackPos();
        touchDownScroll = scrollOffset;
        touchDownScroll2 = scrollOffset;
        touchDownOffset = scrollX;
        touchDownEnd = endSample;
        touchDownStart = startSample;
    }

    /**
     * totalDx is compared with the touch-down x, so moving the finger left by d moves the position
     * right by d. Example: touch-down 300, finger now at 200 and saved offset 1000 give 1100.
     */
    @Override
    public void scrollTo(float totalDx) {
        // A seek drag moves only the playhead, by the same distance as the finger, and returns
        // without scrolling.
        if (seekDrag) {
            int adjDx = (int) (totalDx - touchDownX);
            int newPos = touchDownPlayback + adjDx;
            seekListener.onSeek(newPos);
            waveform.setPlayback(newPos);
            waveform.invalidate();
            return;
        }
        int newPos = 0;
        if (mode == MODE_WAVEFORM) {
            // The window is clamped to 0..totalSamples minus windowLength, and the selection and
            // playhead move with it. The playhead sits activity.playheadPosition pixels into the
            // window.
            if (fixedWindow) {
                newPos = (int) (touchDownX - totalDx) + touchDownOffset;

                // Clamp to bounds
                if (newPos < 0) newPos = 0;
                else if (newPos + windowLength > totalSamples) {
                    newPos = totalSamples - windowLength;
                }

                scrollX = newPos;
                waveform.setPlayback(scrollX + (int) activity.playheadPosition);
                startSample = scrollX;
                endSample = scrollX + windowLength;

            } else {
                newPos = (int) (touchDownX - totalDx) + touchDownOffset;

                // Clamp to bounds
                if (newPos < 0) {
                    // At either end, the touch-down point moves to the current finger, so
                    // reversing direction scrolls back at once instead of first making up the
                    // overshoot.
                    newPos = 0;
                    touchDownX = (int) totalDx;
                    touchDownOffset = 0;
                } else if (newPos >= totalSamples) {
                    newPos = totalSamples;
                    touchDownX = totalDx;
                    touchDownOffset = totalSamples;
                }
                scrollX = newPos;
            }
        } else {
            // Other modes scroll scrollOffset the same way, then recompute the visible limit and,
            // if a region is selected, its bounds.
            newPos = (int) (touchDownX - totalDx) + touchDownScroll;

            if (newPos < 0) {
                newPos = 0;
                touchDownX = (int) totalDx;
                touchDownScroll = 0;
            } else if (newPos >= totalSamples) {
                newPos = totalSamples;
                touchDownX = totalDx;
                touchDownScroll = totalSamples;
            }
            scrollOffset = newPos;
            updateLimits();
            if (selectedRegion != null) {
                updateRegionBounds();
            }
        }

        updatePlayback();
        updateEnvelopePath();
    }

    /**
     * Ends a seek drag and, if the playhead is in view, lets playback following resume.
     */
    @Override
    public void stopDrag() {
        if (seekDrag) {
            waveform.getPlaybackPos();
            seekListener.onSeekEnd();
        }
        markUserScrolled();
    }

    /**
     * A fling during a seek drag only ends the seek. Otherwise the scroller runs from the current
     * position with negated velocity, since a rightward finger moves toward earlier positions. In
     * other modes its floor is scrollX, which keeps scrollOffset from going negative. Later steps
     * come from onDrawFinished.
     */
    @Override
    public void fling(float velocityX) {
        if (seekDrag) {
            markUserScrolled();
            waveform.getPlaybackPos();
            seekListener.onSeekEnd();
            return;
        }
        int start = mode == MODE_WAVEFORM ? scrollX : scrollX + scrollOffset;
        int min = mode == MODE_WAVEFORM ? 0 : scrollX;
        int max = totalSamples;
        scroller.forceFinished(true);
        scroller.fling(start, 0, -(int) velocityX, 0, min, max, 0, 0);
        flinging = true;
        touchDownX = 0;
        continueFling();
    }

    /**
     * Rebuilds the envelope across the view's width in envelope-view coordinates. Gaps between
     * segments run along the top edge, gain segments are flat lines, and fades and keyframes are
     * cubic curves. Cuts add vertical lines to a separate path. top centres the waveform's height
     * inside the envelope view.
     */
    public void updateEnvelopePath() {
        int top = (soundTrackLayout.surroundingView.getMeasuredHeight() - waveform.getMeasuredHeight()) / 2;
        int width = waveform.getMeasuredWidth();

        cutsPath.reset();
        envelopePath.reset();
        envelopePath.moveTo(0, top);
        // Segment positions are converted to pixels and made relative to this left edge.
        int offset = scrollX + scrollOffset;

        // start holds the x where the last drawn segment ended, for filling gaps. y2 and y3 carry
        // the last heights into storeControlPoints.
        int y2 = 0, y3 = 0, start = 0;
        float tHeight = waveform.getMeasuredHeight(), tHeightHalf = tHeight / 2;
        for (Segment seg : visibleSegments) {
            int segEnd, length = seg.getLength();
            if (seg.previous != null) continue;
            if (seg instanceof CutSegment) {
                int segStart = waveform.samplesToPixels(seg.start) - offset;
                cutsPath.moveTo(segStart, top);
                cutsPath.lineTo(segStart, waveform.getMeasuredHeight() + top);
                continue;
            }
            // Segments trimmed away completely are not drawn
            if (length != 0 && (seg.trimStart >= length || seg.trimEnd >= length)) continue;
            int segStart = waveform.samplesToPixels(seg.getTrimmedStart()) - offset;
            segEnd = waveform.samplesToPixels(seg.getTrimmedEnd()) - offset;
            // Segments more than twice the point radius off either side are not drawn. A selected
            // one still records its handles, using the heights left from the previous segment.
            int maxRadius = Envolvente.pointRadius * 2;
            if (segStart > width + maxRadius) {
                if (seg == selectedRegion) {
                    storeControlPoints(segStart, y2, segEnd, y3);
                }
                continue;
            }
            if (segEnd < -maxRadius) {
                if (seg == selectedRegion) {
                    storeControlPoints(segStart, y2, segEnd, y3);
                }
                continue;
            }
            if (seg instanceof GainEffect) {
                float volume = ((GainEffect) seg).gain;
                // Height is top plus half the height times (1 minus gain), so gain 1 is the top
                // edge and 0 the middle. With height 200, gain 0.5 gives top plus 50.
                y2 = top + (int) (tHeightHalf - tHeightHalf * volume);
                // A gap since the previous segment is drawn along the top edge, the gain-1 level.
                if (segStart > start) {
                    envelopePath.lineTo(start, top);
                    envelopePath.lineTo(segStart, top);
                }
                envelopePath.lineTo(segStart, y2);
                envelopePath.lineTo(segEnd, y2);
                y3 = y2;
            } else if (seg instanceof FadeInEffect) {
                FadeInEffect fade = ((FadeInEffect) seg);
                y2 = top + (int) (tHeightHalf - tHeightHalf * fade.startGain);
                y3 = top + (int)(tHeightHalf - tHeightHalf * fade.endGain);
                if (segStart > start) {
                    envelopePath.lineTo(start, top);
                    envelopePath.lineTo(segStart, top);

                }
                envelopePath.lineTo(segStart, y2);
                // Control points at one and two thirds of the width, held at the start and end
                // heights, give an S-shaped ease between the two gains.
                envelopePath.cubicTo(segStart + (segEnd - segStart) /3f, y2, segEnd - (segEnd - segStart) /3f, y3, segEnd, y3);
            } else if (seg instanceof FadeOutEffect) {
                FadeOutEffect fade = ((FadeOutEffect) seg);
                y2 = top + (int) (tHeightHalf - tHeightHalf * fade.startGain);
                y3 = top + (int)(tHeightHalf - tHeightHalf * fade.endGain);
                if (segStart > start) {
                    envelopePath.lineTo(start, top);
                    envelopePath.lineTo(segStart, top);

                }
                envelopePath.lineTo(segStart, y2);
                envelopePath.cubicTo(segStart + (segEnd - segStart) /3f, y2, segEnd - (segEnd - segStart) /3f, y3, segEnd, y3);

            } else if (seg instanceof Keyframe) {
                Keyframe keyframe = ((Keyframe) seg);
                // The keyframe ramps from startGain to endGain over startIndex samples, holds,
                // then ramps back to startGain over the same length at the end. startIndex is
                // capped at half the trimmed length so the two ramps cannot overlap. Example:
                // length 1000 with startIndex 700 becomes 500.
                int start1 = keyframe.startIndex;
                if (start1 * 2 > seg.getTrimmedLength()) {
                    start1 = seg.getTrimmedLength() / 2;
                }
                int envelopEnd = waveform.samplesToPixels(seg.getTrimmedStart() + start1) - offset;
                y2 = top + (int) (tHeightHalf - tHeightHalf * keyframe.startGain);
                int middleY = top + (int)(tHeightHalf - tHeightHalf * keyframe.endGain);
                if (segStart > start) {
                    envelopePath.lineTo(start, top);
                    envelopePath.lineTo(segStart, top);
                }
                envelopePath.lineTo(segStart, y2);
                envelopePath.cubicTo(segStart + (envelopEnd - segStart) /3f, y2, envelopEnd - (envelopEnd - segStart) /3f, middleY, envelopEnd, middleY);

                int envelopStart = waveform.samplesToPixels(seg.getTrimmedEnd() - start1) - offset;
                envelopePath.lineTo(envelopStart, middleY);
                y3 = (int) (tHeightHalf - tHeightHalf * keyframe.startGain + top);
                envelopePath.cubicTo(envelopStart + (segEnd - envelopStart) /3f, middleY, segEnd - (segEnd - envelopStart) /3f, y3, segEnd, y3);
                // y2 becomes the hold height, so the first stored handle sits on the held level.
                y2 = middleY;
            }
            if (seg == selectedRegion) {
                storeControlPoints(segStart, y2, segEnd, y3);
            }
            // start advances only for drawn segments; skipped ones leave the previous end in
            // place.
            start = segEnd;
        }
        // The path runs out to the right edge along the top.
        if (start < width) {
            envelopePath.lineTo(start, top);
            envelopePath.lineTo(width,  top);
        }
        soundTrackLayout.surroundingView.setPath(envelopePath);
        soundTrackLayout.surroundingView.setTrimPath(cutsPath);
        // controlPoints keeps its earlier contents when the selected region was not reached or is
        // a cut.
        soundTrackLayout.surroundingView.setControlPoints(controlPoints);
    }

    /**
     * Packs the selected region's handles as x,y pairs. Fades get both ends, and gain gets one
     * point at its middle at its level. A keyframe gets its middle at the hold level and its end
     * at the edge level. The array is reused when large enough, except for gain, which needs
     * exactly two entries.
     */
    private void storeControlPoints(int segStart, int startY, int segEnd, int endY) {
        final int TYPE_FADE_IN = 0, TYPE_GAIN = 1, TYPE_FADE_OUT = 2, TYPE_CUT = 4, TYPE_KEYFRAG = 3;
        // Anything that is not a fade, gain or cut is handled as a keyframe.
        int type = selectedRegion instanceof FadeInEffect ? TYPE_FADE_IN : selectedRegion instanceof FadeOutEffect ? TYPE_FADE_OUT : selectedRegion instanceof GainEffect ? TYPE_GAIN : selectedRegion instanceof CutSegment ? TYPE_CUT : TYPE_KEYFRAG;
        switch (type) {
            case TYPE_FADE_IN: {
                if (controlPoints == null || controlPoints.length < 4) controlPoints = new int[4];
                controlPoints[0] = segStart;
                controlPoints[1] = startY;
                controlPoints[2] = segEnd;
                controlPoints[3] = endY;
            }
            break;
            case TYPE_FADE_OUT: {
                if (controlPoints == null || controlPoints.length < 4) controlPoints = new int[4];
                controlPoints[0] = segStart;
                controlPoints[1] = startY;
                controlPoints[2] = segEnd;
                controlPoints[3] = endY;
            }
            break;
            case TYPE_GAIN: {
                if (controlPoints == null || controlPoints.length > 2) controlPoints = new int[2];
                controlPoints[0] = (segStart + segEnd) / 2;
                controlPoints[1] = startY;
            }
            break;
            case TYPE_KEYFRAG: {
                if (controlPoints == null || controlPoints.length < 4) controlPoints = new int[4];
                controlPoints[0] = (segStart + segEnd) / 2;
                controlPoints[1] = startY;
                controlPoints[2] = segEnd;
                controlPoints[3] = endY;
            }
            break;
            default:
                // cuts have no control points
                break;
        }
    }

    /**
     * Converts the touch-down x plus the left edge to seconds and reports it through onScroll.
     */
    @Override
    public void onTap() {
        if (editorListener != null) {
            int touchTime = (int) (touchDownX + (scrollX + scrollOffset));
            float audiotime = waveform.pixelsToTime(touchTime);
            editorListener.onScroll(audiotime);
        }
    }

    /**
     * Sets waveform.limit, the furthest pixel drawn. Waveform mode uses the whole track and, with
     * no selection and no fixed window, extends endSample to it. Other modes use the left edge
     * plus input width minus cut width, capped at the track length; for example, edge 1000, input
     * 900 and cut 100 give 1800. Without a selection, endSample follows that limit, and
     * startSample is kept at or below endSample.
     */
    public void updateLimits() {
        int limit;
        if (mode == MODE_WAVEFORM) {
            int waveformLen = waveform.sampleCount;
            if (selectedRegion == null && !fixedWindow)
                endSample = waveformLen;
            limit = waveformLen;
        } else {
            int visSamples = activity.getInputWidth() - activity.getWaveformCutWidth();
            int waveformLength = waveform.sampleCount;
            limit = scrollX + scrollOffset + visSamples;
            if (selectedRegion != null) {
                if (limit > waveformLength) limit = waveformLength;
                if (endSample > totalSamples) endSample = totalSamples;
            } else {
                if (limit > waveformLength) limit = waveformLength;
                endSample = limit;
            }
            if (startSample > endSample) startSample = endSample;
        }
        waveform.limit = limit;

    }

    /**
     * Sets userScrolled only when the playhead is strictly inside the view; it never clears it.
     */
    private void markUserScrolled() {
        int diff = waveform.getPlaybackPos() - getLeftEdge();
        if (diff > 0 && diff < waveform.getWidth()) {
            userScrolled = true;
        }
    }

    /**
     * Passes each visible non-cut segment to waveform.refreshRange; removeRegionsFromView does the
     * same with applyEffect.
     */
    public void addRegionsToView() {
        for (Segment seg : visibleSegments) {
            if (!(seg instanceof CutSegment)) {
                waveform.refreshRange(seg);
            }
        }
    }

    /**
     * Copies the marker pixels, as samples clamped to the source length, into the selected region,
     * then fits the other segments around it. Cuts starting inside the region are trimmed away
     * completely and other cuts are restored. Segments starting before the region lose the part
     * past its start, and those starting after it lose the part before its end.
     */
    private void updateRegionBounds() {
        waveform.refreshRange(selectedRegion);
        int startSample = waveform.pixelsToSamples(this.startSample);
        int endSample = waveform.pixelsToSamples(this.endSample);
        if (startSample < 0) startSample = 0;
        if (endSample > source.totalSamples) endSample = source.totalSamples;
        selectedRegion.start = startSample;
        selectedRegion.end = endSample;
        anchorSample = startSample;
        for (Segment seg : visibleSegments) {
            if (seg != selectedRegion) {
                if (seg instanceof CutSegment) {
                    if (seg.start >= selectedRegion.start && seg.start < selectedRegion.end) {
                        seg.trimStart = seg.getLength();
                    } else {
                        seg.trimStart = 0;
                    }
                } else {
                    // Example: a segment from 0 to 1000, with the region starting at 800, gets 200
                    // trimmed from its end; one ending before the region gets 0. A segment
                    // starting exactly at the region start is left as it is.
                    if (seg.start < anchorSample) {
                        int tr = seg.end - startSample;
                        if (tr < 0) tr = 0;
                        seg.setTrim(0, tr);
                    } else if (seg.start > anchorSample) {
                        int tr = endSample - seg.start;
                        if (tr < 0) tr = 0;
                        seg.setTrim(tr, 0);
                    }
                }
            }

        }
        // Only segments with a start or end inside the visible sample range are refreshed and
        // reapplied.
        int visibleStart = waveform.pixelsToSamples(scrollX + scrollOffset);
        int visibleEnd = waveform.pixelsToSamples(scrollX + scrollOffset + waveform.getMeasuredWidth());
        for (Segment seg : visibleSegments) {
            if (seg instanceof CutSegment) continue;
            if (seg.start >= visibleStart && seg.start < visibleEnd || seg.end >= visibleStart && seg.end < visibleEnd) {
                waveform.refreshRange(seg);
                waveform.applyEffect(seg);
            }
        }
        updateEnvelopePath();
    }

    /**
     * Selection length in seconds, from the two marker positions.
     */
    public float getSelectionLength() {
        return waveform.pixelsToTime(endSample) - waveform.pixelsToTime(startSample);
    }

    private int getLeftEdge() {
        return scrollX + scrollOffset;
    }

    public boolean userScrolled = false;


    /**
     * Track length in seconds; 441000 samples at 44100 Hz gives 10.
     */
    public float getDuration() {
        return source.totalSamples / (source.sampleRate * 1f);
    }

    /**
     * In seconds of the video: where the song ends when the video starts at scrollX.
     */
    public float getEndSeconds() {
        return getDuration() - waveform.pixelsToTime(scrollX);
    }

    /**
     * Plays from the given time, and a time at or past the track end restarts from 0. The stop
     * point depends on where the start falls: before the selection, it stops at the selection
     * start; after it, at the track end; inside it, at the selection end.
     */
    public void playFrom(float seconds) {
        startTime = seconds;
        int pos = waveform.timeToPixels(seconds);
        if (pos >= totalSamples) {
            startTime = pos = 0;
        }
        loopStart = waveform.pixelsToMillis(pos);
        if (pos < startSample) {
            loopEnd = waveform.pixelsToMillis(startSample);
        } else if (pos > endSample) {
            loopEnd = waveform.pixelsToMillis(totalSamples);
        } else {
            loopEnd = waveform.pixelsToMillis(endSample);
        }
        startPlayback();
    }

    /**
     * px is relative to the selection start; the playhead goes to startSample plus px, rounded up.
     */
    public void scrubTo(float px) {
        waveform.setPlayback((int) Math.ceil(startSample + px));
        updatePlayback();
    }

    /**
     * All three values are seconds; offset is the time at scrollX.
     */
    public AudioRange getSelection() {
        AudioRange range = new AudioRange();
        range.sources = filePath;
        range.offset = waveform.pixelsToTime(scrollX);
        range.start = waveform.pixelsToTime(startSample);
        range.end = waveform.pixelsToTime(endSample);
        return range;
    }

    /**
     * Detaches the decoder's callbacks and gain buffer, and stops and releases the player's track.
     * The track is null afterwards, so the player cannot play again.
     */
    public void release() {
        if (source != null) {
            source.progressListener = null;
            source.completionCallback = null;
            source.errorCallback = null;
            source.gainBuffer = null;
        }
        if (player != null) {
            player.stop();
            player.track.release();
            player.track = null;
            player.buffer = null;
        }
    }

    /**
     * Advances the scroller one step. In waveform mode its value is scrollX; in other modes it is
     * the left edge, so scrollX is subtracted to get scrollOffset. With fixedWindow, the window is
     * clamped and carries the selection and playhead. When the scroller finishes, flinging ends.
     */
    private void continueFling() {
        if (scroller.computeScrollOffset()) {
            int scrollPX = scroller.getCurrX();
            if (mode == MODE_WAVEFORM) {
                scrollX = scrollPX;
            } else {
                scrollOffset = scrollPX - scrollX;
            }
            if (fixedWindow) {
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (scrollX + windowLength > totalSamples) {
                    scrollX = totalSamples - windowLength;
                }
                startSample = scrollX;
                endSample = startSample + windowLength;
                waveform.setPlayback(scrollX + (int) activity.playheadPosition);
            }
            updateLimits();
            if (selectedRegion != null) updateRegionBounds();

            updatePlayback();
            updateEnvelopePath();


        } else {
            flinging = false;
            markUserScrolled();
        }

    }

    /**
     * Keeps only segments linked to neither a next nor a previous segment, sorted by the segments'
     * natural order.
     */
    public void refreshRegionList() {
        visibleSegments.clear();
        for (Segment seg : allSegments) {
            if (seg.next == null && seg.previous == null) {
                visibleSegments.add(seg);
            }
        }
        Collections.sort(visibleSegments);
    }

    public void removeRegionsFromView() {
        for (Segment seg : visibleSegments) {
            if (!(seg instanceof CutSegment)) {
                waveform.applyEffect(seg);
            }
        }
    }

    /**
     * Marker touch-down: saves both bounds and the x for onMove.
     */
    @Override
    public void onDown(float x) {
        touchDownEnd = endSample;
        touchDownStart = startSample;
        touchDownX = x;
    }

    /**
     * Moves the dragged marker by the finger's distance from touch-down, clamped to
     * 0..totalSamples. Crossing the other marker pushes it along, so start never exceeds end.
     * Example: start saved at 300 and the finger moved 50 left give 250.
     */
    @Override
    public void onMove(MarkerView view, float x) {
        int adjTapX = (int) (x - touchDownX);
        int id = view.getId();
        if (id == R.id.start_marker) {
            startSample = touchDownStart + adjTapX;
            if (startSample > totalSamples) startSample = totalSamples;
            else if (startSample < 0) startSample = 0;
            if (startSample > endSample) endSample = startSample;
        } else if (id == R.id.end_marker) {
            endSample = touchDownEnd + adjTapX;
            if (endSample > totalSamples) endSample = totalSamples;
            else if (endSample < 0) endSample = 0;
            if (endSample < startSample) startSample = endSample;
        }
        if (selectedRegion != null)
            updateRegionBounds();

        updatePlayback();
    }

    /**
     * Runs after each waveform draw. Because updatePlayback invalidates the waveform, playback
     * updates and fling steps continue once per frame for as long as either is active.
     */
    @Override
    public void onDrawFinished() {
        if (playing) {
            updatePlayback();
        }
        if (flinging) {
            continueFling();
        }
    }

    /**
     * Does its work once per layoutPending. Sets the initial scroll from initialSample, renders
     * each cut over its source range and applies the visible effects. In waveform mode, or with no
     * video source while not playing, it round-trips the playhead and selection through sample
     * units. It keeps the playhead at the same distance from the scroll position, clamped to
     * 0..sampleCount.
     */
    @Override
    public void onHillsReady() {
        if (!layoutPending) return;
        layoutPending = false;
        scrollOffset = waveform.samplesToPixels(initialSample);
        for (Segment seg : allSegments) {
            if (seg instanceof CutSegment) {
                // render the cut over its whole source range, then restore its bounds
                int start = seg.start;
                int end = seg.end;
                seg.start = seg.sourceOffset;
                seg.end = seg.sourceLength;
                waveform.applyEffect(seg);
                seg.start = start;
                seg.end = end;
            }
        }
        totalSamples = waveform.sampleCount;
        removeRegionsFromView();

        totalSamples = waveform.sampleCount;
        // Restore previous state
        if (mode == MODE_WAVEFORM || (activity.videoSource == null && !playing)) {
            // savedOffset is the playhead's distance from scrollX in waveform mode, or from
            // scrollOffset otherwise.
            savedSample = waveform.pixelsToSamples(waveform.getPlaybackPos());
            savedOffset = waveform.getPlaybackPos() - (mode == MODE_WAVEFORM ? scrollX : scrollOffset);
            savedStart = waveform.pixelsToSamples(startSample);
            savedEnd = waveform.pixelsToSamples(endSample);
            int savedPos = waveform.samplesToPixels(savedSample);
            waveform.setPlayback(savedPos);
            if (mode == MODE_WAVEFORM) {
                scrollX = savedPos - savedOffset;
                int maxScroll = waveform.sampleCount;

                if (scrollX > maxScroll) {
                    scrollX = maxScroll;
                }
                else if (scrollX < 0) {
                    scrollX = 0;
                }
            } else {
                scrollOffset = savedPos - savedOffset;
                int maxScroll = waveform.sampleCount;

                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
                else if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            if (selectedRegion != null) {
                startSample = waveform.samplesToPixels(savedStart);
                endSample = waveform.samplesToPixels(savedEnd);
            }
        }
        updateLimits();
        updateEnvelopePath();
        updatePlayback();
        if (editorListener != null) editorListener.onScrollEnd();
    }

    /**
     * Loads and measures waveform data off the UI thread, resets scroll and the play range to the
     * whole track, and caps the end marker. onPostExecute then hides the progress circle,
     * registers the controller as waveform listener and calls onLoaded.
     */
    static final class LoadWaveformTask extends AsyncTask {
        private WaveformController controller;

        LoadWaveformTask(WaveformController controller) {
            this.controller = controller;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            controller.waveform.setData(controller.source, controller.zoomLevel);
            controller.waveform.setDensity(controller.density);
            controller.waveform.computeHeights(controller.waveform.getMeasuredHeight());
            controller.totalSamples = controller.waveform.sampleCount;
            controller.loopStart = 0;
            // Whole-track end in milliseconds; 441000 samples at 44100 Hz gives 10000.
            controller.loopEnd = (int) (controller.source.totalSamples / (controller.source.sampleRate * 1f) * 1000);
            controller.scrollX = 0;
            controller.zoomLevel = controller.waveform.getZoomLevel();
            controller.startSample = controller.waveform.timeToPixels(0.0);
            controller.updateLimits();
            // The end marker may sit up to 2 pixels past the track length or the visible limit.
            int limit;
            if (controller.mode == MODE_WAVEFORM) {
                limit = controller.waveform.sampleCount + 2;
            } else {
                int visSamples = controller.activity.getInputWidth() - controller.activity.getWaveformCutWidth();
                int waveformLength = controller.waveform.sampleCount;
                limit = controller.scrollX + controller.scrollOffset + visSamples;
                if (limit > waveformLength)
                    limit = waveformLength;
                if (limit > waveformLength)
                    limit = waveformLength + 2;
                else
                    limit += 2;
            }
            if (controller.endSample > limit)
                controller.endSample = limit;
            return null;
        }
        @Override
        protected void onPostExecute(Object o) {
            controller.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controller.progress.setVisibility(View.GONE);
                }
            });
            // Registering here also covers the case where attachViews was told not to.
            controller.waveform.setListener(controller);
            controller.waveform.invalidate();
            controller.updatePlayback();
            if (controller.editorListener != null) {
                controller.editorListener.onLoaded();
            }
        }
    }

    /**
     * Turns a dragged handle's y into a gain. y is clamped to 0..half the envelope view height,
     * and gain is 1 minus y over that half, so y 0 is full gain; with half 100, y 25 gives 0.75.
     */
    private Envolvente.ControlPointListener controlPointListener = new Envolvente.ControlPointListener() {

        @Override
        public void onPointMoved(int which, final int y) {
            final float surroundingViewHeight = soundTrackLayout.surroundingView.getHeight() / 2f;
            final int val;
            if (y < 0) {
                val = 0;
            } else if (y > surroundingViewHeight) {
                val = (int) surroundingViewHeight;
            } else {
                val = y;
            }


            // which picks the handle, matching storeControlPoints. For a keyframe, 0 sets endGain,
            // the hold level, and any other value sets startGain, the edge level. For fades, 0 is
            // the start. Gain has a single handle.
            if (selectedRegion instanceof GainEffect) {
                ((GainEffect) selectedRegion).gain = 1f - val / surroundingViewHeight;

            } else if (selectedRegion instanceof Keyframe) {
                if (which == 0) {
                    ((Keyframe) selectedRegion).endGain = 1f - val / surroundingViewHeight;

                } else {
                    ((Keyframe) selectedRegion).startGain = 1f - val / surroundingViewHeight;
                }
                waveform.refreshRange(selectedRegion);
                waveform.applyEffect(selectedRegion);
                updateEnvelopePath();
                waveform.invalidate();
                return;
            } else if (selectedRegion instanceof FadeInEffect) {
                if (which == 0) {
                    ((FadeInEffect) selectedRegion).startGain = 1f - val / surroundingViewHeight;
                } else {
                    ((FadeInEffect) selectedRegion).endGain = 1f - val / surroundingViewHeight;
                }
                waveform.refreshRange(selectedRegion);
                waveform.applyEffect(selectedRegion);
                updateEnvelopePath();
                waveform.invalidate();
                return;
            } else if (selectedRegion instanceof FadeOutEffect) {
                if (which == 0) {
                    ((FadeOutEffect) selectedRegion).startGain = 1f - val / surroundingViewHeight;
                } else {
                    ((FadeOutEffect) selectedRegion).endGain = 1f - val / surroundingViewHeight;
                }
            } else {
                // Other types, including cuts and no selection, are ignored without a redraw.
                return;
            }
            waveform.refreshRange(selectedRegion);
            waveform.applyEffect(selectedRegion);
            updateEnvelopePath();
            waveform.invalidate();
        }
    };
    /**
     * Mode value for waveform scrolling; every other value is handled as scroll-offset mode.
     */
    private static final int MODE_WAVEFORM = 0;
}
