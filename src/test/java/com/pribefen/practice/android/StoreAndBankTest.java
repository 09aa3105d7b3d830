/*
 * Exercises PracticeStore and SampleBank directly, without the plugin. The tests cover day
 * splitting of running time, checkpoints after a failed write, pruning of recovery copies,
 * all-or-nothing restore, and sample choice with pitch steps.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules under the practice store and the instrument library. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndBankTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets its own store object on rules.db, which close shuts after the test.
     */
    private final PracticeStore store = new PracticeStore(app, "rules.db");

    @After
    public void close() {
        store.close();
    }

    @Test
    public void runningTimeIsSplitAtLocalMidnight() throws Exception {
        // This Calendar, read once, supplies now; once its fields are zeroed it marks the start of
        // today, and stepping back one millisecond lands on the previous day for its name.
        final Calendar midnight = Calendar.getInstance();
        final long now = midnight.getTimeInMillis();
        final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final String today = day.format(midnight.getTime());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.MILLISECOND, -1);
        final String yesterday = day.format(midnight.getTime());
        store.clock("start", new JSONObject());
        // The advance works out to the time since midnight plus one minute; the assertions expect
        // that first minute on the earlier day and the rest on the later one, each within a
        // second.
        ShadowSystemClock.advanceBy(Duration.ofMillis(now - midnight.getTimeInMillis() - 1 + 60_000));
        final JSONObject days = store.status().getJSONObject("active").getJSONObject("daySeconds");
        assertEquals(60, days.getDouble(yesterday), 1);
        assertEquals((now - midnight.getTimeInMillis()) / 1000.0, days.getDouble(today), 1);
    }

    @Test
    public void checkpointsGoOnAfterAFailedWrite() throws Exception {
        store.clock("start", new JSONObject());
        // The trigger aborts any insert of the active record, so the next checkpoint write fails.
        store.getWritableDatabase().execSQL(
                "CREATE TRIGGER full BEFORE INSERT ON records WHEN NEW.id = 'active' BEGIN SELECT RAISE(ABORT, 'full'); END");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The first checkpoint, two seconds after the store opened, fails.
        Thread.sleep(3_000);
        store.getWritableDatabase().execSQL("DROP TRIGGER full");
        final long deadline = System.currentTimeMillis() + 10_000;
        // Polls for up to ten seconds; the test passes only if the store kept checkpointing after
        // the failure and saved the 30 credited seconds.
        while (savedSeconds() < 30) {
            assertTrue("No checkpoint after the failed one", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    private double savedSeconds() throws Exception {
        try (Cursor row = store.getReadableDatabase().rawQuery("SELECT value FROM records WHERE id=?", new String[] {"active"})) {
            return row.moveToFirst() ? new JSONObject(row.getString(0)).getDouble("seconds") : 0;
        }
    }

    @Test
    public void recoveryKeepsTheFiveNewestCopies() throws Exception {
        // The settings give the store something to copy; with no stored data no recovery row is
        // written.
        store.saveSettings(new JSONObject().put("theme", "dusk"));
        for (int version = 1; version <= 7; version++) store.initializeRenderer("v" + version);
        try (Cursor ids = store.getReadableDatabase().rawQuery("SELECT MIN(id), COUNT(*) FROM recovery", null)) {
            assertTrue(ids.moveToFirst());
            // Each of the seven versions added a copy; a lowest id of 3 across five rows means the
            // two oldest were pruned.
            assertEquals(3, ids.getInt(0));
            assertEquals(5, ids.getInt(1));
        }
    }

    @Test
    public void restoreChecksEveryEntryBeforeWriting() throws Exception {
        final String entry = "{\"name\":\"Etude\",\"seconds\":60,\"date\":\"%s\"}";
        final String backup = "{\"app\":\"Cadence\",\"version\":1,\"state\":{\"history\":[" + entry + "," + entry + "]}}";
        // The second entry's date is not a real calendar day, so the whole restore is refused and
        // neither history nor generation changes.
        assertThrows(IllegalArgumentException.class,
                () -> store.restore(String.format(backup, "2026-12-01T10:00:00+01:00", "2026-02-30")));
        assertEquals(0, store.state().getJSONArray("history").length());
        assertEquals(0, store.status().getInt("generation"));
        store.restore(String.format(backup, "2026-12-01T10:00:00+01:00", "2026-12-02"));
        assertEquals(2, store.state().getJSONArray("history").length());
        assertEquals(1, store.status().getInt("generation"));
    }

    @Test
    public void theBankPicksTheNearestSampleAndPianoDronesFromMidi36Up() throws Exception {
        final SampleBank bank = new SampleBank(app);
        // The library's samples: piano at MIDI 33 and 60, at 22,050 Hz.
        final DspMixer.Sample low = bank.loadNote("piano", 40, 22_050);
        assertEquals(Math.pow(2, 7 / 12.0), low.step, 1e-6);
        assertFalse(low.loop);
        // At 50 the sample at 60 is nearer, 10 semitones away, which gives a step below 1.
        assertEquals(Math.pow(2, -10 / 12.0), bank.loadNote("piano", 50, 22_050).step, 1e-6);
        // load returns a looping drone whose step comes from MIDI 40's equal-tempered frequency,
        // 440·2^(−29/12) Hz, divided by a fixed reference.
        final DspMixer.Sample drone = bank.load("piano", 40, 22_050);
        assertEquals(440 * Math.pow(2, -29 / 12.0) / 261.620324, drone.step, 1e-6);
        assertTrue(drone.loop);
        assertEquals(0.5, bank.load("bass", 40, 44_100).step, 1e-3);
        assertEquals("Unknown instrument voice",
                assertThrows(IllegalArgumentException.class, () -> bank.loadNote("violin", 60, 22_050)).getMessage());
    }
}
