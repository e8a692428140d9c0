/*
 * Describes a span of samples by start and end indices, with trim amounts at both edges,
 * references to a previous, next and parent Segment, and flags. apply does nothing here, and
 * subclasses override it to process samples.
 */
package com.pellania.audiofx;

public class Segment implements Comparable {

    public int start;
    public int end;

    // Amounts trimmed from the start and the end of the segment
    public int trimStart;
    public int trimEnd;

    public int sourceOffset;
    public int sourceLength;

    public boolean muted = false;

    public boolean pinned = false;

    public Segment previous = null;
    public Segment next = null;

    public Segment parent = null;

    public int index = -1;

    /**
     * Orders segments by ascending start. The argument is cast, so comparing with a non-Segment
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return start - ((Segment) o).start;
    }

    public final void setTrim(int trimStart, int trimEnd) {
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;

        // Only upper bounds are enforced. For example, start 100, end 150 and setTrim(80, 0) store
        // trimStart 50 and trimEnd 0, leaving a trimmed span of 150 to 150.
        int duration = end - start;
        // Caps trimStart and trimEnd at the duration.
        if (trimStart > duration) {
            this.trimStart = duration;
        }
        if (trimEnd > duration) {
            this.trimEnd = duration;
        }
    }

    public int getTrimmedStart() {
        return start + trimStart;
    }

    public int getTrimmedEnd() {
        return end - trimEnd;
    }

    public final int getLength() {
        return end - start;
    }

    public int getTrimmedLength() {
        return end - trimEnd - (start + trimStart);
    }

    public void apply(int[] samples, int from, int to) {
    }
}
