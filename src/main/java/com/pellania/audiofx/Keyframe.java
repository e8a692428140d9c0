/*
 * Holds a start and end index, with a gain for each.
 */
package com.pellania.audiofx;

public final class Keyframe extends Segment {
    public int startIndex;
    public int endIndex;
    public float startGain;
    public float endGain;
}
