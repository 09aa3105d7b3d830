/*
 * Drives EventTimeline one frame at a time at 1,000 frames per second, so one frame is one
 * millisecond and an offset in seconds becomes frames when multiplied by 1,000. loudest calls mix
 * for each frame and reads the left field it leaves behind. Tests check silence or sound over
 * frame ranges after loop, stopAt and append calls.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class EventTimelineTest {
    private static final int RATE = 1_000;

    private static DspMixer.Tone tone(double offset) {
        // Each tone lasts 0.1 s, which is 100 frames at this rate.
        return new DspMixer.Tone(null, offset, 0.1, 1, 100);
    }

    /** Mixes frames from..to-1 and returns the loudest left value. */
    private static double loudest(EventTimeline timeline, long from, long to) {
        double peak = 0;
        for (long frame = from; frame < to; frame++) {
            timeline.mix(frame);
            peak = Math.max(peak, Math.abs(timeline.left));
        }
        return peak;
    }

    @Test
    public void aLateLoopSkipsWhatHasPassedAndStartsOnTheNextDueTone() {
        final EventTimeline timeline = new EventTimeline(RATE);
        // Tones at 0 and 0.5 s of a 1 s loop that began at frame 1000; at frame 5700 both have passed.
        timeline.loop("click", new DspMixer.Tone[] { tone(0.5), tone(0) }, 1_000, 1_000, 5_700);
        // The loop restarts at 6,000, so nothing sounds up to that frame.
        assertEquals(0, loudest(timeline, 5_700, 6_001), 0);
        assertTrue(loudest(timeline, 6_001, 6_010) > 0);
        // The tone that began at 6,000 has ended by 6,100. The half-period tone is due at 6,500.
        assertEquals(0, loudest(timeline, 6_100, 6_501), 0);
        assertTrue(loudest(timeline, 6_501, 6_510) > 0);
    }

    @Test
    public void aStopFrameEndsTheGroupWithAShortFade() {
        final EventTimeline timeline = new EventTimeline(RATE);
        // A 50-frame loop starting at frame 0, with a stop set for frame 320.
        timeline.loop("click", new DspMixer.Tone[] { tone(0) }, 0, 50, 0);
        timeline.stopAt("click", 320);
        assertTrue(loudest(timeline, 300, 320) > 0);
        assertTrue(timeline.hasAudio());
        // The 26 frames after the stop are enough for the fade to end and for hasAudio to turn
        // false.
        loudest(timeline, 320, 346);
        assertFalse(timeline.hasAudio());
        assertEquals(0, loudest(timeline, 346, 500), 0);
        // A stop on the very frame a waiting loop starts ends that loop too.
        timeline.loop("click", new DspMixer.Tone[] { tone(0) }, 600, 50, 500);
        timeline.stopAt("click", 600);
        assertEquals(0, loudest(timeline, 500, 800), 0);
        assertFalse(timeline.hasAudio());
    }

    @Test
    public void anOverflowingBatchIsRefusedWhole() {
        final EventTimeline timeline = new EventTimeline(RATE);
        // 4,000 tones are accepted into group a.
        timeline.append("a", tones(4_000), 0);
        // Ninety-seven more are refused. The 96 accepted next show that the refused batch added
        // nothing and that 4,096 tones fit in one group.
        assertThrows(IllegalStateException.class, () -> timeline.append("a", tones(97), 0));
        timeline.append("a", tones(96), 0);
    }

    private static DspMixer.Tone[] tones(int count) {
        final DspMixer.Tone[] tones = new DspMixer.Tone[count];
        // Every entry is the same Tone instance, due at 1 s.
        Arrays.fill(tones, tone(1));
        return tones;
    }
}
