package com.pribefen.practice.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.getcapacitor.JSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity for each test and calls the plugin through the bridge, as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    Host host;
    Context app;
    /** The loudest sample that reached the audio output. */
    volatile float heard;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        final ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (samples.remaining() >= 4) heard = Math.max(heard, Math.abs(samples.getFloat()));
    };

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        ShadowAudioTrack.addAudioDataListener(listener);
        host = Host.launch();
    }

    /** The singletons outlive Robolectric's application; each test starts with fresh ones. */
    @After
    public void reset() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        AudioRuntime audio = ReflectionHelpers.getStaticField(AudioRuntime.class, "instance");
        if (audio != null) {
            audio.pauseAll("");
            // The render thread ends its fade before the next test starts.
            for (int wait = 0; wait < 200 && ReflectionHelpers.<Boolean>getField(audio, "workerActive"); wait++) Host.sleep(10);
        }
        PracticeStore store = ReflectionHelpers.getStaticField(PracticeStore.class, "instance");
        if (store != null) store.close();
        ReflectionHelpers.setStaticField(AudioRuntime.class, "instance", null);
        ReflectionHelpers.setStaticField(PracticeStore.class, "instance", null);
    }

    /** Calls the plugin and returns the data of a successful reply. */
    JSObject ok(String method, String options) {
        final JSObject reply = host.call(method, options);
        assertTrue(reply.toString(), reply.getBool("success"));
        return reply.has("data") ? reply.getJSObject("data") : new JSObject();
    }

    /** Calls the plugin and returns the message of a refused call. */
    String refused(String method, String options) {
        final JSObject reply = host.call(method, options);
        assertFalse(reply.toString(), reply.getBool("success"));
        return reply.getJSObject("error").getString("message");
    }

    JSObject audio() throws JSONException {
        return JSObject.fromJSONObject(ok("getStatus", "{}").getJSONObject("audio"));
    }

    /** Pumps the host until the condition holds, or fails after ten seconds. */
    void await(String what, BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out: " + what);
            host.pump();
            Host.sleep(10);
        }
    }

    boolean sawScript(String part) {
        return host.scripts.stream().anyMatch(script -> script.contains(part));
    }

    long count(String sql) {
        try (Cursor cursor = PracticeStore.get(app).getReadableDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
