/*
 * Snapshots a segment's VideoSettings into plain fields that the preview reads while drawing.
 */
package com.pellania.imagestovideo;

/**
 * A segment's motion effect in the form the preview draws it, read from its VideoSettings: the
 * enter effect and its length, the middle effect (duringEffect: 5 zoom in, 6 zoom out)
 * up to zoom, the exit effect and its length, and the zoom's focus point in the
 * fitted image (focusX, focusY).
 */
public final class Transition {

    public Segment segment;
    public int enterEffect;
    public float enterDuration;
    public int effect;
    public float zoom;
    public int exitEffect;
    public float exitDuration;
    /**
     * The focus coordinates are in the fitted image's pixels, measured from its top-left corner.
     */
    public int focusX;
    public int focusY;

    /**
     * The segment's effect, or null when it has no settings.
     */
    public static Transition of(Segment segment) {
        VideoSettings settings = segment.settings;
        // Segments without settings have no effect to draw, and callers must handle the null.
        if (settings == null) return null;
        Transition t = new Transition();
        t.segment = segment;
        t.enterEffect = settings.enterEffect;
        t.enterDuration = settings.enterDuration;
        t.effect = settings.duringEffect;
        t.zoom = settings.zoom;
        t.exitEffect = settings.exitEffect;
        t.exitDuration = settings.exitDuration;
        t.focusX = settings.focusX;
        t.focusY = settings.focusY;
        return t;
    }
}
