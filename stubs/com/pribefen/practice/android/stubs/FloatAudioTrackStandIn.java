// Stand-in, not a defect: the output device belongs to the host. Robolectric's ShadowAudioTrack
// takes only byte and ByteBuffer writes; this shadow extends it and takes float writes as a device
// does: every sample accepted, a blocking write paced at the track's real-time rate, and the samples
// (little-endian floats) handed on to ShadowAudioTrack's audio-data listeners.
package com.pribefen.practice.android.stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class FloatAudioTrackStandIn extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long due;

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        final ByteBuffer bytes = ByteBuffer.allocate(size * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(data, offset, size);
        final int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, blocking);
        if (written < 0) return written;
        if (blocking) {
            final long now = System.nanoTime();
            due = Math.max(due, now) + TimeUnit.SECONDS.toNanos(size / track.getChannelCount()) / track.getSampleRate();
            try {
                TimeUnit.NANOSECONDS.sleep(due - now);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }
}
