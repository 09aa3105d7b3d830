/*
 * Loads pitched instrument samples from an asset bank described by a JSON manifest that is read
 * once at construction. For a voice and MIDI pitch, load and loadNote pick the nearest listed
 * sample, read its drone or note slice of 16-bit little-endian PCM from the voice's file, and turn
 * it into float frames through the shared cache. Both entry points are synchronized, so only one
 * caller at a time touches the cache. Each returned sample carries a step that repitches the slice
 * to the requested note at the output rate.
 */
package com.pribefen.practice.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.json.JSONArray;
import org.json.JSONObject;

final class SampleBank {
  private final Context context;
  private final JSONObject manifest;
  private final PcmCache cache = new PcmCache(16 * 1024 * 1024);

  SampleBank(Context context) throws Exception {
    this.context = context;
    try (InputStream input = context.getAssets().open("public/cadence/sounds/library/manifest.json");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      manifest = new JSONObject(output.toString("UTF-8"));
    }
  }

  synchronized DspMixer.Sample load(String voice, int midi, int rate) throws Exception {
    return load(voice, midi, rate, false);
  }

  synchronized DspMixer.Sample loadNote(String voice, int midi, int rate) throws Exception {
    return load(voice, midi, rate, true);
  }

  private DspMixer.Sample load(String voice, int midi, int rate, boolean note) throws Exception {
    if (!manifest.getJSONObject("voices").has(voice)) throw new IllegalArgumentException("Unknown instrument voice");
    if (midi < 0 || midi > 127) throw new IllegalArgumentException("Invalid MIDI pitch");
    String key = voice + ":" + midi + ":" + rate + ":" + note;
    JSONObject entry = manifest.getJSONObject("voices").getJSONObject(voice);
    JSONArray choices = entry.getJSONArray("samples");
    JSONObject selected = null;
    // Candidates are only replaced on a strictly smaller distance, so ties keep the earliest
    // manifest entry.
    int best = 999;
    for (int index = 0; index < choices.length(); index += 1) {
      JSONObject candidate = choices.getJSONObject(index);
      // Drone loads for piano skip samples below MIDI 36; if a piano voice lists only those,
      // nothing is selected and the IOException below fires.
      if (note || !voice.equals("piano") || candidate.getInt("midi") >= 36) {
      int distance = Math.abs(candidate.getInt("midi") - midi);
      if (distance < best) {
        selected = candidate;
        best = distance;
      }
      }
    }
    if (selected == null) throw new IOException("No instrument sample");
    JSONObject slice = selected.getJSONObject(note ? "note" : "drone");
    int frames = slice.getInt("frames");
    int channels = slice.getInt("channels");
    String file = entry.getString("file");
    long sourceOffset = slice.getLong("offset");
    PcmCache.Frames cached = cache.get(file + ":" + sourceOffset + ":" + frames + ":" + channels, () -> {
      // Two bytes per channel sample; multiplyExact throws instead of allocating a wrapped size.
      ByteBuffer raw = ByteBuffer.allocate(Math.multiplyExact(Math.multiplyExact(frames, channels), 2)).order(ByteOrder.LITTLE_ENDIAN);
      try (AssetFileDescriptor descriptor = context.getAssets().openFd("public/cadence/sounds/library/" + file);
          FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
        FileChannel channel = input.getChannel();
        // The asset may sit inside a larger packed file, so its start offset is added to the slice
        // offset.
        channel.position(descriptor.getStartOffset() + sourceOffset);
        while (raw.hasRemaining()) {
          if (channel.read(raw) < 0) throw new EOFException("Incomplete instrument bank");
        }
      }
      ((Buffer) raw).flip();
      float[] left = new float[frames];
      // Mono slices share one array for both sides.
      float[] right = channels == 1 ? left : new float[frames];
      for (int index = 0; index < frames; index += 1) {
        left[index] = raw.getShort() / 32768f;
        if (channels == 2) right[index] = raw.getShort() / 32768f;
      }
      return new PcmCache.Frames(left, right);
    });
    // Without an explicit frequency, MIDI 60 with no tuneCents gives 440·2^(−9/12) ≈ 261.63 Hz.
    double root = slice.optDouble("frequency", 440 * Math.pow(2, (selected.getInt("midi") - 69) / 12.0 - selected.optDouble("tuneCents", 0) / 1200));
    // With manifest and output rates both 48000, requesting MIDI 72 from a 261.63 Hz root gives
    // 523.25 / 261.63 = 2.0.
    double step = manifest.getInt("sampleRate") / (double) rate * (440 * Math.pow(2, (midi - 69) / 12.0)) / root;
    return new DspMixer.Sample(key, cached.left, cached.right, step, !note);
  }
}
