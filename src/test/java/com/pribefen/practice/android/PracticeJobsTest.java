/*
 * Drives the plugin's jobs end to end through HostedTest's helpers: ok returns a call's result
 * object, refused returns the refusal message, and count runs a SQL count on the store's database.
 * Each test reads state back through getSnapshot or getStatus, so the assertions check what the
 * store kept rather than what the call echoed. Timer tests advance ShadowSystemClock, so the
 * seconds credited are exact apart from a small tolerance.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 5 to 10 and 20: snapshot, renderer start and state, settings, timer, journal, exit. */
public class PracticeJobsTest extends HostedTest {
    /**
     * A saved library whose active, unfinished session has 30 and 45 seconds logged on two days,
     * so status should report 75 seconds in total.
     */
    private static final String ACTIVE = "{\"history\":[],\"tracker\":{\"active\":{\"id\":\"a\",\"name\":\"Etude\","
            + "\"days\":[{\"day\":\"2026-12-15\",\"seconds\":30},{\"day\":\"2026-12-16\",\"seconds\":45}]}}}";

    private JSONObject state() throws Exception {
        return ok("getSnapshot", "{}").getJSONObject("state");
    }

    private JSONObject active() throws Exception {
        return ok("getStatus", "{}").getJSONObject("active");
    }

    @Test
    public void snapshotAndStatusDescribeTheStoreAndTheAudio() throws Exception {
        final JSObject snapshot = ok("getSnapshot", "{}");
        assertEquals("1.0.0", snapshot.getString("version"));
        assertEquals(0, snapshot.getJSONObject("state").getJSONArray("history").length());
        assertFalse(snapshot.getJSONObject("audio").getBoolean("running"));
        assertEquals(JSONObject.NULL, snapshot.get("active"));
        final JSObject status = ok("getStatus", "{}");
        assertEquals(0, status.getInt("generation"));
        // Status omits the full state; only the snapshot carries it.
        assertFalse(status.has("state"));
        assertTrue(status.getJSONObject("audio").has("interruption"));
    }

    @Test
    public void initializeRendererKeepsOneRecoveryCopyPerVersionAndPausesAudio() throws Exception {
        ok("initializeRenderer", "{\"renderer\":\"1.0\"}");
        // With no stored data there is nothing to copy, so the first renderer start writes no
        // recovery row.
        assertEquals("nothing stored yet, nothing to keep", 0, count("SELECT COUNT(*) FROM recovery"));
        ok("saveSettings", "{\"settings\":{\"theme\":\"dusk\"}}");
        final JSObject snapshot = ok("initializeRenderer", "{\"renderer\":\"2.0\"}");
        ok("initializeRenderer", "{\"renderer\":\"2.0\"}");
        // Starting the same renderer version twice keeps one copy; a new version adds a second.
        assertEquals(1, count("SELECT COUNT(*) FROM recovery"));
        ok("initializeRenderer", "{\"renderer\":\"2.1\"}");
        assertEquals(2, count("SELECT COUNT(*) FROM recovery"));
        assertEquals("Playback paused while the workspace reopened.",
                snapshot.getJSONObject("audio").getString("interruption"));
    }

    @Test
    public void rendererStateRebuildsTheSessionAndRefusesStaleOrLargeState() throws Exception {
        // Generation 0 matches the store's current generation, so this save is accepted and the
        // session is rebuilt from ACTIVE.
        ok("saveRendererState", "{\"state\":" + ACTIVE + ",\"running\":false,\"generation\":0}");
        JSONObject active = active();
        assertEquals(75, active.getDouble("seconds"), 0);
        assertEquals(45, active.getJSONObject("daySeconds").getDouble("2026-12-16"), 0);
        assertFalse(active.getBoolean("running"));

        // Generation 1 does not match the store's 0, so the save is treated as stale and refused.
        assertEquals("Your data was restored. Reopen this screen before editing.",
                refused("saveRendererState", "{\"state\":{\"history\":[]},\"generation\":1}"));
        // A state with a valid history but a 16-million-character field is refused on size alone.
        assertEquals("The practice library is too large", refused("saveRendererState",
                "{\"state\":{\"history\":[],\"blob\":\"" + "x".repeat(16_000_000) + "\"}}"));
        // A state without a history array is refused as invalid.
        assertEquals("Invalid practice library", refused("saveRendererState", "{\"state\":{}}"));
        assertEquals("the refused saves changed nothing", 75, active().getDouble("seconds"), 0);
    }

    @Test
    public void settingsKeepProtectedCollectionsAndWorkspaceMergesObjects() throws Exception {
        // The forged history inside the settings is dropped, so settings cannot overwrite
        // protected collections.
        ok("saveSettings", "{\"settings\":{\"theme\":\"dusk\",\"history\":[{\"name\":\"forged\"}]}}");
        // Workspace updates merge object values key by key, replace arrays, and drop keys the
        // store does not accept, such as ignored.
        ok("saveWorkspace", "{\"updates\":{\"practice\":{\"a\":1},\"ignored\":{\"b\":1}}}");
        ok("saveWorkspace", "{\"updates\":{\"practice\":{\"b\":2},\"presets\":[\"p\"]}}");
        // presets must stay an array; this call supplies an object, so it is refused and presets
        // keeps the earlier value.
        assertEquals("Invalid workspace data", refused("saveWorkspace", "{\"updates\":{\"presets\":{}}}"));
        final JSONObject state = state();
        assertEquals("dusk", state.getString("theme"));
        assertEquals(0, state.getJSONArray("history").length());
        assertEquals("{\"a\":1,\"b\":2}", state.getJSONObject("practice").toString());
        assertEquals("[\"p\"]", state.getJSONArray("presets").toString());
        assertFalse(state.has("ignored"));
    }

    @Test
    public void timerCreditsRunningTimeAndFinishesIntoHistory() throws Exception {
        assertTrue(ok("timer", "{\"action\":\"start\",\"data\":{\"name\":\"Scales\"}}")
                .getJSONObject("active").getBoolean("running"));
        assertEquals("Finish or discard the existing session first",
                refused("timer", "{\"action\":\"start\",\"data\":{}}"));
        // The virtual clock moves exactly 90 seconds, and the running session is credited that
        // time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        assertEquals(90, active().getDouble("seconds"), 0.5);
        ok("timer", "{\"action\":\"pause\"}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals("paused time is not credited", 90, active().getDouble("seconds"), 0.5);
        ok("timer", "{\"action\":\"resume\"}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        final JSObject finished = ok("timer", "{\"action\":\"finish\",\"data\":{\"note\":\"even\"}}");
        assertEquals(JSONObject.NULL, finished.get("active"));
        final JSONObject entry = finished.getJSONObject("state").getJSONArray("history").getJSONObject(0);
        assertEquals("Scales", entry.getString("name"));
        // 90 seconds before the pause plus 10 after the resume; the 30 paused seconds are left
        // out.
        assertEquals(100, entry.getDouble("seconds"), 0.5);
        assertEquals("even", entry.getString("note"));
        assertEquals(100, entry.getJSONArray("days").getJSONObject(0).getDouble("seconds"), 0.5);

        ok("timer", "{\"action\":\"start\"}");
        // Discarding clears the active session without adding to history, so the count stays at
        // one.
        final JSObject discarded = ok("timer", "{\"action\":\"discard\"}");
        assertEquals(JSONObject.NULL, discarded.get("active"));
        assertEquals(1, discarded.getJSONObject("state").getJSONArray("history").length());
        assertEquals("No session to save", refused("timer", "{\"action\":\"finish\"}"));
    }

    @Test
    public void logPracticeAddsAnEntryForToday() throws Exception {
        final JSONArray history = ok("logPractice", "{\"data\":{\"minutes\":20,\"name\":\"Sight reading\"}}")
                .getJSONObject("state").getJSONArray("history");
        final JSONObject day = history.getJSONObject(0).getJSONArray("days").getJSONObject(0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), day.getString("day"));
        // 20 minutes are stored as 1200 seconds under today's local day.
        assertEquals(1200, day.getInt("seconds"));
        assertEquals("manual", history.getJSONObject(0).getString("source"));
        // Zero minutes falls outside the accepted range of 1 to 1440 and is refused.
        assertEquals("Choose 1\u20131440 minutes", refused("logPractice", "{\"data\":{\"minutes\":0}}"));
    }

    @Test
    public void exitCheckpointsTheRunningSessionAndFinishes() throws Exception {
        ok("timer", "{\"action\":\"start\"}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        ok("exitApp", "{}");
        assertTrue(host.activity.isFinishing());
        // A new store reads what the checkpoint left in the database.
        try (PracticeStore reopened = new PracticeStore(app, "cadence-practice.db")) {
            // A separate store on the same database file sees the five seconds, so exit wrote a
            // checkpoint before finishing.
            assertEquals(5, reopened.status().getJSONObject("active").getDouble("seconds"), 0.5);
        }
    }
}
