/*
 * Singleton audio engine: it turns JSON commands into sample loads and schedules on a shared
 * DspMixer, and plays the mixed output through a streaming AudioTrack. Configure, event and note
 * commands load samples from SampleBank or from uploaded effects, pass them to the mixer, and
 * start PlaybackService while the mixer has audio. start() takes audio focus and a renewed wake
 * lock, then spawns a render thread that writes mixer blocks until running is cleared, fades out
 * and releases everything. Mutable state is guarded by the instance monitor, and volatile fields
 * are read by the render thread and snapshot without it. pauseAll records a reason that blocks
 * start() until a later command clears it.
 */
package com.pribefen.practice.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AudioRuntime implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Ten-minute lease (600,000 ms), renewed every five minutes while the worker runs, so the lock
     * lapses by itself if renewal stops.
     */
    private static final long WAKE_LEASE_MS = 10 * 60 * 1000L;
    private static AudioRuntime instance;
    final Context context;
    final AudioManager manager;
    final int sampleRate;
    final DspMixer mixer;
    private final SampleBank bank;
    /**
     * Uploaded effects keyed by id, capped at 20 ids by setRendererEffect; an existing id is
     * overwritten and nothing here removes entries.
     */
    private final Map<String, DspMixer.Sample> rendererEffects = new HashMap<>();
    /**
     * Generation gate shared by configure, beginRendererPlayback and rendererEvents; pauseAll
     * interrupts it so payloads from a stale generation can be dropped.
     */
    private final RendererPlaybackGate rendererPlayback = new RendererPlaybackGate();
    /**
     * Last accepted configuration; snapshot reports it and stopEvents reads its metronome and
     * drone toggles.
     */
    private JSONObject settings = new JSONObject();
    private volatile AudioTrack track;
    private PowerManager.WakeLock wake;
    private AudioFocusRequest focusRequest;
    /**
     * Clearing this asks the render loop to finish; volatile because the render thread polls it
     * without the lock.
     */
    private volatile boolean running = false;
    /**
     * True from a successful start until the render thread's finally block ends; only touched
     * under the monitor.
     */
    private boolean workerActive = false;
    /**
     * A non-empty reason makes start() refuse; configure, playEvents, noteOn and the renderer
     * calls reset it.
     */
    private volatile String interruption = "";
    private volatile float outputPeak = 0;
    private volatile int lastUnderruns = 0;
    private final Handler wakeHandler = new Handler(Looper.getMainLooper());
    // Renews the wake lock at half its lease while the render worker is active.
    private final Runnable renewWake = new Runnable() {
        @Override public void run() {
            synchronized (AudioRuntime.this) {
                if (wake != null && running && workerActive) {
                    wake.acquire(WAKE_LEASE_MS);
                    wakeHandler.postDelayed(this, WAKE_LEASE_MS / 2);
                }
            }
        }
    };

    static synchronized AudioRuntime get(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity.
        if (instance == null) instance = new AudioRuntime(context.getApplicationContext());
        return instance;
    }

    private AudioRuntime(Context app) {
        context = app;
        manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int rate = 48000;
        // Falls back to 48000 when the property is missing or not a number.
        try { rate = Integer.parseInt(manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)); } catch (Exception ignored) {}
        sampleRate = rate;
        mixer = new DspMixer(sampleRate);
        // If the bank fails, the constructor throws, instance stays null, and the next get() tries
        // again.
        try { bank = new SampleBank(app); }
        catch (Exception err) { throw new IllegalStateException("The instrument library could not be loaded", err); }
    }

    synchronized void configure(JSONObject c) throws Exception {
        // Only payloads that carry a generation are checked; one the gate rejects leaves the
        // current setup untouched.
        if (c.has("rendererGeneration") && !rendererPlayback.accepts(c.optLong("rendererGeneration", -1))) return;
        boolean metronome = c.optBoolean("metronome");
        boolean root = c.optBoolean("rootOn");
        boolean chord = c.optBoolean("chordOn");
        int rootMidi = c.optInt("rootMidi", 38);
        JSONArray notes = c.optJSONArray("chordNotes");
        DspMixer.Sample[] rootSamples = root
            ? new DspMixer.Sample[] { bank.load(c.optString("rootVoice", "bass"), rootMidi, sampleRate) }
            : new DspMixer.Sample[0];
        // At most eight chord notes are loaded; extra entries are ignored.
        int chordCount = chord && notes != null ? Math.min(8, notes.length()) : 0;
        DspMixer.Sample[] chordSamples = new DspMixer.Sample[chordCount];
        for (int i = 0; i < chordCount; i++)
            chordSamples[i] = bank.load(c.optString("chordVoice", "piano"), notes.getInt(i), sampleRate);
        int requestedBeats = c.optInt("beats", 4);
        // Clamped to 1..12 only for sizing the accent array, so 0 gives one accent and 20 gives
        // twelve.
        int beats = Math.max(1, Math.min(12, requestedBeats));
        int[] accents = new int[beats];
        JSONArray ac = c.optJSONArray("accents");
        // The first beat defaults to a strong accent, the rest to normal.
        for (int i = 0; i < beats; i++)
            accents[i] = ac != null ? ac.optInt(i, i == 0 ? 2 : 1) : (i == 0 ? 2 : 1);
        mixer.configure(new DspMixer.Config(
           c.optDouble("bpm", 80), requestedBeats, c.optInt("subdivision", 2), metronome,
           (float) c.optDouble("clickVolume", .7), root ? (float) c.optDouble("droneVolume", .4) : 0,
           chord ? (float) c.optDouble("chordDroneVolume", .3) : 0, accents), rootSamples, chordSamples);
        // String round-trip stores a separate copy, so later edits to the caller's object are not
        // seen by snapshot.
        settings = new JSONObject(c.toString());
        interruption = "";
        // With nothing audible, clearing running lets an active render loop wind down.
        if (mixer.hasAudio()) ContextCompat.startForegroundService(context, new Intent(context, PlaybackService.class));
        else { running = false; context.stopService(new Intent(context, PlaybackService.class)); }
    }

    synchronized void playEvents(JSONObject payload) throws Exception {
        JSONArray events = payload.getJSONArray("events");
        // Caps one sequence at 32,768 events.
        if (events.length() > 32768) throw new IllegalArgumentException("This musical sequence is too long");
        String voice = payload.optString("voice", "piano");
        float master = (float) payload.optDouble("level", .45);
        DspMixer.Tone[] tones = new DspMixer.Tone[events.length()];
        for (int i = 0; i < tones.length; i++) {
            JSONObject ev = events.getJSONObject(i);
            // Click events pass a null sample and rely on the frequency field, default 1000.
            DspMixer.Sample s = ev.optString("kind").equals("click") ? null
                : bank.loadNote(voice, ev.getInt("midi"), sampleRate);
            // Per-event gain is scaled by the master level, so level .45 with gain .5 gives .225.
            tones[i] = new DspMixer.Tone(s, ev.getDouble("offset"), ev.optDouble("duration", .4),
                master * (float) ev.optDouble("gain", 1), ev.optDouble("frequency", 1000));
        }
        mixer.schedule(tones);
        interruption = "";
        if (tones.length > 0)
            ContextCompat.startForegroundService(context, new Intent(context, PlaybackService.class));
    }

    synchronized void noteOn(JSONObject payload) throws Exception {
        String id = payload.getString("id");
        int midi = payload.getInt("midi");
        DspMixer.Sample sample = bank.loadNote(payload.optString("voice", "bass"), midi, sampleRate);
        // Clamped to 0..0.5, so a requested 0.8 plays at 0.5.
        float level = (float) Math.min(.5, Math.max(0, payload.optDouble("level", .28)));
        mixer.noteOn(id, sample, level);
        interruption = "";
        ContextCompat.startForegroundService(context, new Intent(context, PlaybackService.class));
    }

    synchronized void noteOff(String id) { mixer.noteOff(id); }

    private static double monotonicSeconds() {
        // Boot-based monotonic clock that keeps counting through sleep; this is the time base for
        // the "at" fields and snapshot's clock.
        return SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0;
    }

    synchronized void setRendererEffect(JSONObject payload) throws Exception {
        String id = payload.getString("id");
        if (!id.matches("[A-Za-z0-9_-]{1,32}")) throw new IllegalArgumentException("Invalid sound identifier");
        byte[] bytes = Base64.decode(payload.getString("data"), Base64.DEFAULT);
        int rate = payload.getInt("sampleRate");
        // Each frame is four bytes (two 16-bit channels), so the size must be a multiple of 4;
        // 1,600,000 bytes is 400,000 frames, about 8.3 s at 48 kHz.
        if (rate < 8_000 || rate > 192_000 || bytes.length == 0 || bytes.length > 1_600_000 || bytes.length % 4 != 0)
            throw new IllegalArgumentException("Invalid sample data");
        // Replacing an existing id is allowed even when 20 effects are stored.
        if (rendererEffects.size() >= 20 && !rendererEffects.containsKey(id))
            throw new IllegalStateException("Too many sound effects");
        // Interleaved 16-bit little-endian stereo PCM.
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        float[] left = new float[bytes.length / 4];
        float[] right = new float[left.length];
        for (int frame = 0; frame < left.length; frame++) {
            // Dividing by 32768 maps -32768..32767 onto -1.0 to just under 1.0.
            left[frame] = in.getShort() / 32768f;
            right[frame] = in.getShort() / 32768f;
        }
        // The rate ratio tells the mixer the source rate relative to the output, so a 44,100 Hz
        // effect on a 48,000 Hz device gives 0.91875.
        rendererEffects.put(id, new DspMixer.Sample("effect:" + id, left, right,
            rate / (double) sampleRate, false));
    }

    synchronized long beginRendererPlayback(long generation) {
        // -1 means the gate refused this generation; on success the pending interruption is
        // cleared.
        if (!rendererPlayback.arm(generation)) return -1;
        interruption = "";
        return rendererPlayback.generation();
    }

    synchronized void rendererEvents(JSONObject payload) throws Exception {
        if (!rendererPlayback.accepts(payload.optLong("generation", -1))) return;
        String group = payload.optString("group", "audition");
        if (!group.matches("[A-Za-z0-9_-]{1,32}")) throw new IllegalArgumentException("Invalid audio group");
        JSONArray events = payload.optJSONArray("events");
        if (events == null || events.length() > 2048) throw new IllegalArgumentException("Invalid musical events");
        DspMixer.Tone[] tones = new DspMixer.Tone[events.length()];
        double period = payload.optDouble("period", 0);
        // "at" is an absolute monotonic time; it defaults to now, so startAt comes out near zero.
        double absolute = payload.optDouble("at", monotonicSeconds());
        // Converts to a delay from now, so at = clock + 0.25 gives startAt 0.25; negative values
        // lie in the past.
        double startAt = absolute - monotonicSeconds();
        // Start must lie within two hours of now and a loop period within 0..120 s.
        if (!Double.isFinite(absolute) || Math.abs(startAt) > 7_200 || !Double.isFinite(period)
            || period < 0 || period > 120)
            throw new IllegalArgumentException("Invalid event time");
        for (int index = 0; index < tones.length; index++) {
            JSONObject event = events.getJSONObject(index);
            double offset = event.optDouble("offset", 0);
            double duration = event.optDouble("duration", .4);
            // A looping event must begin inside one period, so with period 2 an offset of 2.0 is
            // rejected while 1.99 passes.
            if (!Double.isFinite(offset) || !Double.isFinite(duration) || offset < 0 || duration <= 0
                || offset + duration > 7_200 || (period > 0 && offset >= period))
                throw new IllegalArgumentException("Invalid musical event");
            DspMixer.Sample sample;
            if (event.has("effect")) {
                sample = rendererEffects.get(event.getString("effect"));
                // Effects have to be uploaded through setRendererEffect before events may name
                // them.
                if (sample == null) throw new IllegalStateException("The click sound is not ready");
            } else {
                sample = bank.loadNote(event.optString("voice", "piano"), event.getInt("midi"), sampleRate);
            }
            tones[index] = new DspMixer.Tone(sample, offset, duration,
                (float) event.optDouble("gain", .3), 1000);
        }
        // A positive period repeats the group every period seconds; zero schedules the events
        // once, added to what the group already holds.
        if (period > 0) mixer.loopEvents(group, tones, startAt, period);
        else mixer.appendEvents(group, tones, startAt);
        interruption = "";
        if (mixer.hasAudio())
            ContextCompat.startForegroundService(context, new Intent(context, PlaybackService.class));
    }

    synchronized void cancelRendererEvents(String group, Double absolute) {
        // Without a time the group is cancelled at once; otherwise the absolute monotonic time
        // becomes a delay from now.
        if (absolute == null) mixer.cancelEvents(group);
        else mixer.stopEventsAt(group, absolute - monotonicSeconds());
    }

    synchronized void rendererLevels(JSONObject payload) {
        mixer.rendererLevels((float) payload.optDouble("master", .65),
            (float) payload.optDouble("guide", .7), (float) payload.optDouble("click", .8));
    }

    synchronized void stopLive() { mixer.releaseLive(); }

    synchronized void stopEvents() {
        mixer.cancelSequence();
        // The service stops only when the last configuration has no metronome or drones and no
        // live voices remain.
        if (!settings.optBoolean("metronome") && !settings.optBoolean("rootOn") &&
            !settings.optBoolean("chordOn") && mixer.liveVoices() == 0) {
            running = false;
            context.stopService(new Intent(context, PlaybackService.class));
        }
    }

    synchronized boolean start() {
        // Refuses while the mixer is silent or an interruption reason is pending.
        if (!mixer.hasAudio() || !interruption.isEmpty()) return false;
        // A worker still alive, even one fading out, is reused; if its loop already ended, its
        // finally block sees running and calls start again.
        if (workerActive) { running = true; return true; }
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        int focus;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this, new Handler(Looper.getMainLooper())).build();
            focus = manager.requestAudioFocus(focusRequest);
        } else {
            focus = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        }
        if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // pauseAll records the reason, so later start calls fail until a command clears it.
            pauseAll("Audio is in use by another app. Try again when it finishes.");
            return false;
        }
        running = true;
        workerActive = true;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cadence:Playback");
        // Not reference counted, so each acquire just extends the timeout and a single release
        // frees it.
        wake.setReferenceCounted(false);
        wake.acquire(WAKE_LEASE_MS);
        wakeHandler.postDelayed(renewWake, WAKE_LEASE_MS / 2);
        // Each start spawns a fresh render thread; workerActive keeps a second one from starting.
        new Thread(() -> renderAudio(attrs), "Cadence native audio").start();
        return true;
    }

    private void renderAudio(AudioAttributes attrs) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // 256 stereo frames per block, interleaved into 512 floats.
        int frames = 256;
        float[] block = new float[frames * 2];
        AudioTrack localTrack = null;
        try {
            int min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_FLOAT);
            AudioTrack.Builder builder = new AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(min, frames * 8));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
            }
            localTrack = builder.build();
            // Published so snapshot can read live underrun counts.
            track = localTrack;
            localTrack.play();
            while (running) {
                mixer.render(block, frames);
                float peak = 0f;
                // Highest absolute sample in the block, reported as outputPeak.
                for (float sample : block) peak = Math.max(peak, Math.abs(sample));
                outputPeak = peak;
                int written = 0;
                // Blocking writes may return short counts; the loop resumes from the written
                // position and bails out if running clears.
                while (written < block.length && running) {
                    int count = localTrack.write(block, written, block.length - written,
                        AudioTrack.WRITE_BLOCKING);
                    // A negative count is an AudioTrack error code; the catch block turns it into
                    // pauseAll with this message.
                    if (count < 0) throw new IllegalStateException("Audio output disconnected (" + count + ")");
                    written += count;
                }
                // Once the mixer runs dry the loop ends itself and the foreground service is
                // stopped.
                if (!mixer.hasAudio()) {
                    running = false;
                    context.stopService(new Intent(context, PlaybackService.class));
                }
            }
            // Fade out over a few blocks so stopping does not click.
            for (int i = 0; i < 24; i++) {
                mixer.render(block, frames);
                // Gains run 1, 23/24, … 1/24 over 24 blocks, 6144 frames, about 128 ms at 48 kHz.
                float gain = 1f - i / 24f;
                for (int j = 0; j < block.length; j++) block[j] *= gain;
                int written = localTrack.write(block, 0, block.length,
                    AudioTrack.WRITE_BLOCKING);
                // A write error ends the fade early.
                if (written < 0) break;
            }
        } catch (Exception error) {
            pauseAll("Playback stopped: " + error.getMessage());
        } finally {
            if (localTrack != null) {
                // Keeps the final underrun count so snapshot can still report it after the track
                // is gone.
                try { lastUnderruns = localTrack.getUnderrunCount(); } catch (IllegalStateException ignored) {}
                try { localTrack.stop(); } catch (Exception ignored) {}
                localTrack.release();
            }
            track = null;
            outputPeak = 0;
            // Wake lock and focus are released before workerActive is cleared, so a restart below
            // acquires fresh ones.
            releaseResources();
            synchronized (this) {
                workerActive = false;
                // If start() set running again while this thread was ending, a new worker is
                // launched.
                if (running) start();
            }
        }
    }

    /**
     * Builds the status report under the lock; the render thread may null track at any moment,
     * hence the local copy below.
     */
    synchronized JSONObject snapshot() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("running", running);
        out.put("clock", monotonicSeconds());
        out.put("sequenceRunning", mixer.sequenceRunning());
        out.put("sequenceElapsed", mixer.sequenceElapsed());
        out.put("sequenceDuration", mixer.sequenceDuration());
        out.put("liveHeld", mixer.liveHeld());
        out.put("liveVoices", mixer.liveVoices());
        out.put("liveStarts", mixer.liveStarts());
        out.put("config", new JSONObject(settings.toString()));
        out.put("sampleRate", sampleRate);
        out.put("outputPeak", outputPeak);
        out.put("frames", mixer.frames());
        out.put("beat", mixer.beat());
        int underruns = lastUnderruns;
        AudioTrack currentTrack = track;
        if (currentTrack != null) {
            // A track already stopped or released throws here, and the saved lastUnderruns value
            // is reported.
            try { underruns = currentTrack.getUnderrunCount(); }
            catch (IllegalStateException ignored) {}
        }
        out.put("underruns", underruns);
        out.put("interruption", interruption);
        // The generation changes when pauseAll interrupts the gate.
        out.put("interruptionSerial", rendererPlayback.generation());
        return out;
    }

    /**
     * Called on focus loss, denied focus and render errors: silences the mixer, turns the toggles
     * off in settings so stopEvents and snapshot see nothing enabled, and ignores store failures.
     */
    synchronized void pauseAll(String reason) {
        running = false;
        mixer.release();
        interruption = reason;
        rendererPlayback.interrupt();
        try {
            settings.put("metronome", false).put("rootOn", false).put("chordOn", false);
            PracticeStore.get(context).clock("pause", new JSONObject());
        } catch (Exception ignored) {}
        context.stopService(new Intent(context, PlaybackService.class));
    }

    /**
     * Unlike pauseAll, records no interruption and leaves settings and the service alone; the
     * render loop sees running false and fades out.
     */
    synchronized void stopEngine() {
        running = false;
        mixer.release();
        PracticeStore.get(context).checkpoint();
    }

    private synchronized void releaseResources() {
        // Called from the render thread's finally block; cancelling renewal first keeps a pending
        // renew from re-acquiring a released lock.
        wakeHandler.removeCallbacks(renewWake);
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
            manager.abandonAudioFocusRequest(focusRequest);
        else
            manager.abandonAudioFocus(this);
    }

    @Override public void onAudioFocusChange(int focusChange) {
        // Negative codes are the focus losses, transient ones included; gains are ignored, so
        // playback never resumes by itself.
        if (focusChange < 0)
            pauseAll("Playback paused for another app or a call.");
    }
}
