/*
 * Drives the plugin's audio calls through a fresh Host for each test. Each test posts calls with
 * ok, refused or send, then uses await to pump the main looper until a condition holds, and reads
 * the engine state back through getStatus. The field heard keeps the loudest sample that has
 * reached the output since the test began, so a threshold on it shows that sound actually played.
 * A null host.service shows that PlaybackService has been destroyed.
 */
package com.pribefen.practice.android;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 15 to 19: metronome and drones, sequences, renderer sound, live notes and the service. */
public class AudioJobsTest extends HostedTest {
    /**
     * Only the metronome on, at 240 bpm. Tests reuse it whenever they need the engine sounding and
     * the service started.
     */
    private static final String METRONOME = "{\"config\":{\"metronome\":true,\"bpm\":240}}";

    /**
     * Text of the last interruption from getStatus: empty while nothing has paused playback, and a
     * message once the system or the headphones have paused it.
     */
    private String interruption() throws Exception {
        return audio().getString("interruption");
    }

    @Test
    public void configureAudioAsksForNotificationsThenSoundsDronesAndMetronome() throws Exception {
        // This uses send, not ok, because the reply cannot come until the notifications prompt is
        // answered. The id is kept so the reply can be collected with host.reply afterwards.
        final String id = host.send("configureAudio", "{\"config\":{\"rootOn\":true,\"rootMidi\":40,"
                + "\"chordOn\":true,\"chordVoice\":\"piano\",\"chordNotes\":[60,64,67]}}");
        await("the notifications prompt", () -> shadowOf(host.activity).getLastRequestedPermission() != null);
        final ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { POST_NOTIFICATIONS }, asked.requestedPermissions);
        // The service is still null here, which shows the configuration waits for the user's
        // answer.
        assertNull("nothing is applied before the answer", host.service);
        // The grant is recorded on the shadow application before the result callback runs, so any
        // permission check made while handling the answer finds it granted.
        shadowOf(host.activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The delayed reply carries the config that was applied, including rootOn.
        assertTrue(host.reply(id).getJSObject("data").getJSONObject("audio").getJSONObject("config").getBoolean("rootOn"));
        await("the drones sound", () -> heard > 0.05);

        ok("configureAudio", METRONOME);
        // The lambda wraps the checked exception from audio, because BooleanSupplier cannot throw
        // it. A beat of zero or more is taken as the metronome having clicked.
        await("the metronome clicks", () -> {
            try {
                return audio().getInt("beat") >= 0;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        // stopAudio both stops the engine and switches the metronome off in the stored config. The
        // service only goes away on a later pump, hence the await.
        final JSObject stopped = ok("stopAudio", "{}").getJSObject("audio");
        assertFalse(stopped.getBoolean("running"));
        assertFalse(stopped.getJSONObject("config").getBoolean("metronome"));
        await("the service stops", () -> host.service == null);
    }

    @Test
    public void playEventsPlaysASequenceThatEndsByItself() throws Exception {
        // A note at MIDI 60 from 0 to 0.3 s and a click from 0.1 to 0.2 s. The reported
        // sequenceDuration is the later end, 0.3 s.
        final JSObject playing = ok("playEvents", "{\"options\":{\"events\":[{\"midi\":60,\"offset\":0,\"duration\":0.3},"
                + "{\"kind\":\"click\",\"offset\":0.1,\"duration\":0.1}]}}").getJSObject("audio");
        assertTrue(playing.getBoolean("sequenceRunning"));
        assertEquals(0.3, playing.getDouble("sequenceDuration"), 1e-3);
        await("the sequence sounds", () -> heard > 0.05);
        // No stop call is made: the end of the sequence alone stops both the engine and the
        // service.
        await("the engine and the service stop by themselves", () -> host.service == null);
        assertFalse(audio().getBoolean("running"));
        assertFalse(audio().getBoolean("sequenceRunning"));

        // A 30-second note will not end during the test, so only stopEvents can end it.
        ok("playEvents", "{\"options\":{\"events\":[{\"midi\":48,\"offset\":0,\"duration\":30}]}}");
        assertFalse(ok("stopEvents", "{}").getJSObject("audio").getBoolean("sequenceRunning"));
        await("stopEvents stops the service", () -> host.service == null);

        // The builder starts with one click and the loop appends 32,768 more, so 32,769 events are
        // posted, and that count is refused as too long.
        final StringBuilder events = new StringBuilder("{\"kind\":\"click\",\"offset\":0}");
        for (int i = 0; i < 32768; i++) events.append(",{\"kind\":\"click\",\"offset\":0}");
        assertEquals("This musical sequence is too long", refused("playEvents", "{\"options\":{\"events\":[" + events + "]}}"));
    }

    @Test
    public void rendererSoundPlaysLoopsAndOneShotsForTheArmedGenerationOnly() throws Exception {
        // 2,400 stereo frames of 16-bit little-endian PCM at 4 bytes per frame. At 48,000 Hz that
        // is 50 ms, matching the 0.05 s duration used below.
        final ByteBuffer pcm = ByteBuffer.allocate(2400 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int frame = 0; frame < 2400; frame++) {
            // The sign flips every 24 frames, giving a square wave at about half of full scale
            // (16000 of 32767). That is well above the 0.1 threshold awaited later.
            final short level = (short) (frame / 24 % 2 == 0 ? 16000 : -16000);
            pcm.putShort(level).putShort(level);
        }
        final String effect = "{\"id\":\"tick\",\"sampleRate\":48000,\"data\":\""
                + Base64.encodeToString(pcm.array(), Base64.NO_WRAP) + "\"}";
        // On a fresh runtime, expecting generation 0 arms generation 0. Later renderer events must
        // name that generation to be played.
        assertEquals(0, ok("beginRendererPlayback", "{\"expectedGeneration\":0}").getInt("generation"));
        ok("setRendererEffect", "{\"options\":" + effect + "}");
        // Replacing tick gives the id "a tick", whose space makes the identifier invalid.
        assertEquals("Invalid sound identifier",
                refused("setRendererEffect", "{\"options\":" + effect.replace("tick", "a tick") + "}"));
        ok("rendererLevels", "{\"options\":{\"master\":1,\"guide\":1,\"click\":1}}");
        // The click group loops every 0.25 s with a 50 ms tick at the start of each period.
        ok("rendererEvents", "{\"options\":{\"generation\":0,\"group\":\"click\",\"period\":0.25,"
                + "\"events\":[{\"effect\":\"tick\",\"offset\":0,\"duration\":0.05}]}}");
        await("the looping effect sounds", () -> heard > 0.1);
        // A one-shot 0.1 s guide note in the same armed generation, so the engine has more than
        // the loop to play.
        ok("rendererEvents", "{\"options\":{\"generation\":0,\"group\":\"guide\","
                + "\"events\":[{\"midi\":60,\"offset\":0,\"duration\":0.1}]}}");
        ok("cancelRendererEvents", "{\"group\":\"click\"}");
        // Only the click group is cancelled. The engine and service stop only after the guide note
        // has also finished.
        await("the engine stops once the loop is cancelled and the one-shot has ended", () -> host.service == null);

        // Generation 7 does not match the armed generation. The call still succeeds, but nothing
        // is played.
        ok("rendererEvents", "{\"options\":{\"generation\":7,\"group\":\"click\",\"period\":0.25,"
                + "\"events\":[{\"effect\":\"tick\",\"offset\":0,\"duration\":0.05}]}}");
        // Pumping lets any start request reach Host. The service staying null proves the stale
        // events started nothing.
        host.pump();
        assertNull("a stale generation is ignored", host.service);
        ok("stopAudio", "{}");
        // After stopAudio, expecting 0 is answered with -1, while expecting 1 is accepted and arms
        // generation 1.
        assertEquals(-1, ok("beginRendererPlayback", "{\"expectedGeneration\":0}").getInt("generation"));
        assertEquals(1, ok("beginRendererPlayback", "{\"expectedGeneration\":1}").getInt("generation"));
    }

    @Test
    public void liveNotesHoldReleaseAndDropANoteQueuedBeforeAPause() throws Exception {
        ok("noteOn", "{\"options\":{\"id\":\"n1\",\"midi\":40}}");
        // liveHeld counts notes still held, and liveStarts counts every noteOn that started: n1,
        // n2 and n3 make 3.
        assertEquals(1, audio().getInt("liveHeld"));
        await("the note sounds", () -> heard > 0.05);
        ok("noteOff", "{\"id\":\"n1\"}");
        assertEquals(0, audio().getInt("liveHeld"));
        ok("noteOn", "{\"options\":{\"id\":\"n2\",\"midi\":45}}");
        ok("noteOn", "{\"options\":{\"id\":\"n3\",\"midi\":47}}");
        // stopLive releases every held note at once, so n2 and n3 go together.
        ok("stopLive", "{}");
        assertEquals(0, audio().getInt("liveHeld"));
        assertEquals(3, audio().getInt("liveStarts"));

        final String note;
        // Holding the store's monitor keeps getSnapshot, and so the plugin's worker, blocked until
        // the synchronized block ends.
        final PracticeStore store = PracticeStore.get(app);
        synchronized (store) {
            host.send("getSnapshot", "{}"); // holds the plugin's worker on the store
            // noteOn n4 is posted while the worker is blocked, so it waits behind getSnapshot.
            note = host.send("noteOn", "{\"options\":{\"id\":\"n4\",\"midi\":40}}");
            final CountDownLatch queued = new CountDownLatch(1);
            // The latch runs through the bridge's execute after both posts, so counting down shows
            // the bridge has passed them on. Only then do the pause and resume happen, with n4
            // still queued.
            host.activity.getBridge().execute(queued::countDown);
            assertTrue(queued.await(5, TimeUnit.SECONDS));
            host.controller.pause();
            host.controller.resume();
        }
        // The queued call still gets a reply once the lock is released. liveStarts staying at 3
        // shows that n4, queued before the pause, never started.
        host.reply(note);
        assertEquals(3, audio().getInt("liveStarts"));
    }

    @Test
    public void playbackServiceShowsStopAndPausesFromSystemControlsAndUnpluggedHeadphones() throws Exception {
        // Granting up front avoids the prompt that the first test answers, so configureAudio
        // replies at once.
        shadowOf(host.activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        ok("configureAudio", METRONOME);
        await("the metronome sounds", () -> heard > 0.05);
        // The running service's foreground notification, with the app's status icon and Stop as
        // its first action.
        final Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_cadence, notification.getSmallIcon().getResId());
        assertEquals("Stop", notification.actions[0].title.toString());
        // The Stop action's saved intent is delivered to the running service as another start
        // command, with start id 2, as a tap on the button would deliver it.
        host.service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        host.pump();
        assertNull(host.service);
        assertEquals("Playback paused from system controls.", interruption());
        assertFalse(audio().getBoolean("running"));

        ok("configureAudio", METRONOME);
        // Reflection reads the service's session field, then follows two nested mCallback fields
        // to the callback the service registered. This lets onPause be called as a system control
        // would call it.
        final MediaSession session = ReflectionHelpers.getField(host.service.get(), "session");
        final MediaSession.Callback controls = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        controls.onPause();
        // The interruption message is already set before any pump. The service then goes away on
        // the pump that follows.
        assertEquals("Playback paused from system controls.", interruption());
        host.pump();
        assertNull(host.service);

        ok("configureAudio", METRONOME);
        // A fresh configureAudio clears the previous message, so the text is empty again.
        assertEquals("", interruption());
        // This is the broadcast Android sends when audio is about to come out of the speaker, for
        // example when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertEquals("Headphones disconnected. Playback paused.", interruption());
        assertNull(host.service);
    }
}
