/*
 * Checks that the gate admits renderer playback only for the generation it was armed with. An
 * interrupt disarms it until a newer generation arms it again.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RendererPlaybackGateTest {
    @Test
    public void onlyTheArmedCurrentGenerationIsAcceptedAndAnInterruptDisarms() {
        final RendererPlaybackGate gate = new RendererPlaybackGate();
        assertFalse("not armed yet", gate.accepts(0));
        assertTrue(gate.arm(0));
        assertTrue(gate.accepts(0));
        assertFalse(gate.accepts(1));
        gate.interrupt();
        assertFalse(gate.accepts(0));
        assertFalse("a stale request cannot re-arm", gate.arm(0));
        assertFalse(gate.accepts(1));
        assertTrue(gate.arm(1));
        assertTrue(gate.accepts(1));
    }
}
