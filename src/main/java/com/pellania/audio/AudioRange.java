/*
 * A plain holder whose public fields its users set and read directly.
 */
package com.pellania.audio;

/**
 * The part of the song that is used, in seconds: the song's files, where the video starts in the
 * song (offset), and the selection start and end.
 */
public class AudioRange {
    public String[] sources;
    public float offset, start, end;
}
