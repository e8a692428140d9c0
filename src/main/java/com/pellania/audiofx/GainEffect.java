/*
 * Multiplies each sample in the given index range by one fixed gain, truncating toward zero.
 */
package com.pellania.audiofx;

public final class GainEffect extends Segment {
    public float gain;

    @Override
    public final void apply(int[] samples, int from, int to) {
        for (int i = from; i < to; i++) {
            samples[i] = (int) (samples[i] * gain);
        }
    }
}
