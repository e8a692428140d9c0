/*
 * Checks, on plain sample arrays without Android, that fades, gain, cuts and trims touch only the
 * range they are given.
 */
package com.pellania.audiofx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioEffectsTest
{
    @Test
    public void fadesEaseBetweenTheirGains()
    {
        int[] samples = {1000, 1000, 1000, 1000, 1000};
        // Smoothstep is 3t² − 2t³. At t = 0.25 that gives 0.15625, so 1000 becomes 156, and 0.75
        // gives 843; the fractions are dropped.
        new FadeInEffect(0, 5).apply(samples, 0, 5);
        // smoothstep of 0, .25, .5, .75, 1
        assertArrayEquals(new int[]{0, 156, 500, 843, 1000}, samples);

        // The sixth sample lies outside the fade's range and keeps its 7.
        samples = new int[]{1000, 1000, 1000, 1000, 1000, 7};
        new FadeOutEffect(0, 5).apply(samples, 0, 5);
        assertArrayEquals(new int[]{1000, 843, 500, 156, 0, 7}, samples);
    }

    @Test
    public void gainScalesOnlyItsRange()
    {
        GainEffect gain = new GainEffect();
        gain.gain = 0.5f;
        int[] samples = {10, -10, 11, 100};
        // The range ends before index 3, so 100 is untouched. 11 × 0.5 = 5.5 becomes 5, and −10
        // becomes −5.
        gain.apply(samples, 0, 3);
        assertArrayEquals(new int[]{5, -5, 5, 100}, samples);
    }

    @Test
    public void cutRemovesItsRangeAndShiftsTheRestLeft()
    {
        int[] samples = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        float[] gains = {0f, .1f, .2f, .3f, .4f, .5f, .6f, .7f, .8f, .9f};
        // Removes indices 3 and 4 and shifts the rest left by two. The last two slots keep their
        // old 8 and 9.
        CutSegment.removeRange(samples, gains, 3, 5);
        assertArrayEquals(new int[]{0, 1, 2, 5, 6, 7, 8, 9, 8, 9}, samples);
        // Gains shift with the samples, so index 3 now holds the gain from index 5.
        assertEquals(.5f, gains[3], 0f);
        CutSegment cut = new CutSegment();
        cut.start = 3;
        cut.end = 5;
        // For this cut, getTrimmedLength is end − start, which is 2.
        assertEquals(2, cut.getTrimmedLength());
    }

    @Test
    public void trimIsCappedAtTheDuration()
    {
        Segment segment = new Segment();
        segment.start = 100;
        segment.end = 500;
        // The duration is 400. Trimming 50 and 30 gives a start of 100 + 50 and a length of 400 −
        // 80.
        segment.setTrim(50, 30);
        assertEquals(150, segment.getTrimmedStart());
        assertEquals(320, segment.getTrimmedLength());
        // A start trim of 900 is capped at the 400 duration. The end trim of 30 is kept as given.
        segment.setTrim(900, 30);
        assertEquals(400, segment.trimStart);
        assertEquals(30, segment.trimEnd);
    }
}
