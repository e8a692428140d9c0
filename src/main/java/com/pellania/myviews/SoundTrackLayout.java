/*
 * A FrameLayout that inflates the sound_track layout into itself and exposes its waveform, start
 * and end markers and Envolvente overlay as public fields. When the styled attributes are given,
 * the first one sets the waveform background colour. In the layout editor nothing is inflated and
 * the fields stay null.
 */
package com.pellania.myviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.pellania.audio.MarkerView;
import com.pellania.audio.WaveformView;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.StyleAttrs;

public class SoundTrackLayout extends FrameLayout {
    public WaveformView waveform;
    public MarkerView startMarker, endMarker;
    public Envolvente surroundingView;

    public SoundTrackLayout(Context context) {
        super(context);
        inflateLayout(context, null);
    }

    public SoundTrackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context, attrs);
    }

    public SoundTrackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context, attrs);
    }

    @TargetApi(21)
    public SoundTrackLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context, attrs);
    }

    private void inflateLayout(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this layout.
        layoutInflater.inflate(R.layout.sound_track, this);

        waveform = this.findViewById(R.id.waveform);
        startMarker = this.findViewById(R.id.start_marker);
        endMarker = this.findViewById(R.id.end_marker);
        surroundingView = this.findViewById(R.id.surrounding);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttrs.Styleable.SoundTrackAttrs, 0, 0);
            try {
                // Index 0 of the SoundTrackAttrs array; the fallback colour is used when the
                // attribute is absent.
                int color = a.getColor(0, 0xFF0A242D);
                waveform.setBackgroundColor(color);
            } finally {
                a.recycle();
            }
        }
    }
}
