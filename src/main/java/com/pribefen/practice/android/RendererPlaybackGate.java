package com.pribefen.practice.android;

/** Accepts playback only while armed for the current generation; interrupting
    advances the generation and disarms. */
final class RendererPlaybackGate {
    private long generation;
    private boolean armed;

    long generation() { return generation; }
    void interrupt() { generation++; armed = false; }
    /**
     * A request carrying an outdated generation cannot re-arm after an interrupt.
     */
    boolean arm(long rendererGeneration) { if (rendererGeneration != generation) return false; armed = true; return true; }
    boolean accepts(long rendererGeneration) { return armed && rendererGeneration == generation; }
}
