/*
 * Scales a span of samples by a gain that moves from startGain to endGain along a smoothstep
 * curve; the defaults fall from full level to silence.
 */
package com.pellania.audiofx;

public final class FadeOutEffect extends Segment {
    public float startGain = 1;
    public float endGain = 0;

    public FadeOutEffect(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public final void apply(int[] samples, int from, int to) {
        float ratio;
        float gain;
        int range = to - from;
        for (int i = from; i < to; i++) {
            // The first sample gets ratio 0 and the last gets ratio 1. For example, from 0 to 5,
            // i=1 has ratio 0.25, which eases to 0.15625, so the default gain there is 0.84375.
            ratio = (i - from) / ((float) (range - 1));
            if (ratio < 0) {
                ratio = 0;
            } else if (ratio > 1) {
                ratio = 1;
            }
            // Smoothstep easing between the two gains
            ratio = ratio * ratio * (3 - 2 * ratio);
            gain = startGain + ratio * (endGain - startGain);
            samples[i] = (int) (samples[i] * gain);
        }
    }
}
