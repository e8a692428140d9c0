/*
 * Holds one item's animation values and links it to its Segment. copyFrom, equals and hashCode all
 * cover the same nine fields, so a copy equals its source and hashes the same.
 */
package com.pellania.imagestovideo;

import android.graphics.Point;

/**
 * Per-item animation: the enter, during and exit effects with their lengths, the zoom and its
 * focus point. host is neither copied nor compared.
 */
public final class VideoSettings {

    public int enterEffect = 0;
    public int duringEffect = 0;
    public int exitEffect = 0;
    public float enterDuration = 0;
    public float exitDuration = 0;
    public int focusX = 0;
    public int focusY = 0;
    /**
     * Zoom starts at 1.5 while both effect lengths start at 0.
     */
    public float zoom = 1.5f;
    public boolean enabled = true;
    Segment host;

    public VideoSettings(Segment item){
        host = item;
    }

    /**
     * Every field except host is copied, so afterwards equals returns true against the source.
     */
    public final void copyFrom(VideoSettings s) {
        enterEffect = s.enterEffect;
        duringEffect = s.duringEffect;
        exitEffect = s.exitEffect;
        enterDuration = s.enterDuration;
        exitDuration = s.exitDuration;
        focusX = s.focusX;
        focusY = s.focusY;
        zoom = s.zoom;
        enabled = s.enabled;
    }

    public final void setFocus(Point p) {
        // Only the point's coordinates are kept, not the Point itself.
        focusX = p.x;
        focusY = p.y;
    }

    @Override
    public final boolean equals(Object other) {
        boolean success = false;
        if (other instanceof VideoSettings) {
            VideoSettings that = (VideoSettings) other;
            success = this.focusX == that.focusX
                    && this.focusY == that.focusY
                    && this.enabled == that.enabled
                    && this.enterEffect == that.enterEffect
                    && this.duringEffect == that.duringEffect
                    && this.exitEffect == that.exitEffect
                    && this.enterDuration == that.enterDuration
                    && this.exitDuration == that.exitDuration
                    && this.zoom == that.zoom;
        }
        return success;
    }

    @Override
    public final int hashCode() {
        // Hashes the same fields that equals compares, leaving host out.
        return java.util.Objects.hash(focusX, focusY, enabled, enterEffect, duringEffect, exitEffect, enterDuration, exitDuration, zoom);
    }
}
