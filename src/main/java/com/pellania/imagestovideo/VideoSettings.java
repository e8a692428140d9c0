package com.pellania.imagestovideo;

import android.graphics.Point;

/**
 * Per-item transform and size. host is neither copied nor compared.
 */
public final class VideoSettings {

    public int offsetX = 0;
    public int offsetY = 0;
    public int rotation = 0;
    public float scaleX = 0;
    public float scaleY = 0;
    public int width = 0;
    public int height = 0;
    /**
     * Zoom starts at 1.5 while both scales start at 0.
     */
    public float zoom = 1.5f;
    public boolean enabled = true;
    Segment host;

    public VideoSettings(Segment item){
        host = item;
    }

    /**
     * Copies every field except host.
     */
    public final void copyFrom(VideoSettings s) {
        offsetX = s.offsetX;
        offsetY = s.offsetY;
        rotation = s.rotation;
        scaleX = s.scaleX;
        scaleY = s.scaleY;
        width = s.width;
        height = s.height;
        zoom = s.zoom;
        enabled = s.enabled;
    }

    public final void setSize(Point p) {
        width = p.x;
        height = p.y;
    }

    /**
     * Two settings are equal when all fields match, with floats compared by ==. host is not
     * compared.
     */
    @Override
    public final boolean equals(Object other) {
        boolean success = false;
        if (other instanceof VideoSettings) {
            VideoSettings that = (VideoSettings) other;
            success = this.width == that.width
                    && this.height == that.height
                    && this.enabled == that.enabled
                    && this.offsetX == that.offsetX
                    && this.offsetY == that.offsetY
                    && this.rotation == that.rotation
                    && this.scaleX == that.scaleX
                    && this.scaleY == that.scaleY
                    && this.zoom == that.zoom;
        }
        return success;
    }

    @Override
    public final int hashCode() {
        return java.util.Objects.hash(width, height, enabled, offsetX, offsetY, rotation, scaleX, scaleY, zoom);
    }
}
