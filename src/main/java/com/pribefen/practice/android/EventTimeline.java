/*
 * Schedules per-group notes for the mixer: one-shot events in a queue ordered by start, repeating
 * patterns that emit events each period, deferred patterns that install when their origin arrives,
 * and per-group stop frames. The mixer calls mix once per frame with increasing frames. Each call
 * arms at most one deferred pattern, applies due stops, emits due events into an active list
 * capped at 128, and sums that list into left and right for the caller to read. Samples keyed with
 * an "effect:" prefix are scaled by click, all others by guide, and all by master.
 */
package com.pribefen.practice.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

final class EventTimeline {
    private static final int MAX_PENDING = 4096;
    private static final int MAX_ACTIVE = 128;

    private static final class Event {
        final String group;
        final DspMixer.Tone tone;
        final long start, end;
        /**
         * Long.MAX_VALUE means the event has not been released.
         */
        long release = Long.MAX_VALUE;
        Event(String group, DspMixer.Tone tone, long origin, int rate) {
            this.group = group;
            this.tone = tone;
            start = origin + Math.round(tone.offset * rate);
            end = start + Math.max(1, Math.round(tone.duration * rate));
        }
    }

    /**
     * Tones are sorted by offset, next indexes the next tone to emit, and origin is the frame
     * where the current period began.
     */
    private static final class Loop {
        final String group;
        final DspMixer.Tone[] tones;
        final long period;
        long origin;
        int next;
        Loop(String group, DspMixer.Tone[] tones, long origin, long period) {
            this.group = group;
            this.tones = tones.clone();
            Arrays.sort(this.tones, Comparator.comparingDouble(tone -> tone.offset));
            this.origin = origin;
            this.period = period;
        }
    }

    private final int rate;
    private final PriorityQueue<Event> pending =
        new PriorityQueue<>(Comparator.comparingLong(event -> event.start));
    private final ArrayList<Event> active = new ArrayList<>();
    private final Map<String, Loop> loops = new HashMap<>();
    private final Map<String, Loop> pendingLoops = new HashMap<>();
    private final Map<String, Long> stops = new HashMap<>();
    private float master = 1;
    private float guide = 1;
    private float click = 1;
    /**
     * The stereo result of the latest mix call.
     */
    double left;
    double right;

    EventTimeline(int rate) {
        this.rate = rate;
    }

    void levels(float master, float guide, float click) {
        this.master = DspMixer.Config.level(master);
        this.guide = DspMixer.Config.level(guide);
        this.click = DspMixer.Config.level(click);
    }

    void append(String group, DspMixer.Tone[] notes, long now) {
        // A batch that would push the queue past 4096 is rejected whole, so nothing is added.
        if (pending.size() + notes.length > MAX_PENDING) {
            throw new IllegalStateException("Too many queued notes");
        }
        for (DspMixer.Tone tone : notes) pending.add(new Event(group, tone, now, rate));
    }

    void loop(String group, DspMixer.Tone[] notes, long origin, long period, long now) {
        // The period must be at least one frame and the pattern at most 256 tones. A future origin
        // defers the pattern and replaces any deferred one for the same group.
        if (period < 1 || notes.length > 256) throw new IllegalArgumentException("Invalid metronome pattern");
        stops.remove(group);
        Loop loop = new Loop(group, notes, origin, period);
        if (origin > now) pendingLoops.put(group, loop);
        else install(loop, now);
    }

    private void install(Loop loop, long now) {
        // Keep a stop that was requested for this frame or a later one
        Long stop = stops.get(loop.group);
        cancel(loop.group, now);
        if (stop != null && stop >= now) stops.put(loop.group, stop);
        // An empty pattern leaves the group cancelled with nothing installed.
        if (loop.tones.length == 0) return;
        long period = loop.period;
        // Skip whole periods and tones that already lie in the past
        if (loop.origin < now) loop.origin += Math.max(0, (now - loop.origin) / period) * period;
        while (loop.next < loop.tones.length
            && loop.origin + Math.round(loop.tones[loop.next].offset * rate) < now) {
            loop.next++;
        }
        if (loop.next == loop.tones.length) {
            loop.next = 0;
            loop.origin += period;
        }
        loops.put(loop.group, loop);
    }

    void stopAt(String group, long frame) {
        stops.put(group, frame);
    }

    /**
     * A null group matches all groups. Active events fade from now unless they were already
     * released earlier.
     */
    void cancel(String group, long now) {
        pending.removeIf(event -> group == null || event.group.equals(group));
        for (Event event : active) {
            if (group == null || event.group.equals(group)) {
                event.release = Math.min(event.release, now);
            }
        }
        if (group == null) {
            loops.clear();
            pendingLoops.clear();
            stops.clear();
        } else {
            loops.remove(group);
            pendingLoops.remove(group);
            stops.remove(group);
        }
    }

    boolean hasAudio() {
        return !pending.isEmpty() || !active.isEmpty() || !loops.isEmpty()
            || !pendingLoops.isEmpty();
    }

    void mix(long now) {
        Loop armable = null;
        // HashMap order is unspecified; other due patterns are installed on later frames.
        for (Loop loop : pendingLoops.values()) {
            if (loop.origin <= now) { armable = loop; break; }
        }
        if (armable != null) install(armable, now);
        Iterator<Map.Entry<String, Long>> stopping = stops.entrySet().iterator();
        while (stopping.hasNext()) {
            Map.Entry<String, Long> entry = stopping.next();
            if (now >= entry.getValue()) {
                String group = entry.getKey();
                loops.remove(group);
                pendingLoops.remove(group);
                pending.removeIf(event -> event.group.equals(group));
                for (Event event : active) {
                    if (event.group.equals(group)) event.release = Math.min(event.release, now);
                }
                stopping.remove();
            }
        }
        for (Loop loop : loops.values()) {
            // Emits every tone due by now. When 128 events are active, new ones are dropped, but
            // the pattern still advances.
            while (loop.origin + Math.round(loop.tones[loop.next].offset * rate) <= now) {
                if (active.size() < MAX_ACTIVE) active.add(new Event(loop.group,
                    loop.tones[loop.next], loop.origin, rate));
                if (++loop.next == loop.tones.length) {
                    loop.next = 0;
                    loop.origin += loop.period;
                }
            }
        }
        while (!pending.isEmpty() && pending.peek().start <= now) {
            Event event = pending.poll();
            // Events polled while the active list is full are discarded.
            if (active.size() < MAX_ACTIVE) active.add(event);
        }
        left = right = 0;
        for (Iterator<Event> iterator = active.iterator(); iterator.hasNext(); ) {
            Event event = iterator.next();
            long age = now - event.start;
            // An event is removed at its end or 25 ms after release.
            if (now >= event.end || now - event.release >= rate * .025) {
                iterator.remove();
                continue;
            }
            DspMixer.Tone tone = event.tone;
            double seconds = age / (double) rate;
            // 3 ms attack and a 30 ms fade ahead of the end.
            double gain = Math.min(1, seconds / .003)
                * Math.min(1, (event.end - now) / (rate * .03))
                * tone.gain * master
                * (tone.sample != null && tone.sample.key.startsWith("effect:") ? click : guide);
            if (now >= event.release) {
                gain *= Math.max(0, 1 - (now - event.release) / (rate * .025));
            }
            if (tone.sample == null) {
                double sample = gain * Math.exp(-seconds * 65)
                    * Math.sin(2 * Math.PI * tone.frequency * seconds);
                left += sample;
                right += sample;
                continue;
            }
            DspMixer.Sample sample = tone.sample;
            double position = age * sample.step;
            // A non-looping sample that has run out is removed instead of skipped.
            if (!sample.loop && position >= sample.left.length - 1) {
                iterator.remove();
                continue;
            }
            position %= sample.left.length;
            int start = (int) position;
            int end = (start + 1) % sample.left.length;
            double fraction = position - start;
            left += gain * (sample.left[start] * (1 - fraction) + sample.left[end] * fraction);
            right += gain * (sample.right[start] * (1 - fraction) + sample.right[end] * fraction);
        }
    }
}
