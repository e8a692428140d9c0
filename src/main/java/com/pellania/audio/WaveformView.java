/*
 * Draws an audio waveform from the per-frame gains of an AudioDecoder, with a seconds ruler, m:ss
 * labels, a playback cursor and shading outside a selection and past a limit. setData normalizes
 * the gains into samples, computeZoomSamples resamples them into zoomSamples for the zoom level
 * and sets sampleCount and zoomFactor, and computeHeights turns zoomSamples into per-column pixel
 * heights that onDraw reads. Zoom and density changes null heights and zoomSamples so the next
 * draw rebuilds them. applyEffect and refreshRange edit heights over a segment's columns, and the
 * two hill methods scan zoomSamples for quiet stretches. Touches go through a GestureDetector to
 * the WaveformListener.
 */
package com.pellania.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pellania.audiofx.CutSegment;
import com.pellania.audiofx.Keyframe;
import com.pellania.audiofx.Segment;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.StyleAttrs;

import java.util.ArrayList;

public class WaveformView extends View {

    /**
     * Callbacks for drag, scroll, fling, tap and release gestures, plus notices after each draw
     * and after heights are rebuilt.
     */
    public interface WaveformListener
    {
        void startDrag(float x, float y);
        void scrollTo(float x);
        void fling(float x);
        void stopDrag();
		void onTap();
		void onDrawFinished();
		void onHillsReady();
    }

    // Colors
    private Paint linePaint;
    private Paint waveformPaint;
	private Paint textPaint;
	private Paint dimPaint;
    private int backgroundColor;
    private Paint cursorPaint;
    private Paint fillPaint;
	private Paint selectionBorderPaint;
	private Paint indicatorPaint;

	/**
	 * The 8 here is replaced in init by 8 dp converted to pixels. It is used as the diameter of
	 * the round playback dot.
	 */
	private int indicatorWidth = 8;

    // Audio data
    AudioDecoder decoder;
    /**
     * Number of entries in zoomSamples and heights, which is the waveform's width in columns at
     * the current zoom. A CutSegment in applyEffect shrinks it.
     */
    public int sampleCount;
    private int sampleRate;
    private int samplesPerFrame;
    /**
     * Index of the heights column drawn at the view's left edge. start, end, limit and playbackPos
     * share this column space, so onDraw subtracts offset from each of them.
     */
    int offset;
    private int zoomLevel;
    private float zoomFactor;
	private float density;

	/**
	 * One value per decoder frame, in the range 0 to 1 after the normalization and squaring done
	 * in setData.
	 */
	float[] samples;
	private int maxZoomLevel;
	/**
	 * Half-height in pixels for each column. It is null until computeHeights succeeds, and null
	 * again after any change that alters the scale.
	 */
	private int[] heights;
	/**
	 * samples resampled for the current zoomFactor. Slots that no frame maps to keep the value 0.
	 */
	float[] zoomSamples;

    // Drawing
    int start, end, limit;
    public boolean hasSelection = false;
    /**
     * Cursor column in waveform coordinates, or -1 when unset. At -1 it is drawn at -1 - offset,
     * which is left of the view.
     */
    private int playbackPos;
    private WaveformListener listener;
    private GestureDetector gestureDetector;
    /**
     * Holds the finger's x during a drag. onDown sets it, and each onScroll subtracts the
     * detector's distance.
     */
    private float scrollX;
    /**
     * Reused buffer of four floats (x0, y0, x1, y1) per view column, so that a single drawLines
     * call draws the whole waveform.
     */
    float[] linePoints;

    @TargetApi(21)
    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WaveformView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Shared by every constructor. It sets up the paints and gesture handling and resets the data
     * fields so that onDraw shows only the background until setData runs.
     */
    private void init(Context context, AttributeSet attrs) {
		indicatorWidth = (int)FileUtils.dpToPx(context, 8);
        zoomLevel = -1;
        scrollX = 0f;
        linePoints = null;

        setFocusable(false);

		int textColor = 0x66FFFFFF;
		int cursorColor = Color.YELLOW;
		int fillColor = Color.YELLOW;
		// Theme attributes are read by index. Index 1 is the text colour, 3 the fill colour and 4
		// the cursor colour, and index 2 is read but its value is discarded. Without attrs the
		// literal defaults above stay.
		if(attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs, StyleAttrs.Styleable.SoundTrackAttrs, 0, 0);
			try {
				textColor = a.getColor(1, 0x66FFFFFF);
				a.getColor(2, 0xFF33B5E5);
				cursorColor = a.getColor(4, Color.YELLOW);
				fillColor = a.getColor(3, Color.YELLOW);
			} finally {
				// recycle runs in finally, so the TypedArray is returned even if a getColor call
				// throws.
				a.recycle();
			}
		}

        linePaint = new Paint();
        linePaint.setAntiAlias(false);
        linePaint.setColor(textColor);

		dimPaint = new Paint();
		dimPaint.setAntiAlias(false);
		dimPaint.setColor(0x33000000);

        waveformPaint = new Paint();
        waveformPaint.setAntiAlias(false);
        waveformPaint.setColor(FileUtils.getColorCompat(context, R.color.waveform_selected));

        backgroundColor = FileUtils.getColorCompat(context, R.color.track_bg_color1);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(false);
        cursorPaint.setColor(cursorColor);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);
        fillPaint.setColor(fillColor);

		selectionBorderPaint = new Paint();
		selectionBorderPaint.setAntiAlias(true);
		selectionBorderPaint.setStrokeWidth(1.5f);
		selectionBorderPaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
		selectionBorderPaint.setColor(FileUtils.getColorCompat(context, R.color.selection_border));

		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(false);
		indicatorPaint.setColor(FileUtils.getColorCompat(context, R.color.playback_indicator));

		textPaint = new Paint();
		textPaint.setTextSize(12);
		textPaint.setAntiAlias(true);
		textPaint.setColor(FileUtils.getColorCompat(context, R.color.timecode));
		textPaint.setShadowLayer(2, 1, 1, FileUtils.getColorCompat(context, R.color.timecode_shadow));

        // The callbacks use listener without a null check. onTouchEvent only reaches the detector
        // once a listener is set.
        gestureDetector = new GestureDetector(
            context,
            new GestureDetector.SimpleOnGestureListener() {
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    listener.fling(vx);
                    return true;
                }
                public boolean onDown(MotionEvent e) {
                    scrollX = e.getX();
                    listener.startDrag(e.getX(), e.getY());
                    return true;
                }
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    // The detector's dx is the previous x minus the current x. Subtracting it
                    // keeps scrollX on the finger, for example 200 - 15 = 185 after a 15 px move
                    // to the left.
                    scrollX -= dx;
                    listener.scrollTo(scrollX);
                    return true;
                }
                public boolean onSingleTapUp(MotionEvent e) {
					listener.onTap();
					return true;
                }
            }
        );

        decoder = null;
        sampleCount = 0;
		heights = null;
		zoomSamples = null;
        offset = 0;
        playbackPos = -1;
        start = 0;
        end = 0;
		density = 1.0f;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (this.listener == null) {
            return true;
        }

        // stopDrag is reported only when the detector returns false for the up event. A release
        // that the detector consumes ends in its own callback instead.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch(event.getAction()) {
        case MotionEvent.ACTION_UP:
            listener.stopDrag();
        }

        return true;
    }

    /**
     * Must run before drawing or zooming, because updateZoom, computeZoomSamples and the hill
     * methods read decoder and samples. A zoomLevel of -1 selects the default level 2.
     */
    public final void setData(AudioDecoder decoder, int zoomLevel)
    {
        this.decoder = decoder;
        this.sampleRate = this.decoder.sampleRate;
		// fixed number of samples per frame
		this.samplesPerFrame = 1024;

        this.zoomLevel = zoomLevel;
		int[] h = this.decoder.frameGains;
		int[] values = decoder.frameGains;
		// h and values are the same array. A null array gives zero frames, so samples ends up
		// empty.
		int waveformSize = (h == null ? 0 : decoder.frameGains.length);
		float max = 1;
		for (int i = 0; i < waveformSize; i++) {
			float v = values[i];
			if (v > max) {
				max = v;
			}
		}
		float scale = 1.0f;
		// Gains above 255 are scaled down so the largest one maps to 255. For example, a maximum
		// of 510 gives scale 0.5. max starts at 1, so an all-zero or empty input keeps scale at 1.
		if (max > 255.0) {
			scale = 255 / max;
		}
		// histogram
		int[] histogram = new int[256];
		int h_max = 0;
		int h_min = 255;
		for (int i = 0; i < waveformSize; i++) {
			int h_j = (int)(values[i] * scale);
			if(h_j < 0) {
				h_j = 0;
			} else if(h_j > 255) {
				h_j = 255;
			}
			if(h_j > h_max) {
				h_max = h_j;
			}
			histogram[h_j]++;
		}
		int i;
		// h_min moves up through the histogram until at least 5% of the frames (waveformSize / 20)
		// lie below it. It stops one bin past the bin that reached the count. With 200 frames and
		// 12 of them in bin 0, h_min ends at 1. With fewer than 20 frames the loop body never runs
		// and h_min stays 0.
		for (i = 0, h_min = 0; h_min < 255 && i < waveformSize / 20; h_min++) {
			i += histogram[h_min];
		}
		// h_max moves down until at least 1% of the frames (waveformSize / 100) lie above it, and
		// never goes below 2. Below 100 frames it stays at the top bin that was used.
		for (i = 0; h_max > 2 && i < waveformSize / 100; h_max--) {
			i += histogram[h_max];
		}
		// If the two cuts cross, the low cut is dropped so that v_range stays positive.
		if (h_min >= h_max) {
			h_min = 0;
		}
		// normalize
		samples = new float[waveformSize];
		float v_range = Math.max(1, h_max - h_min);
		for (i = 0; i < waveformSize; i++) {
			float v = (values[i] * scale - h_min) / v_range;
			if (v < 0) {
				v = 0;
			} else if (v > 1) {
				v = 1;
			}
			// Each value is mapped linearly between h_min and h_max, clamped to 0..1 and squared.
			// With h_min 10 and h_max 110, a gain of 60 gives 0.5, which is stored as 0.25.
			samples[i] = v * v;
		}

		if(this.zoomLevel == -1) {
			this.zoomLevel = 2;
		} else {
			this.zoomLevel = zoomLevel;
		}
		maxZoomLevel = 5;
		computeZoomSamples(this.zoomLevel);
		// computeZoomSamples has just set sampleCount and zoomFactor. Nulling both caches makes
		// computeHeights rebuild them on the next draw.
		heights = null;
		zoomSamples = null;
    }

	/*
	 * Returns the current zoom level, from 0 (zoom factor 2) to 4 (zoom factor 0.125).
	 */
	public int getZoomLevel() {
		return zoomLevel;
	}

	public float getZoomFactor() {
		return zoomFactor;
	}

    /**
     * Moves one level at a time in either direction and stops at level 0 or at maxZoomLevel - 1
     * (4). Each step only updates the scale factors, and the arrays are rebuilt on the next draw.
     */
    public void setZoomLevel(int zoomLevel) {
        while (this.zoomLevel > zoomLevel) {
            if(this.zoomLevel > 0) {
                this.zoomLevel--;
                updateZoom();
                // Going down a level doubles zoomFactor, so pixel positions double and the
                // selection stays on the same audio. For example, a start of 100 at level 2
                // becomes 200 at level 1.
                start *= 2;
                end *= 2;
				heights = null; // force to recompute pixel data
				zoomSamples = null; // force to recompute zoom algorithm also
                invalidate();
            } else {
                break;
            }
        }
        while (this.zoomLevel < zoomLevel) {
            if (this.zoomLevel < maxZoomLevel - 1) {
                this.zoomLevel++;
                updateZoom();
                start /= 2;
                end /= 2;
				heights = null; // force to recompute pixel data
				zoomSamples = null; // force to recompute zoom algorithm also
                invalidate();
            } else {
                break;
            }
        }
    }

	public final int timeToPixels(double seconds) {
		// Seconds are converted to frames (seconds * sampleRate / samplesPerFrame), then to
		// columns via zoomFactor, and rounded. At 44100 Hz and zoom 0.5, 1 s gives 21.53 + 0.5,
		// which truncates to 22.
		return (int)(zoomFactor * seconds * sampleRate / samplesPerFrame + 0.5);
	}

	public final float pixelsToTime(int nSamples) {
		// Inverse of timeToPixels. At 44100 Hz and zoom 0.5, one column is 1024 / 22050, about
		// 0.0464 s.
		return (nSamples * samplesPerFrame / (zoomFactor * sampleRate));
	}

	public final int pixelsToSamples(int nPixels) {
		// Converts columns to audio samples. At zoom 0.5, 22 columns are 22 * 1024 / 0.5 = 45056
		// samples.
		return (int)(nPixels * samplesPerFrame / zoomFactor);
	}

	public final int samplesToPixels(int nSamples) {
		return (int)(nSamples * zoomFactor / (1.0f * samplesPerFrame));
	}

	public final int millisToPixels(int millis) {
		// Same scaling as timeToPixels but in milliseconds and rounded. At 44100 Hz and zoom 0.5,
		// 1000 ms gives round(21.53) = 22.
		return Math.round(1.0f * millis * sampleRate * zoomFactor / (1000.0f * samplesPerFrame));
	}

	public final int pixelsToMillis(int nPixels) {
		// At 44100 Hz and zoom 0.5, 22 columns give 1021.68 + 0.5, which truncates to 1022 ms.
		// Round trips can therefore drift by a few milliseconds.
		return (int)(0.5 + (1.0 * nPixels * 1000.0 * samplesPerFrame / ((double) zoomFactor * sampleRate)));
	}

	//////////  Getting & Setting Information ///////////
	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getOffset() {
		return offset;
	}

	public void setPlayback(int pos) {
		playbackPos = pos;
	}

	public int getPlaybackPos() {
		return playbackPos;
	}

	public void setListener(WaveformListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops both caches so that heights are rebuilt at the next draw, and scales the label text
	 * from its 12 px base.
	 */
	public final void setDensity(float factor) {
		heights = null;
		zoomSamples = null;
		this.density = factor;
		textPaint.setTextSize((int)(12 * density));
	}

	/////////  Painting /////////

	@Override
	protected void onDraw(Canvas canvas) {
		// Heights are built lazily here. If there is still no data, only the background is
		// painted.
		if (heights == null) {
			computeHeights(getMeasuredHeight());
			if (heights == null) {
				canvas.drawColor(backgroundColor);
				return;
			}
		}

		if (linePoints == null || linePoints.length != 4 * getMeasuredWidth()) {
			linePoints = new float[4 * getMeasuredWidth()];
		}
		int linePointsSet = 0;
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int ctr = height / 2;
		int i = offset;
		// Number of columns actually drawn: the view width, or fewer near the end of the waveform.
		int nSamples = sampleCount - i;
		if (nSamples > width) {
			nSamples = width;
		}

		// time declarations
		float seconds = pixelsToTime(1);
		// seconds is the duration of one column. Above 20 ms per column, ruler lines are drawn
		// only on multiples of 5 s.
		boolean ruler_small = false;
		if(seconds > 0.02f) {
			ruler_small = true;
		}
		float x = 0;
		x = i * seconds;
		int current_sec = 0;
		current_sec = (int)x; // first ruler time
		float _i = seconds * offset;
		int second_period = 1;
		int max_separation = 50;
		int minute_separation = 50;
		int minute_separation_min = 60;
		// The label period is picked from the pixel spacing. At 0.0464 s per column a second spans
		// 21.5 px, which is under 50, so the period becomes 5. Five seconds then span 107.7 px,
		// which passes both later checks, so the period stays 5.
		if((1/seconds) < max_separation)
			second_period = 5;
		if((second_period / seconds) < minute_separation)
			second_period = 15;
		if((second_period / seconds) < minute_separation_min)
			second_period = 10;
		// Period index of the left edge. A label is drawn at each column where this index changes.
		int time_sep = (int)(_i / second_period);

		for (int j = 0; j < nSamples; j++) {
			x += seconds;
			int new_sec = (int)x;
			// A ruler line goes on the first column whose running time crosses into a new whole
			// second.
			if(new_sec != current_sec) {
				if(!ruler_small || new_sec % 5 == 0) {
					canvas.drawLine(j, 0, j, height, linePaint);
				}
				current_sec = new_sec;
			}

			int new_time_sep = (int)(x / second_period);
			// The label shows current_sec as minutes and zero-padded seconds, so 75 s reads
			// "1:15". It is centred on the column, with its baseline at 12 px scaled by density.
			if(new_time_sep != time_sep) {
				String string_min = "" + current_sec / 60;
				int _sec = current_sec % 60;
				String string_sec = "" + _sec;
				if(_sec < 10) {
					string_sec = "0" + string_sec;
				}
				String time_text = string_min + ":" + string_sec;
				float text_w = textPaint.measureText(time_text);
				canvas.drawText(time_text, j - (float)(0.5 * text_w), (int)(12 * density), textPaint);
				time_sep = new_time_sep;
			}

			// instead of line_to we use the precalculated line points
			linePoints[linePointsSet++] = j;
			// Each column draws a vertical line from ctr - h to ctr + 1 + h. A height of 0 still
			// draws a 1 px centre line.
			linePoints[linePointsSet++] = ctr - heights[i + j];
			linePoints[linePointsSet++] = j;
			linePoints[linePointsSet++] = ctr + 1 + heights[i + j];
		}
		canvas.drawLines(linePoints, waveformPaint);
		// The same paint draws a 1 px line and then a round dot, so its stroke width and cap are
		// set again on every draw.
		int cursorX = playbackPos - offset;

		indicatorPaint.setStrokeWidth(1);
		indicatorPaint.setStrokeCap(Paint.Cap.SQUARE);
		canvas.drawLine(cursorX, 0, cursorX, height, indicatorPaint);
		indicatorPaint.setStrokeWidth(indicatorWidth);
		indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawPoint(cursorX, ctr, indicatorPaint);

		// Columns past the end of the data get an opaque fill.
		if (nSamples < width) {
			fillPaint.setColor(0xFF0A242D);
			canvas.drawRect(nSamples, 0, width, height, fillPaint);
		}
		// shade the area past the limit and, with a selection, the area outside it
		fillPaint.setColor(0xEE0A242D);
		// limit, start and end are in waveform columns. With a selection, only the part from start
		// to end stays unshaded.
		canvas.drawRect((limit - offset), 0, width, height, fillPaint);
		if(hasSelection) {
			fillPaint.setColor(0xBB0A242D);
			canvas.drawRect(0, 0, start - offset, height, fillPaint);
			canvas.drawRect(end - offset, 0, limit - offset, height, fillPaint);
		}

		if (listener != null) {
			listener.onDrawFinished();
		}
	}

	/*
	 * Computes the pixel heights of the waveform for the given view height
	 */
	public final void computeHeights(int measuredHeight) {
		if ((decoder == null) || (samples == null)) {
			return;
		}
		if(zoomSamples == null) {
			computeZoomSamples(zoomLevel);
		}
		if(zoomSamples == null) {
			return;
		}
		int half_height = (measuredHeight / 2) - 1;
		heights = new int[sampleCount];
		for (int i = 0; i < sampleCount; i++) {
			heights[i] = (int)(zoomSamples[i] * half_height);
		}
		if (listener != null) {
			listener.onHillsReady();
		}

	}

	/**
	 * Sets sampleCount and zoomFactor with the same formulas as computeZoomSamples but allocates
	 * nothing. This keeps setZoomLevel cheap. Levels outside 0–4 leave both fields unchanged.
	 */
	private void updateZoom() {
		int _samples = samples.length;
		int samplesPerPixel = decoder.samplesPerPixel;
		if(zoomLevel == 0) {
			sampleCount = _samples * samplesPerPixel * 2;
			zoomFactor = 2f;
		} else if(zoomLevel == 1) {
			sampleCount = _samples * samplesPerPixel;
			zoomFactor = 1f;
		} else if(zoomLevel == 2) {
			sampleCount = (_samples * samplesPerPixel) / 2;
			zoomFactor = 0.5f;
		} else if(zoomLevel == 3) {
			sampleCount = (_samples * samplesPerPixel) / 4;
			zoomFactor = 0.25f;
		} else if(zoomLevel == 4) {
			sampleCount = (_samples * samplesPerPixel) / 8;
			zoomFactor = 0.125f;
		}
	}

	/**
	 * Recomputes the heights within the range of the given segment
	 */
	public final void refreshRange(Segment segment) {
		if (heights == null) {
			computeHeights(getMeasuredHeight());
			if (heights == null || zoomSamples == null) {
				return;
			}
		}
		float zoomFactor = this.zoomFactor;
		float trimmedStart = segment.getTrimmedStart() / (samplesPerFrame * 1.0f);
		float trimmedEnd = segment.getTrimmedEnd() / (samplesPerFrame * 1.0f);
		int l_index = (int) (trimmedStart * zoomFactor);
		int r_index = (int) (trimmedEnd * zoomFactor);
		if (r_index > sampleCount) {
			r_index = sampleCount;
		} else if (r_index < 0) {
			r_index = 0;
		}
		if (l_index > sampleCount) {
			l_index = sampleCount;
		} else if (l_index < 0) {
			l_index = 0;
		}
		int half_height = (getMeasuredHeight() / 2) - 1;
		// Heights in the range are rebuilt from zoomSamples, which replaces any scaling
		// applyEffect did there.
		for (int i = l_index; i < r_index; i++) {
			heights[i] = (int) (zoomSamples[i] * half_height);
		}
	}

	/**
	 * Apply an effect to a segment in the editor
	 */
	public final void applyEffect(Segment segment) {
		if (this.heights == null) {
			computeHeights(getMeasuredHeight());
		}
		float zoomFactor = this.zoomFactor;

		float trimmedStart = segment.getTrimmedStart() / (samplesPerFrame * 1.0f);
		float trimmedEnd = segment.getTrimmedEnd() / (samplesPerFrame * 1.0f);

		int l_index = (int)(trimmedStart * zoomFactor);
		int r_index = (int)(trimmedEnd * zoomFactor);

		if (r_index > sampleCount) {
			r_index = sampleCount;
		} else if (r_index < 0) {
			r_index = 0;
		}
		if (l_index > sampleCount) {
			l_index = sampleCount;
		} else if (l_index < 0) {
			l_index = 0;
		}
		if (segment instanceof CutSegment) {
			CutSegment.removeRange(this.heights, this.zoomSamples, l_index, r_index);
			this.sampleCount -= (r_index - l_index);
		} else if (segment instanceof Keyframe) {
			// One column's length in audio samples, for example 1024 / 0.5 = 2048 at level 2. It
			// converts the keyframe's fade lengths into columns.
			int samplesPerPixel = (int)(1.0f * samplesPerFrame / this.zoomFactor);

			Keyframe keyframe = (Keyframe)segment;
			int[] heights = this.heights;
			int length = r_index - l_index;

			default_algorithm:
			{
				int fadeIn = (int) (keyframe.startIndex / (1.0f * samplesPerPixel));
				int fadeOut = (int) (keyframe.endIndex / (1.0f * samplesPerPixel));

				// If the two fades together exceed the range, each one takes half of it. With a
				// range of 10 columns and fades of 8 and 6, both become 5.
				if(fadeIn + fadeOut > length) {
					fadeIn = length / 2;
					fadeOut = fadeIn;
				}

				float start = keyframe.startGain;
				float end = keyframe.endGain;

				int fadeInEnd = l_index + fadeIn;
				float f;
				for(int i = l_index; i < fadeInEnd; i++) {
					f = (i - l_index) / (1.0f * fadeIn);
					if (f < 0) {
						f = 0.0f;
					} else if(f > 1) {
						f = 1.0f;
					}
					// A smoothstep curve, f² (3 − 2f), blends from startGain to endGain. With
					// gains 0 and 1 and f = 0.5 the gain is 0.5, so a height of 40 becomes 20. The
					// compound *= truncates back to int.
					f = f * f * (3 - 2 * f) * (end - start) + start;
					heights[i] *= f;
				}
				int fadeOutStart = l_index + length - fadeOut;
				// Between the fades, heights are scaled by endGain. A fade length of 0 skips its
				// loop, so the division by fadeIn or fadeOut never runs.
				for(int i = fadeInEnd; i < fadeOutStart; i++) {
					heights[i] *= keyframe.endGain;
				}
				for (int i = fadeOutStart; i < r_index; i++) {
					f = (i - fadeOutStart) / (1.0f * fadeOut);
					if (f < 0) {
						f = 0;
					} else if(f > 1) {
						f = 1.0f;
					}
					// The fade-out runs the same curve in reverse, from endGain back to startGain.
					f =  f * f * (3 - 2 * f) * (start - end) + end;
					heights[i] *= f;
				}
			}
		} else {
			segment.apply(this.heights, l_index, r_index);
		}
	}

	/**
	 * Compute an array with indices where to separate beats in the signal that is currently shown
	 * on screen.
	 * @return an int array of segment positions
	 */
	public int[] getHillsFromTrimmedSignal() {
		ArrayList<Integer> segments = new ArrayList<Integer>();
		int iBuffer = 0; // Iterador del buffer de audio
		int samplesInSignal = sampleCount; // Number of zoomed samples
		int trackResolution = (int)(1.0f * zoomFactor * decoder.samplesPerPixel); //Track resolution
		if (trackResolution <= 0) {
			trackResolution = 1;
		}

		// Columns in one second divided by 4. At 44100 Hz and zoom 0.5 that is 21 / 4 = 5.
		int samples25ms = samplesToPixels(sampleRate) / 4; // quarter of a second
		int numSamples = 0;
		int numHueco = 0;
		int startHueco = 0;
		float percentage;
		for(;iBuffer < samplesInSignal;) {
			//Buscando un hueco en el siguiente cuarto de segundo
			if(zoomSamples[iBuffer]<0.3) {
				numHueco += 1;
			}
			numSamples+=1;
			if (numSamples > samples25ms || iBuffer == samplesInSignal-trackResolution) {
				// Subtracts numSamples - numSamples / trackResolution from the quiet count, then
				// scales by trackResolution / numSamples. With trackResolution 1 this is simply
				// the quiet share. With trackResolution 2, 6 entries and 5 quiet, it gives (5 − 3)
				// × 2 / 6, which is 66.7%.
				percentage = (numHueco - (numSamples - numSamples / trackResolution)) * trackResolution / (numSamples*1.0f) * 100;
				if (percentage > 80.0) { // Hay un hueco en el siguiente cuarto de segundo
					// A quiet window that starts right after the last recorded end only moves that
					// end forward, so adjacent quiet windows merge into one pair.
					if (segments.size() > 0 && startHueco - segments.get(segments.size()-1) == 1) {
						segments.remove(segments.size()-1);
						segments.add(iBuffer);
					} else {
						segments.add(startHueco);
						segments.add(iBuffer);
					}
				}
				//Reset values
				numHueco = 0;
				startHueco = iBuffer+1;
				numSamples = 0;
			}
			iBuffer++;
		}
		// Returns 0, then each quiet start/end pair converted to audio samples by pixelsToSamples,
		// then the converted final index. One quiet pair gives four entries.
		int[] outputSegments = new int[segments.size()+2];
		outputSegments[0] = 0;
		for(int i=0;i<segments.size();i+=2){
			outputSegments[i+1] = pixelsToSamples(segments.get(i));
			outputSegments[i+2] = pixelsToSamples(segments.get(i+1));
		}
		outputSegments[segments.size()+1] = pixelsToSamples(samplesInSignal-trackResolution);
		return outputSegments;
	}

	/**
	 * Compute an array with indices where to separate beats in the current buffer.
	 * @return an int array of segment positions
	 */
	public int[] getHillsFromFullSignal() {
		ArrayList<Integer> segments = new ArrayList<Integer>();
		//Check if the decoder is initialized
		if(decoder == null) {
			return new int[0];
		}
		int iBuffer = 0; // Iterador del buffer de audio
		int samplesInSignal = sampleCount; // Number of zoomed samples
		int trackResolution = (int)(1.0f * zoomFactor * decoder.samplesPerPixel); //Track resolution
		if (trackResolution <= 0) {
			trackResolution = 1;
		}

		int samples25ms = samplesToPixels(sampleRate) / 4; // quarter of a second
		int numSamples = 0;
		int numHueco = 0;
		int startHueco = 0;
		float percentage;
		for(;iBuffer < samplesInSignal;iBuffer += trackResolution) {
			//Buscando un hueco en el siguiente cuarto de segundo
			//Bucle por cada trackResolution samples
			if(zoomSamples[iBuffer]<0.3) {
				numHueco += 1;
			}
			numSamples+=trackResolution;
			// The early close at sampleCount - trackResolution only triggers when the stride lands
			// exactly on that index.
			if (numSamples > samples25ms || iBuffer == samplesInSignal-trackResolution) {
				// Quiet reads times trackResolution, divided by numSamples. With trackResolution 2
				// and a window of 5, the window closes after 3 reads (6 > 5), and 3 quiet reads
				// give 100%.
				percentage = numHueco * trackResolution / (numSamples*1.0f) * 100;
				if (percentage > 80.0) { // Hay un hueco en el siguiente cuarto de segundo
					if (segments.size() > 0 && startHueco - segments.get(segments.size()-1) == 1) {
						segments.remove(segments.size()-1);
						segments.add(iBuffer);
					} else {
						segments.add(startHueco);
						segments.add(iBuffer);
					}
				}
				//Reset values
				numHueco = 0;
				startHueco = iBuffer+1;
				numSamples = 0;
			}
		}
		int[] outputSegments = new int[segments.size()+2];
		outputSegments[0] = 0;
		for(int i=0;i<segments.size();i+=2){
			outputSegments[i+1] = pixelsToSamples(segments.get(i));
			outputSegments[i+2] = pixelsToSamples(segments.get(i+1));
		}
		outputSegments[segments.size()+1] = pixelsToSamples(samplesInSignal-trackResolution);
		return outputSegments;
	}

	/**
	 * Creates the array of samples to be painted for the given zoom level
	 */
	private void computeZoomSamples(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		float[] s = samples;
		int waveformLength = s.length;
		int samplesPerPixel = decoder.samplesPerPixel;
		if (this.zoomLevel == 0) {
			sampleCount = waveformLength * samplesPerPixel * 2;
			zoomFactor = 2;
			zoomSamples = new float[sampleCount];
			if (waveformLength > 0) {
				// At zoom 2 each frame fills two marked slots: the average with the previous
				// frame, then the frame itself. The first frame is paired with 0. With
				// samplesPerPixel 1 and s = [a, b] the result is [a/2, a, (a+b)/2, b].
				zoomSamples[0] = s[0] * 0.5f;
				zoomSamples[samplesPerPixel] = s[0];
			}
			float sample_1;
			float sample_2;
			float sample_sum;
			for (int i = 1; i < waveformLength; i++) {
				sample_1 = s[i - 1];
				sample_2 = s[i];
				sample_sum = sample_1 + sample_2;
				zoomSamples[2 * samplesPerPixel * i] = sample_sum * 0.5f;
				zoomSamples[2 * samplesPerPixel * i + samplesPerPixel] = sample_2;
			}
		} else if (this.zoomLevel == 1) {
			sampleCount = waveformLength * samplesPerPixel;
			zoomSamples = new float[sampleCount];
			zoomFactor = 1;
			for (int i = 0; i < waveformLength; i++) {
				zoomSamples[(samplesPerPixel * i)] = s[i];
			}
		} else if (this.zoomLevel == 2) {
			sampleCount = (waveformLength * samplesPerPixel) / 2;
			zoomFactor = 0.5f;
			zoomSamples = new float[sampleCount];
			if(samplesPerPixel == 1) {
				for (int i = 0; i < sampleCount; i++) {
					zoomSamples[i] = 0.5f * (s[2 * i] + s[2 * i + 1]);
				}
			} else {
				// With samplesPerPixel 2 the stride becomes 1 and each frame maps to one column.
				// With 4 the stride is 2, so every second slot stays 0.
				samplesPerPixel /= 2;
				for (int i = 0; i < sampleCount; i+=samplesPerPixel) {
					zoomSamples[i] = s[i / samplesPerPixel];
				}
			}
		} else if (this.zoomLevel == 3) {
			sampleCount = (waveformLength * samplesPerPixel) / 4;
			zoomFactor = 0.25f;
			zoomSamples = new float[sampleCount];
			if(samplesPerPixel == 1) {
				// With one slot per frame, four neighbouring frames are averaged into each column.
				// The two- and eight-frame branches follow the same pattern.
				for (int i = 0; i < sampleCount; i++) {
					zoomSamples[i] = (s[4 * i] + s[4 * i + 1] + s[4 * i + 2] + s[4 * i + 3]) / 4;
				}
			} else if (samplesPerPixel == 2) {
				for(int i = 0; i < sampleCount; i++) {
					zoomSamples[i] = (s[2 * i] + s[2 * i + 1]) / 2;
				}
			} else {
				samplesPerPixel /= 4;
				for (int i = 0; i < sampleCount; i+=samplesPerPixel) {
					zoomSamples[i] = s[i / samplesPerPixel];
				}
			}
		} else if (this.zoomLevel == 4) {
			sampleCount = (waveformLength * samplesPerPixel) / 8;
			zoomFactor = 0.125f;
			zoomSamples = new float[sampleCount];
			if (samplesPerPixel == 1) {
				for (int i = 0; i < sampleCount; i++) {
					zoomSamples[i] = (s[8 * i] + s[8 * i + 1] + s[8 * i + 2] + s[8 * i + 3] + s[8 * i + 4] + s[8 * i + 5] + s[8 * i + 6] + s[8 * i + 7]) / 8;
				}
			} else if(samplesPerPixel == 2) {
				for(int i = 0; i < sampleCount; i++) {
					zoomSamples[i] = (s[4 * i] + s[4 * i + 1] + s[4 * i + 2] + s[4 * i + 3]) / 4;
				}
			} else if(samplesPerPixel == 4) {
				for(int i = 0; i < sampleCount; i++) {
					zoomSamples[i] = (s[2 * i] + s[2 * i + 1]) / 2;
				}
			} else {
				samplesPerPixel /= 8;
				for (int i = 0; i < sampleCount; i+=samplesPerPixel) {
					zoomSamples[i] = s[i / samplesPerPixel];
				}
			}
		}
	}
}
