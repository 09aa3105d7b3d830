/*
 * Persists a practice app's library and its in-progress timed session in a SQLite key/value table.
 * A second table keeps up to the five newest recovery backups. One process-wide store is built
 * through get; its constructor reloads any saved session as paused and starts a daemon worker that
 * checkpoints a running session. Every non-private method is synchronized on the store, so the
 * worker, the clock actions and the save methods share active, running, the clock baselines,
 * revision and generation without interleaving. Clock actions call tick first so elapsed time is
 * credited before state changes. Writes of "state" bump revision, and restore bumps generation so
 * callers holding an older generation are refused.
 */
package com.pribefen.practice.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows in "records" are keyed by id: "state" holds the whole JSON library, "active" holds the
 * current timed session, and "renderer-" rows mark initialized artifacts.
 */
final class PracticeStore extends SQLiteOpenHelper {
    /**
     * Created lazily from the application context, so the shared helper holds no reference to a
     * shorter-lived context.
     */
    private static PracticeStore instance;

    static synchronized PracticeStore get(Context context) {
    if (instance==null) instance=new PracticeStore(context.getApplicationContext());
    return instance;
    }

    /**
     * In-memory session; once a session exists it is the source of truth and the "active" row
     * mirrors it.
     */
    private JSONObject active = null;
    /**
     * Only while this is true does tick credit time.
     */
    private boolean running = false;
    /**
     * lastMono is the elapsedRealtime baseline tick measures from, and lastWall is the matching
     * wall time; revision counts "state" writes since this process started and is not persisted.
     */
    private long lastMono, lastWall, revision=0;
    /**
     * Incremented by each restore and checked by requireGeneration.
     */
    private int generation=0;
    private ScheduledExecutorService checkpointWorker;

    private PracticeStore(Context context) { this(context, "cadence-practice.db"); }

    PracticeStore(Context context, String name) {
    super(context, name, null, 1);
    // Opening the writable database first makes onCreate run before read queries the tables.
    getWritableDatabase();
    try {
    // A reloaded session is always forced to paused, because time spent while the process was gone
    // cannot be measured by the monotonic clock; an unreadable row leaves active null.
    String value = read("active");
    if (value != null) active = new JSONObject(value);
    if (active != null) active.put("running", false);
    } catch (Exception ignored) {}
    // A daemon thread, so the checkpoint worker alone does not keep the process alive.
    checkpointWorker = Executors.newSingleThreadScheduledExecutor(work -> { Thread thread = new Thread(work, "Cadence practice checkpoint"); thread.setDaemon(true); return thread; });
    // Every two seconds, under the store lock, a running session is ticked and saved, so a crash
    // loses at most about two seconds. A failed write is caught so the task is not cancelled; the
    // ticked time stays in memory and the next run saves it.
    checkpointWorker.scheduleWithFixedDelay(() -> {synchronized (this) { if (active != null && running) try { checkpoint(); } catch (RuntimeException ignored) {} }}, 2, 2, TimeUnit.SECONDS);
    }

    @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE records (id TEXT PRIMARY KEY, value TEXT NOT NULL)");
    db.execSQL("CREATE TABLE recovery (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER NOT NULL, value TEXT NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("Unimplemented data migration; database left intact");
    }
    /**
     * Stops the worker before closing the helper, so no checkpoint runs against a closed database.
     */
    @Override public synchronized void close() { if (checkpointWorker != null) checkpointWorker.shutdownNow(); super.close(); }

    /**
     * Returns null when no row exists. Otherwise it reads the value in 256 KiB-character slices
     * with the 1-based SQL substr, so no single cursor row has to hold the whole text; a
     * 600000-character value takes queries at positions 1, 262145 and 524289.
     */
    private String read(String id) {
    int length;
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT length(value) FROM records WHERE id=?", new String[]{id})) {
    if (!cursor.moveToFirst()) return null;
    length = cursor.getInt(0);
    }
    StringBuilder text = new StringBuilder();
    for (int position=1; position<=length; position += 256 * 1024) try (Cursor cursor = getReadableDatabase().rawQuery("SELECT substr(value,?,?) FROM records WHERE id=?", new String[]{Integer.toString(position), Integer.toString(256 * 1024), id})) {
    if (cursor.moveToFirst()) text.append(cursor.getString(0));
    }
    return text.toString();
    }
    /**
     * Uses replace-on-conflict, so a put overwrites an existing row with the same id. A failed
     * insert throws instead of silently losing data, and revision is only bumped after a
     * successful "state" write.
     */
    private void put(String id, String value) {
    ContentValues row = new ContentValues();
    row.put("id", id); row.put("value", value);
    if (getWritableDatabase().insertWithOnConflict("records", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0)
    throw new SQLiteException("Practice could not be saved. Export a backup and check free storage.");
    if (id.equals("state")) revision++;
    }

    /**
     * Returns a freshly parsed copy that callers may mutate and then put back. A missing row
     * yields an object with an empty history array.
     */
    synchronized JSONObject state() throws JSONException {
    String value = read("state");
    JSONObject state = value == null ? new JSONObject() : new JSONObject(value);
    if (!state.has("history")) state.put("history", new JSONArray());
    return state;
    }

    synchronized void saveSettings(JSONObject settings) throws JSONException { saveSettings(settings, null); }

    /**
     * Copies every top-level key except the five that the workspace and the library own, so a
     * settings payload cannot replace history, courses, journey, tracker or presets.
     */
    synchronized void saveSettings(JSONObject settings, Integer expectedGeneration) throws JSONException {
    requireGeneration(expectedGeneration);
    JSONObject state = state();
    Iterator<String> keys = settings.keys();
    while (keys.hasNext()) {
    String key = keys.next();
    if (!Arrays.asList("history", "courses", "journey", "tracker", "presets").contains(key)) state.put(key, settings.get(key));
    }
    put("state", state.toString());
    }

    synchronized void saveWorkspace(JSONObject workspace) throws JSONException { saveWorkspace(workspace, null); }

    /**
     * A null generation skips the check. A screen opened at generation 0 that saves after a
     * restore has raised it to 1 is refused.
     */
    private void requireGeneration(Integer expectedGeneration) {
    if (expectedGeneration != null && expectedGeneration != generation)
    throw new IllegalStateException("Your data was restored. Reopen this screen before editing.");
    }

    /**
     * Only five keys are taken: presets must be an array and the rest must be objects. An object
     * is merged one level deep over a stored object, so stored courses {a:1,b:2} with incoming
     * {b:3,c:4} become {a:1,b:3,c:4}. An array, or an object with no stored object to merge into,
     * replaces the stored value.
     */
    synchronized void saveWorkspace(JSONObject workspace, Integer expectedGeneration) throws JSONException {
    requireGeneration(expectedGeneration);
    JSONObject state = state();
    for (String key : new String[]{"courses", "ear", "presets", "practice", "practiceByInstrument"}) if (workspace.has(key)) {
    Object value = workspace.get(key);
    if (key.equals("presets") ? !(value instanceof JSONArray) : !(value instanceof JSONObject)) throw new IllegalArgumentException("Invalid workspace data");
    if (value instanceof JSONObject && state.optJSONObject(key) != null) {
    // Merge the incoming keys over the stored object instead of replacing it.
    JSONObject merged = new JSONObject(state.getJSONObject(key).toString());
    JSONObject incoming = (JSONObject) value;
    Iterator<String> incomingKeys = incoming.keys();
    while (incomingKeys.hasNext()) { String child = incomingKeys.next(); merged.put(child, incoming.get(child)); }
    value = merged;
    }
    state.put(key, value);
    }
    put("state", state.toString());
    }

    /**
     * Does its work once per artifact. The recovery backup, the pruning to the newest five backups
     * and the marker share one transaction, so a failure leaves none of them behind.
     */
    synchronized void initializeRenderer(String artifact) throws JSONException {
    String marker = "renderer-" + artifact;
    if (read(marker) != null) return;
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
    // Keep a recovery copy of existing data the first time this renderer is initialized.
    if (read("state") != null) {
    ContentValues backup = new ContentValues();
    backup.put("created", System.currentTimeMillis());
    // The backup comes from exportBackup, so it also carries any in-progress session folded into
    // tracker.
    backup.put("value", exportBackup());
    db.insertOrThrow("recovery", null, backup);
    db.execSQL("DELETE FROM recovery WHERE id NOT IN (SELECT id FROM recovery ORDER BY id DESC LIMIT 5)");
    }
    put(marker, "ready");
    db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    }

    /**
     * Accepts the whole library from the renderer. tracker.active is copied and normalized: its
     * days array is summed into a daySeconds map and a seconds total, so days of 30 and 45 seconds
     * give seconds 75 and two daySeconds keys.
     */
    synchronized void saveRendererState(JSONObject state, boolean live, Integer expectedGeneration) throws JSONException {
    requireGeneration(expectedGeneration);
    if (state.optJSONArray("history") == null) throw new IllegalArgumentException("Invalid practice library");
    JSONObject tracker = state.optJSONObject("tracker"), newActive = tracker == null ? null : tracker.optJSONObject("active");
    if (newActive != null) {
    newActive = new JSONObject(newActive.toString());
    JSONArray days = newActive.optJSONArray("days");
    JSONObject per = new JSONObject();
    double total = 0;
    if (days != null) for (int i=0; i<days.length(); i++) {
    JSONObject day = days.getJSONObject(i);
    double s = day.optDouble("seconds", 0);
    // Bad durations are rejected before anything is written, and a day entry without a "day"
    // string makes getString throw.
    if (!Double.isFinite(s) || s < 0) throw new IllegalArgumentException("Invalid practice duration");
    per.put(day.getString("day"), s);
    total += s;
    }
    newActive.put("daySeconds", per).put("seconds", total).put("running", live);
    }
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
    // The library and the session row are committed together; a missing tracker.active deletes the
    // saved session.
    put("state", state.toString());
    if (newActive == null) db.delete("records", "id=?", new String[]{"active"});
    else put("active", newActive.toString());
    db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    // Memory changes only after the commit succeeds, and the reset baselines make the next tick
    // count from now rather than from an earlier running period.
    active = newActive;
    running = newActive != null && live;
    lastMono = SystemClock.elapsedRealtime();
    lastWall = System.currentTimeMillis();
    }

    /**
     * Time is measured on the monotonic clock, so wall-clock changes do not alter the total, and
     * the wall clock is used only to split it across local days. With 90 s elapsed and the wall
     * clock 30 s past midnight, 60 s go to the previous day and 30 s to the new one.
     */
    private void tick() throws JSONException {
    if (!running || active == null) return;
    long mono = SystemClock.elapsedRealtime(), wallNow = System.currentTimeMillis();
    double elapsed = Math.max(0, (mono - lastMono) / 1000.0);
    active.put("seconds", active.optDouble("seconds", 0) + elapsed);
    JSONObject per = active.optJSONObject("daySeconds");
    if (per == null) per = new JSONObject();
    long start = wallNow - Math.round(elapsed * 1000);
    while (start < wallNow) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(start);
    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    calendar.add(Calendar.DATE, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
    long midnight = Math.min(wallNow, calendar.getTimeInMillis());
    // If the next midnight is not after start, the rest is credited to this day and the loop ends,
    // so the loop cannot spin.
    if (midnight <= start) midnight = wallNow;
    per.put(day, per.optDouble(day, 0) + (midnight - start)/1000.0);
    start = midnight;
    }
    active.put("daySeconds", per);
    lastMono = mono; lastWall = wallNow;
    }

    /**
     * tick runs first, so time up to this call is credited under the old running flag. Each action
     * then resets the baselines, checkpoints and returns a snapshot. start refuses while any
     * session exists, even a paused one.
     */
    synchronized JSONObject clock(String action, JSONObject body) throws JSONException {
    tick();
    switch (action) {
    case "start":
    if (active != null) throw new IllegalStateException("Finish or discard the existing session first");
    active = new JSONObject(); active.put("id", UUID.randomUUID().toString()).put("name", body.optString("name", "Free practice")).put("instrument", body.optString("instrument", "bass")).put("bpm", body.optInt("bpm", 80)).put("date", iso(System.currentTimeMillis())).put("seconds",0).put("daySeconds", new JSONObject());
    running=true; lastMono=SystemClock.elapsedRealtime(); lastWall=System.currentTimeMillis(); checkpoint(); return snapshot();
    case "pause":
    running=false; lastMono=SystemClock.elapsedRealtime(); lastWall=System.currentTimeMillis(); checkpoint(); return snapshot();
    case "resume":
    if (active==null) throw new IllegalStateException("No saved session");
    running=true; lastMono=SystemClock.elapsedRealtime(); lastWall=System.currentTimeMillis(); checkpoint(); return snapshot();
    // finish requires at least one second of time. It turns the daySeconds map into a days array
    // marked source "free", and append stores it and deletes the session row in one transaction.
    case "finish":
    if (active==null) throw new IllegalStateException("No session to save");
    if (active.optDouble("seconds",0) < 1) throw new IllegalStateException("Practice for at least a second before saving");
    JSONObject session = new JSONObject(active.toString());
    session.remove("running");
    JSONObject per = session.optJSONObject("daySeconds"); session.remove("daySeconds");
    JSONArray days = new JSONArray();
    if (per != null) for (Iterator<String> it=per.keys(); it.hasNext();) { String day=it.next(); days.put(new JSONObject().put("day", day).put("seconds", per.getDouble(day))); }
    session.put("days", days).put("source","free").put("note", body.optString("note",""));
    append(session, true);
    active=null; running=false; lastMono=SystemClock.elapsedRealtime(); lastWall=System.currentTimeMillis(); checkpoint(); return snapshot();
    case "discard":
    active=null; running=false; lastMono=SystemClock.elapsedRealtime(); lastWall=System.currentTimeMillis(); checkpoint(); return snapshot();
    default: throw new IllegalArgumentException("Unknown timer action");
    }
    }

    /**
     * Ticks and then mirrors memory to the "active" row, deleting it when there is no session. A
     * JSONException is rethrown unchecked, so the worker's RuntimeException catch also covers it.
     */
    synchronized void checkpoint() {
    try { tick(); if (active == null) getWritableDatabase().delete("records", "id=?", new String[]{"active"});
    else { active.put("running", running); put("active", active.toString()); } }
    catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * The active session is returned as a copy with the live running flag, so callers cannot
     * mutate the store's object.
     */
    synchronized JSONObject status() throws JSONException {
    tick();
    return new JSONObject().put("revision", revision).put("generation", generation).put("active", active == null ? JSONObject.NULL : new JSONObject(active.toString()).put("running", running));
    }

    synchronized JSONObject snapshot() throws JSONException { JSONObject out=status(); out.put("state", state()); return out; }

    /**
     * Minutes must be 1 to 1440. All the time is credited to today's local date, and the entry's
     * date is the current UTC timestamp, so 25 minutes records 1500 seconds on a single day.
     */
    synchronized void manual(JSONObject body) throws JSONException {
    int minutes=body.optInt("minutes",0); if (minutes<1||minutes>24*60) throw new IllegalArgumentException("Choose 1\u20131440 minutes");
    long wall=System.currentTimeMillis();
    String day=new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    JSONObject session=new JSONObject().put("id", UUID.randomUUID().toString()).put("name", body.optString("name","Practice")).put("instrument", body.optString("instrument","bass"));
    append(session.put("seconds", minutes*60).put("date", iso(wall)).put("days", new JSONArray().put(new JSONObject().put("day",day).put("seconds",minutes*60))).put("source","manual").put("bpm", body.optInt("bpm",80)).put("note", body.optString("note","")));
    }

    private void append(JSONObject session) throws JSONException { append(session, false); }

    /**
     * An entry whose id is already in history is not added again, so repeating a finish cannot
     * duplicate it. When finishTimer is set, the session row is deleted in the same transaction.
     */
    private void append(JSONObject session, boolean finishTimer) throws JSONException {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
    JSONObject state = state();
    JSONArray history = state.getJSONArray("history");
    boolean found = false;
    for (int i=0; i<history.length(); i++) if (session.optString("id").equals(history.getJSONObject(i).optString("id"))) found = true;
    if (!found) { history.put(session); put("state", state.toString()); }
    if (finishTimer) db.delete("records", "id=?", new String[]{"active"});
    db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    }

    /**
     * Wraps the library in an envelope with app "Cadence" and version 1, which restore requires. A
     * running or paused session is folded into tracker.active in the days-array form that
     * saveRendererState accepts.
     */
    synchronized String exportBackup() throws JSONException {
    JSONObject state=state();
    if (active != null) {
    tick(); JSONObject tracker=state.optJSONObject("tracker"); if (tracker==null) tracker=new JSONObject();
    JSONObject copy=new JSONObject(active.toString()); JSONObject daySeconds=copy.optJSONObject("daySeconds"); JSONArray days=new JSONArray();
    if (daySeconds != null) for (Iterator<String> it=daySeconds.keys(); it.hasNext();) { String day=it.next(); days.put(new JSONObject().put("day",day).put("seconds", daySeconds.getDouble(day))); }
    copy.remove("running"); copy.remove("daySeconds"); copy.put("days", days).put("source","free");
    tracker.put("active", copy); state.put("tracker", tracker);
    }
    return new JSONObject().put("app", "Cadence").put("version", 1).put("state", state).toString();
    }

    /**
     * Checks the envelope and every history entry first: name a string, date valid, seconds a
     * positive finite number. Only then does it back up the current data, prune recovery to five,
     * replace state and drop the session row, all in one transaction.
     */
    synchronized void restore(String text) throws JSONException {
    JSONObject root = new JSONObject(text);
    if (!"Cadence".equals(root.optString("app")) || root.optInt("version") != 1) throw new IllegalArgumentException("Choose a Cadence JSON backup");
    JSONObject restored = root.getJSONObject("state");
    JSONArray validHistory = restored.getJSONArray("history");
    for (int i=0; i<validHistory.length(); i++) { JSONObject item=validHistory.getJSONObject(i); if (!(item.opt("name") instanceof String) || !(item.opt("date") instanceof String) || !validDate(item.optString("date")) || !(item.opt("seconds") instanceof Number) || !Double.isFinite(item.optDouble("seconds", -1)) || item.optDouble("seconds", -1) <= 0) throw new IllegalArgumentException("Invalid journal entry in backup"); }
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
    // The backup is exported before state is overwritten, so the recovery copy holds the data as
    // it was before the restore.
    ContentValues backup = new ContentValues(); backup.put("created", System.currentTimeMillis()); backup.put("value", exportBackup());
    db.insertOrThrow("recovery", null, backup);
    db.execSQL("DELETE FROM recovery WHERE id NOT IN (SELECT id FROM recovery ORDER BY id DESC LIMIT 5)");
    put("state", restored.toString()); db.delete("records", "id=?", new String[]{"active"}); db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    // The in-memory session is cleared rather than loaded from the restored tracker, and the
    // generation bump makes requireGeneration refuse saves from screens opened before the restore.
    active=null; running=false; generation++;
    }
    /**
     * Parsing is strict and must consume the whole string. It accepts an offset timestamp with or
     * without milliseconds, or a plain date; iso output passes because XXX also accepts "Z".
     */
    private static boolean validDate(String value) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX","yyyy-MM-dd'T'HH:mm:ssXXX","yyyy-MM-dd"}) { SimpleDateFormat parser=new SimpleDateFormat(pattern, Locale.US); parser.setLenient(false); ParsePosition position=new ParsePosition(0); if (parser.parse(value, position) != null && position.getIndex()==value.length()) return true; }
        return false;
    }
    /**
     * Formats milliseconds as a UTC timestamp with a literal Z suffix, the form stored in session
     * date fields.
     */
    private static String iso(long time) { SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); format.setTimeZone(TimeZone.getTimeZone("UTC")); return format.format(new Date(time)); }
}
