/*
 * Removes a span of samples and gains from two parallel arrays in place. It also reports the
 * segment's own start and end as its trimmed bounds, ignoring the inherited trim amounts.
 */
package com.pellania.audiofx;

public final class CutSegment extends Segment {
    /**
     * Keeps indices below startIndexSize or at or above endIndexSize and packs them to the front
     * of both arrays. For example, length 10 with start 3 and end 5 copies 8 values into slots 0
     * to 7, while slots 8 and 9 keep their old contents.
     */
    public static void removeRange(int[] inputSamples, float[] inputGains,
                                   int startIndexSize, int endIndexSize) {
        int rangeSize = endIndexSize - startIndexSize;

        int[] auxAudioBuf = new int[inputSamples.length - rangeSize];
        float[] auxGainBuf = new float[inputSamples.length - rangeSize];

        int index = 0;
        for (int i = 0; i < inputSamples.length; i++) {
            if (i < startIndexSize || i >= endIndexSize) {
                auxAudioBuf[index] = inputSamples[i];
                auxGainBuf[index] = inputGains[i];
                index++;
            }
        }

        System.arraycopy(auxAudioBuf, 0, inputSamples, 0, auxAudioBuf.length);
        System.arraycopy(auxGainBuf, 0, inputGains, 0, auxGainBuf.length);
    }

    @Override
    public final int getTrimmedStart() {
        return start;
    }

    @Override
    public final int getTrimmedEnd() {
        return end;
    }

    @Override
    public final int getTrimmedLength() {
        return end - start;
    }
}
