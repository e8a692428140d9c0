package com.pellania.imagestovideo;

/**
 * A segment's motion effect in the form the preview draws it, read from its VideoSettings: the
 * enter effect and its length (offsetX, scaleX), the middle effect (offsetY: 5 zoom in, 6 zoom out)
 * up to zoom, the exit effect and its length (rotation, scaleY), and the zoom's focus point in the
 * fitted image (width, height).
 */
public final class Transition {

    public Segment segment;
    public int enterEffect;
    public float enterDuration;
    public int effect;
    public float zoom;
    public int exitEffect;
    public float exitDuration;
    public int focusX;
    public int focusY;

    /**
     * The segment's effect, or null when it has no settings.
     */
    public static Transition of(Segment segment) {
        VideoSettings settings = segment.settings;
        if (settings == null) return null;
        Transition t = new Transition();
        t.segment = segment;
        t.enterEffect = settings.offsetX;
        t.enterDuration = settings.scaleX;
        t.effect = settings.offsetY;
        t.zoom = settings.zoom;
        t.exitEffect = settings.rotation;
        t.exitDuration = settings.scaleY;
        t.focusX = settings.width;
        t.focusY = settings.height;
        return t;
    }
}
