/*
 * Drives DspMixer directly, without the bridge, at 48,000 frames per second. Each test configures
 * or schedules sound, renders blocks through loudest, and checks the peaks and the mixer's
 * counters. Because each render moves the mixer forward, consecutive loudest calls read
 * consecutive stretches of audio, so the order of the calls is the timeline.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DspMixerTest {
    private static final int RATE = 48_000;

    /** Renders the next frames and returns the loudest left sample. */
    private static float loudest(DspMixer mixer, int frames) {
        // The block is interleaved stereo, so it needs two floats per frame. Only the even (left)
        // indices are measured.
        final float[] block = new float[frames * 2];
        mixer.render(block, frames);
        float peak = 0;
        for (int i = 0; i < block.length; i += 2) peak = Math.max(peak, Math.abs(block[i]));
        return peak;
    }

    @Test
    public void clicksFollowTheAccentsOnTheirPulses() {
        final DspMixer mixer = new DspMixer(RATE);
        // 120 bpm in halves: a pulse every 12,000 frames, the first 25 ms (1,200 frames) after the start.
        mixer.configure(new DspMixer.Config(120, 2, 2, true, 1, 0, 0, new int[] { 2, 0 }),
                new DspMixer.Sample[0], new DspMixer.Sample[0]);
        // Pulses fall at frames 1,200, 13,200, 25,200, 37,200 and 49,200. The first 1,200 frames
        // come before any of them.
        assertEquals(0, loudest(mixer, 1_200), 0);
        final float strong = loudest(mixer, 12_000);
        // This range covers the pulse at 13,200, which comes out at a quarter of the first pulse's
        // level.
        final float offBeat = loudest(mixer, 12_000);
        // This range covers the pulses at 25,200 and 37,200, and both are silent.
        final float silentBeat = loudest(mixer, 24_000);
        assertTrue(strong > 0.3f);
        assertEquals(strong / 4, offBeat, 0.02f);
        assertEquals(0, silentBeat, 0);
        // After 49,200 frames, the mixer reports beat 1.
        assertEquals(1, mixer.beat());
        // The pulse at 49,200 is loud again, and the beat wraps to 0.
        assertTrue(loudest(mixer, 12_000) > 0.3f);
        assertEquals("the bar starts again", 0, mixer.beat());
    }

    @Test
    public void anInvalidScheduleLeavesNoSequence() {
        final DspMixer mixer = new DspMixer(RATE);
        final DspMixer.Tone good = new DspMixer.Tone(null, 0.5, 0.25, 1, 440);
        // A single tone with offset -1 makes the whole schedule throw. The valid tone before it is
        // dropped too, leaving no sequence and no audio.
        assertThrows(IllegalArgumentException.class, () -> mixer.schedule(new DspMixer.Tone[] {
                good, new DspMixer.Tone(null, -1, 0.25, 1, 440) }));
        assertFalse(mixer.sequenceRunning());
        assertFalse(mixer.hasAudio());
        mixer.schedule(new DspMixer.Tone[] { good });
        // The valid tone ends at 0.5 + 0.25 seconds, so the duration is 0.75.
        assertEquals(0.75, mixer.sequenceDuration(), 1e-9);
    }

    @Test
    public void liveNotesAreCappedAndReleasedAfterTheirFade() {
        final DspMixer mixer = new DspMixer(RATE);
        final DspMixer.Sample tone = new DspMixer.Sample("tone", new float[] { 0.5f, -0.5f }, new float[] { 0.5f, -0.5f }, 1);
        for (int i = 0; i < 33; i++) mixer.noteOn("n" + i, tone, 1);
        // Thirty-three notes are started, but voices stop at 32.
        assertEquals(32, mixer.liveVoices());
        mixer.noteOn("n32", tone, 1);
        assertEquals("a repeated id releases the earlier note", 31, mixer.liveHeld());
        // Every noteOn counts as a start, including the one beyond the cap and the repeated id: 33
        // + 1 = 34.
        assertEquals(34, mixer.liveStarts());
        mixer.releaseLive();
        // 119 ms is 5,712 frames. The released voices are still fading at that point.
        loudest(mixer, RATE * 119 / 1000);
        assertEquals("still fading", 32, mixer.liveVoices());
        // Two more milliseconds (96 frames) bring the total to 121 ms, and every voice is freed.
        // The release fade therefore ends between 119 and 121 ms.
        loudest(mixer, RATE * 2 / 1000);
        assertEquals(0, mixer.liveVoices());
        // An empty id is refused.
        assertThrows(IllegalArgumentException.class, () -> mixer.noteOn("", tone, 1));
    }
}
