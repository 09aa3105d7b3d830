/*
 * A synchronized stereo mixer that fills interleaved float buffers by summing a metronome click, a
 * one-shot scheduled sequence, touch-driven live notes, sustained looping root and chord voices,
 * and the output of an EventTimeline. All timing is kept in frames against the shared `frames`
 * counter, which only render advances, and public calls convert their second-based offsets
 * relative to it. Callers configure, schedule or trigger notes while a render thread pulls blocks,
 * and synchronized methods serialize the two. After each block, render prunes faded voices, ended
 * notes and finished sequences.
 */
package com.pribefen.practice.android;

import java.util.ArrayList;
import java.util.Arrays;

public final class DspMixer {

    /**
     * A sample that loops without end in a named group; its gain glides toward target in render,
     * and position is a fractional read index into the sample.
     */
    private static final class Voice {
        final Sample sample;
        final String group;
        float target, gain;
        double position;
        Voice(Sample sample, String group) {
            this.sample = sample;
            this.group = group;
        }
    }

    /**
     * A Tone converted to absolute frames, where start is the origin plus the offset.
     */
    private static final class Scheduled {
        final Tone tone;
        final long start, end;
        Scheduled(Tone tone, long start, int rate) {
            this.tone = tone;
            this.start = start + Math.round(tone.offset * rate);
            // For example, at 48000 Hz with origin 1000 and offset 0.5, start is 25000; a duration
            // that rounds to zero frames still gives end = start + 1, so end is always after
            // start.
            end = this.start + Math.max(1, Math.round(tone.duration * rate));
        }
    }

    private static final class LiveNote {
        final String id;
        final Sample sample;
        final long start;
        final float gain;
        /**
         * -1 means the note is still held; otherwise this is the frame of release.
         */
        long release = -1;
        LiveNote(String id, Sample sample, long start, float gain) {
            this.id = id;
            this.sample = sample;
            this.start = start;
            this.gain = gain;
        }
    }

    /**
     * Step is how far the read position moves per output frame. Render indexes right with
     * positions bounded by left.length, so right needs at least as many entries as left.
     */
    public static final class Sample {
        public final String key;
        public final float[] left, right;
        public final double step;
        public final boolean loop;
        public Sample(String key, float[] left, float[] right, double step) {
            this(key, left, right, step, true);
        }
        public Sample(String key, float[] left, float[] right, double step, boolean loop) {
            this.key = key;
            this.left = left;
            this.right = right;
            this.step = step;
            this.loop = loop;
        }
    }

    /**
     * Gain is clamped to [0, 1]; a null sample makes render synthesize a decaying sine at
     * frequency instead.
     */
    public static final class Tone {
        public final Sample sample;
        public final double offset, duration, frequency;
        public final float gain;
        public Tone(Sample sample, double offset, double duration, float gain, double frequency) {
            this.sample = sample;
            this.offset = offset;
            this.duration = duration;
            this.gain = Config.level(gain);
            this.frequency = frequency;
        }
    }

    public static final class Config {
        public final double bpm;
        public final int beats, subdivision;
        public final boolean metronome;
        public final float click, root, chord;
        public final int[] accents;
        public Config(double bpm, int beats, int subdivision, boolean metronome,
                      float click, float root, float chord, int[] accents) {
            // A non-finite bpm falls back to 80, and any other value is clamped to 30..300; beats
            // are clamped to 1..12 and subdivision to 1..4.
            this.bpm = Double.isFinite(bpm) ? Math.max(30, Math.min(300, bpm)) : 80;
            this.beats = Math.max(1, Math.min(12, beats));
            this.subdivision = Math.max(1, Math.min(4, subdivision));
            this.metronome = metronome;
            this.click = level(click);
            this.root = level(root);
            this.chord = level(chord);
            // Render reads accents as 2 strong, 1 normal and 0 silent downbeat; the clone keeps
            // later changes to the caller's array out of the config.
            this.accents = accents.clone();
        }
        static float level(float value) {
            // NaN and infinities become 0; other values are clamped to [0, 1].
            return Float.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0;
        }
    }

    private final int sampleRate;
    private final EventTimeline timeline;
    private final ArrayList<Voice> voices = new ArrayList<>();
    private final ArrayList<Scheduled> activeNotes = new ArrayList<>();
    private final ArrayList<LiveNote> liveNotes = new ArrayList<>();
    private long liveStarts;
    private float liveLevel = 1;
    private Scheduled[] sequence = new Scheduled[0];
    private int nextNote;
    private long sequenceStart;
    private long sequenceEnd;
    private Config config = new Config(80, 4, 2, false, .7f, 0, 0, new int[]{2, 1, 1, 1});
    private long frames;
    /**
     * Set far enough in the past that clickTime exceeds the 65 ms click window, so nothing sounds
     * before the first trigger.
     */
    private long clickAt = -100000;
    private double nextClick;
    /**
     * beat stays -1 until the first click is triggered.
     */
    private int pulse, beat = -1;
    private float clickGain;
    private double clickFrequency = 1000;

    public DspMixer(int sampleRate) {
        this.sampleRate = sampleRate;
        timeline = new EventTimeline(sampleRate);
    }

    public synchronized void appendEvents(String group, Tone[] notes, double offset) {
        timeline.append(group, notes, frames + Math.round(offset * sampleRate));
    }

    /**
     * Both the start offset and the period are given in seconds and converted to frames.
     */
    public synchronized void loopEvents(String group, Tone[] notes, double offset, double period) {
        timeline.loop(group, notes, frames + Math.round(offset * sampleRate),
            Math.round(period * sampleRate), frames);
    }

    public synchronized void stopEventsAt(String group, double offset) {
        timeline.stopAt(group, frames + Math.round(offset * sampleRate));
    }

    public synchronized void cancelEvents(String group) {
        timeline.cancel(group, frames);
    }

    public synchronized void rendererLevels(float master, float guide, float click) {
        timeline.levels(master, guide, click);
        // Live notes use master times guide. The click level reaches only the timeline.
        liveLevel = Config.level(master) * Config.level(guide);
    }

    /**
     * Replaces any running sequence and starts it 30 ms ahead (1440 frames at 48000 Hz). Each tone
     * needs a finite offset ≥ 0 and duration > 0 ending by 7200 s; one bad tone clears the
     * sequence and throws.
     */
    public synchronized void schedule(Tone[] notes) {
        cancelSequence();
        // sequenceEnd starts equal to sequenceStart, so an empty array gives a zero duration.
        sequenceEnd = sequenceStart = frames + Math.round(sampleRate * .03);
        sequence = new Scheduled[notes.length];
        for (int i = 0; i < notes.length; i++) {
            Tone note = notes[i];
            if (!Double.isFinite(note.offset) || !Double.isFinite(note.duration)
                || note.offset < 0 || note.duration <= 0
                || note.offset + note.duration > 7200) {
                // Do not leave a partially filled sequence behind for the renderer
                cancelSequence();
                throw new IllegalArgumentException("Invalid musical event");
            }
            sequence[i] = new Scheduled(note, sequenceStart, sampleRate);
            sequenceEnd = Math.max(sequenceEnd, sequence[i].end);
        }
        // Render pulls notes only from the front via nextNote, so the array must be in start
        // order.
        Arrays.sort(sequence, (left, right) -> Long.compare(left.start, right.start));
    }

    public synchronized void cancelSequence() {
        sequence = new Scheduled[0];
        activeNotes.clear();
        nextNote = 0;
        sequenceStart = sequenceEnd = frames;
    }

    public synchronized boolean sequenceRunning() {
        // True while some notes have not started or the last note end has not been reached.
        return nextNote < sequence.length || frames < sequenceEnd;
    }

    public synchronized double sequenceElapsed() {
        // Clamped to [0, duration], so the result is 0 before the lead-in ends and stays at the
        // duration afterwards.
        return Math.max(0, Math.min(sequenceEnd - sequenceStart, frames - sequenceStart))
            / (double) sampleRate;
    }

    public synchronized double sequenceDuration() {
        return Math.max(0, sequenceEnd - sequenceStart) / (double) sampleRate;
    }

    public synchronized boolean hasAudio() {
        return config.metronome || sequenceRunning() || !voices.isEmpty() || !liveNotes.isEmpty()
            || timeline.hasAudio();
    }

    /**
     * An id needs 1 to 64 characters. Retriggering an id releases its earlier note first; past 32
     * notes the oldest by insertion is dropped at once. liveStarts counts only accepted notes.
     */
    public synchronized void noteOn(String id, Sample sample, float gain) {
        if (id == null || id.isEmpty() || id.length() > 64 || sample == null) {
            throw new IllegalArgumentException("Invalid note touch");
        }
        noteOff(id);
        if (liveNotes.size() >= 32) liveNotes.remove(0);
        liveNotes.add(new LiveNote(id, sample, frames, Config.level(gain)));
        liveStarts++;
    }

    public synchronized void noteOff(String id) {
        for (LiveNote note : liveNotes) {
            // Only held notes get a release frame, so an earlier release is never pushed later.
            if (note.id.equals(id) && note.release < 0) note.release = frames;
        }
    }

    public synchronized void releaseLive() {
        for (LiveNote note : liveNotes) {
            if (note.release < 0) note.release = frames;
        }
    }

    public synchronized int liveHeld() {
        int count = 0;
        for (LiveNote note : liveNotes) if (note.release < 0) count++;
        return count;
    }

    public synchronized int liveVoices() {
        return liveNotes.size();
    }

    public synchronized long liveStarts() {
        return liveStarts;
    }

    /**
     * Turning the metronome on restarts at pulse 0 with the first click 25 ms ahead. A tempo or
     * meter change keeps the beat: pulse 5 with old subdivision 2 is beat 2; with new beats 3 and
     * subdivision 4 it becomes (2 % 3) * 4 = 8. The old config must still be in place here, so the
     * assignment comes after.
     */
    public synchronized void configure(Config next, Sample[] rootSamples, Sample[] chordSamples) {
        if (next.metronome && !config.metronome) {
            pulse = 0;
            nextClick = frames + sampleRate * .025;
        } else if (next.bpm != config.bpm || next.subdivision != config.subdivision
            || next.beats != config.beats) {
            nextClick = frames + sampleRate * 60 / next.bpm / next.subdivision;
            pulse = (pulse / config.subdivision % next.beats) * next.subdivision;
        }
        this.config = next;
        updateVoices("root", rootSamples, next.root * .34f);
        updateVoices("chord", chordSamples, next.chord * .3f);
    }

    /**
     * Zeroes every target in the group and then raises the ones whose key is listed, so unlisted
     * voices fade out and render removes them. Duplicate keys map to one voice.
     */
    private void updateVoices(String group, Sample[] samples, float gain) {
        for (Voice voice : voices) if (voice.group.equals(group)) voice.target = 0;
        for (Sample sample : samples) {
            Voice match = null;
            for (Voice voice : voices) {
                if (voice.group.equals(group) && voice.sample.key.equals(sample.key)) {
                    match = voice;
                    break;
                }
            }
            if (match == null) {
                match = new Voice(sample, group);
                voices.add(match);
            }
            // Spread the group gain over its voices to keep the sum level
            match.target = gain / (float) Math.sqrt(Math.max(1, samples.length));
        }
    }

    /**
     * Output must hold 2 * frameCount floats, stored left then right for each frame.
     */
    public synchronized void render(float[] output, int frameCount) {
        Arrays.fill(output, 0, frameCount * 2, 0);
        // A full 0-to-1 gain change takes 120 ms, which is 5760 frames at 48000 Hz.
        float rampPerFrame = 1f / (sampleRate * .12f);
        for (int i = 0; i < frameCount; i++) {
            double left = 0, right = 0;
            if (config.metronome && frames >= nextClick) {
                // The beat comes from the pulse index. A downbeat gets 0.4, 0.25 or 0 for accent
                // 2, 1 or 0; an off-beat gets 0.1 unless its beat's accent is 0; beats without an
                // accent entry count as 1.
                beat = (pulse / config.subdivision) % config.beats;
                boolean downbeat = pulse % config.subdivision == 0;
                int accent = beat < config.accents.length ? config.accents[beat] : 1;
                clickGain = config.click * (downbeat ? accent == 2 ? .4f : accent == 1 ? .25f : 0
                    : accent == 0 ? 0 : .1f);
                clickFrequency = downbeat ? accent == 2 ? 1450 : 950 : 650;
                clickAt = frames;
                pulse = (pulse + 1) % (config.beats * config.subdivision);
                // nextClick is a double, so fractional intervals accumulate without drift; at
                // 44100 Hz, 120 bpm and subdivision 2 it advances 11025 frames.
                nextClick += sampleRate * 60 / config.bpm / config.subdivision;
            }
            double clickTime = (frames - clickAt) / (double) sampleRate;
            if (clickTime >= 0 && clickTime < .065) {
                // Each click lasts 65 ms with a 2 ms attack, an exponential decay and a phase
                // quadratic in time that sweeps the pitch downward.
                double envelope = Math.min(1, clickTime / .002) * Math.exp(-clickTime * 85);
                double sweep = clickFrequency * clickTime - 3000 * clickTime * clickTime;
                double sample = clickGain * envelope * Math.sin(2 * Math.PI * sweep);
                left += sample;
                right += sample;
            }
            while (nextNote < sequence.length && sequence[nextNote].start <= frames) {
                activeNotes.add(sequence[nextNote++]);
            }
            for (Scheduled note : activeNotes) {
                if (frames >= note.end) continue;
                Tone tone = note.tone;
                double age = (frames - note.start) / (double) sampleRate;
                double remaining = (note.end - frames) / (double) sampleRate;
                // 8 ms attack and a 45 ms fade ahead of the end, scaled by the tone gain.
                double envelope = Math.min(1, age / .008) * Math.min(1, remaining / .045) * tone.gain;
                if (tone.sample == null) {
                    double sample = envelope * Math.exp(-age * 65) *
                        Math.sin(2 * Math.PI * tone.frequency * age);
                    left += sample;
                    right += sample;
                } else {
                    Sample sample = tone.sample;
                    double position = (frames - note.start) * sample.step;
                    // A non-looping sample stops before its last index, so the interpolation
                    // neighbour stays in range; a looping one wraps and interpolates from its last
                    // frame to its first.
                    if (!sample.loop && position >= sample.left.length - 1) continue;
                    position %= sample.left.length;
                    int start = (int) position;
                    int end = (start + 1) % sample.left.length;
                    double fraction = position - start;
                    left += envelope * (sample.left[start] * (1 - fraction) + sample.left[end] * fraction);
                    right += envelope * (sample.right[start] * (1 - fraction) + sample.right[end] * fraction);
                }
            }
            for (LiveNote note : liveNotes) {
                long age = frames - note.start;
                // A note still held after 30 s is released here.
                if (note.release < 0 && age >= sampleRate * 30L) note.release = frames;
                double position = age * note.sample.step;
                if (!note.sample.loop && position >= note.sample.left.length - 1) continue;
                position %= note.sample.left.length;
                int start = (int) position;
                int end = (start + 1) % note.sample.left.length;
                double fraction = position - start;
                long releaseAt = note.release < 0 ? Long.MAX_VALUE
                    : Math.max(note.release, note.start + Math.round(sampleRate * .035));
                // 4 ms attack, scaled by the note gain and the master times guide level.
                double envelope = Math.min(1, age / (sampleRate * .004)) * note.gain * liveLevel;
                if (frames >= releaseAt) {
                    envelope *= Math.max(0, 1 - (frames - releaseAt) / (sampleRate * .085));
                }
                left += envelope * (note.sample.left[start] * (1 - fraction)
                    + note.sample.left[end] * fraction);
                right += envelope * (note.sample.right[start] * (1 - fraction)
                    + note.sample.right[end] * fraction);
            }
            for (Voice voice : voices) {
                // Gain moves toward target by at most rampPerFrame each frame.
                voice.gain += Math.max(-rampPerFrame, Math.min(rampPerFrame, voice.target - voice.gain));
                int length = voice.sample.left.length;
                int start = (int) voice.position;
                int end = (start + 1) % length;
                double fraction = voice.position - start;
                left += voice.gain * (voice.sample.left[start] * (1 - fraction)
                    + voice.sample.left[end] * fraction);
                right += voice.gain * (voice.sample.right[start] * (1 - fraction)
                    + voice.sample.right[end] * fraction);
                voice.position = (voice.position + voice.sample.step) % length;
            }
            timeline.mix(frames);
            left += timeline.left;
            right += timeline.right;
            // Hard clip to ±0.95.
            output[i * 2] = (float) Math.max(-.95, Math.min(.95, left));
            output[i * 2 + 1] = (float) Math.max(-.95, Math.min(.95, right));
            frames++;
        }
        voices.removeIf(v -> v.target == 0 && v.gain < 1e-6);
        activeNotes.removeIf(n -> frames >= n.end);
        // The sequence array is dropped once finished, while sequenceStart and sequenceEnd keep
        // reporting the last run.
        if (sequence.length > 0 && nextNote == sequence.length && activeNotes.isEmpty()
            && frames >= sequenceEnd) {
            sequence = new Scheduled[0];
            nextNote = 0;
        }
        // These conditions match render's skip for an ended sample and the end of the 35 ms
        // minimum plus 85 ms release fade.
        liveNotes.removeIf(n -> (!n.sample.loop && (frames - n.start) * n.sample.step
            >= n.sample.left.length - 1) || (n.release >= 0 && frames >=
            Math.max(n.release, n.start + Math.round(sampleRate * .035))
            + Math.round(sampleRate * .085)));
    }

    public synchronized long frames() {
        return frames;
    }

    public synchronized int beat() {
        return beat;
    }

    /**
     * Fades everything out: live notes are released, timeline events fade, the metronome and its
     * levels go to zero, and voices ramp down until render removes them.
     */
    public synchronized void release() {
        cancelSequence();
        releaseLive();
        timeline.cancel(null, frames);
        config = new Config(config.bpm, config.beats, config.subdivision, false, 0, 0, 0, config.accents);
        for (Voice voice : voices) voice.target = 0;
    }
}
