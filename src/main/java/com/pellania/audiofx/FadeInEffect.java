/*
 * Scales a span of samples by a gain that moves from startGain to endGain along a smoothstep
 * curve; the defaults rise from silence to full level.
 */
package com.pellania.audiofx;

public final class FadeInEffect extends Segment {
    public float startGain = 0;
    public float endGain = 1;

    public FadeInEffect(int start, int end) {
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
            // i=2 has ratio 0.5, which eases to 0.5, and i=1 has ratio 0.25, which eases to
            // 0.15625.
            ratio = (i - from) / ((float) (range - 1));
            if (ratio < 0) {
                ratio = 0;
            } else if (ratio > 1) {
                ratio = 1;
            }
            // Smoothstep easing between the two gains
            ratio = ratio * ratio * (3 - 2 * ratio);
            gain = startGain + ratio * (endGain - startGain);
            // The cast to int truncates each scaled sample toward zero.
            samples[i] = (int) (samples[i] * gain);
        }
    }
}
