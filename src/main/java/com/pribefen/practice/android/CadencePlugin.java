/*
 * Connects the web layer to native practice storage, audio playback, file pickers and the host
 * activity, exposing each bridge method as a resolve-or-reject call. Most methods pass their work
 * to one background thread, which runs it in submission order and turns any thrown exception into
 * a rejection; calls that touch the window run on the main thread instead. Export and import first
 * open a system document picker, and the matching activity callback then does the file work on
 * that same thread. Live notes are gated by a foreground flag and an epoch counter, both guarded
 * by one lock that the pause, destroy and resume hooks update.
 */
package com.pribefen.practice.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "Cadence",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class CadencePlugin extends Plugin {
    // Upper limit in UTF-8 bytes, shared by the renderer-state check, the restore-text check and
    // the import read loop; the user-facing messages round it to 16 MB.
    private static final int MAX_BACKUP = 16_000_000;
    // Because there is only one thread, store writes, audio commands and snapshots queued through
    // execute never overlap and finish in the order the bridge delivered them.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Guards foreground and touchEpoch together, so a live note's check and its start cannot
    // interleave with a pause.
    private final Object liveLock = new Object();
    private boolean foreground = true;
    // Incremented on every pause and destroy, so any note whose captured value differs was
    // requested before the latest pause.
    private long touchEpoch = 0;
    // Lets the lambdas passed to execute throw checked exceptions such as IOException or
    // JSONException.
    private interface Work {
        void run() throws Exception;
    }

    @PluginMethod
    public void getFullscreen(PluginCall call) {
        // Runs on the main thread because it reads window state from the host activity, which is
        // assumed to be MainActivity.
        getBridge().executeOnMainThread(() -> call.resolve(((MainActivity) getActivity()).fullscreenState()));
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            final MainActivity activity = (MainActivity) getActivity();
            // A missing or null "enabled" value counts as false.
            activity.setFullscreen(Boolean.TRUE.equals(call.getBoolean("enabled")));
            call.resolve(activity.fullscreenState());
        });
    }

    // On success the work must resolve the call itself, because this only handles rejection. A
    // thrown exception is rejected with its message, or with the fixed text when the message is
    // null.
    private void execute(PluginCall call, Work work) {
        worker.execute(() -> {
            try {
                work.run();
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Cadence could not complete this action" : error.getMessage(), error);
            }
        });
    }

    // Combines the store snapshot with the audio state, the installed versionName and the current
    // font scale. It is serialised and re-parsed to turn the JSONObject into a JSObject, and it
    // declares Exception partly because getPackageInfo throws a checked exception.
    private JSObject snapshot() throws Exception {
        final JSONObject snapshot = PracticeStore.get(getContext()).snapshot();
        snapshot.put("audio", AudioRuntime.get(getContext()).snapshot());
        snapshot.put("version", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        snapshot.put("fontScale", getContext().getResources().getConfiguration().fontScale);
        return new JSObject(snapshot.toString());
    }

    @PluginMethod
    public void getSnapshot(PluginCall call) { execute(call, () -> call.resolve(snapshot())); }

    @PluginMethod
    public void initializeRenderer(PluginCall call) {
        execute(call, () -> {
            // Falls back to "1.34.8" when no renderer string is given.
            PracticeStore.get(getContext()).initializeRenderer(call.getString("renderer", "1.34.8"));
            // Pausing before the snapshot makes the reply already show the paused audio.
            AudioRuntime.get(getContext()).pauseAll("Playback paused while the workspace reopened.");
            call.resolve(snapshot());
        });
    }

    @PluginMethod
    public void saveRendererState(PluginCall call) {
        execute(call, () -> {
            final JSObject state = call.getObject("state", new JSObject());
            // The size is measured on the serialised UTF-8 form: 16,000,000 bytes passes, while
            // 16,000,001 is rejected before the store is touched.
            if (state.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BACKUP)
                throw new IllegalArgumentException("The practice library is too large");
            PracticeStore.get(getContext()).saveRendererState(state, Boolean.TRUE.equals(call.getBoolean("running", false)), call.getInt("generation"));
            call.resolve();
        });
    }

    @PluginMethod
    public void openReference(PluginCall call) {
        // A missing url becomes an empty string, whose parsed scheme is null, so it fails the
        // scheme check below.
        final Uri uri = Uri.parse(call.getString("url", ""));
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
            call.reject("Only web reference links are supported");
            return;
        }
        try {
            // Runs directly on the bridge thread; if no app handles the intent, the exception is
            // caught and reported as having no browser.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
        } catch (Exception error) {
            call.reject("No browser is available to open this reference", error);
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        execute(call, () -> {
            final JSONObject status = PracticeStore.get(getContext()).status();
            status.put("audio", AudioRuntime.get(getContext()).snapshot());
            call.resolve(new JSObject(status.toString()));
        });
    }

    @PluginMethod
    public void saveSettings(PluginCall call) {
        execute(call, () -> { PracticeStore.get(getContext()).saveSettings(call.getObject("settings", new JSObject()), call.getInt("generation")); call.resolve(); });
    }

    @PluginMethod
    public void saveWorkspace(PluginCall call) {
        execute(call, () -> { PracticeStore.get(getContext()).saveWorkspace(call.getObject("updates", new JSObject()), call.getInt("generation")); call.resolve(); });
    }

    @PluginMethod
    public void playEvents(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).playEvents(call.getObject("options", new JSObject())); call.resolve(snapshot()); });
    }

    @PluginMethod
    public void stopEvents(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).stopEvents(); call.resolve(snapshot()); });
    }

    @PluginMethod
    public void setRendererEffect(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).setRendererEffect(call.getObject("options", new JSObject())); call.resolve(); });
    }

    @PluginMethod
    public void beginRendererPlayback(PluginCall call) {
        execute(call, () -> {
            final JSObject result = new JSObject();
            // Sends -1 when the caller gives no expected generation, and returns whatever
            // generation the audio runtime reports.
            result.put("generation", AudioRuntime.get(getContext()).beginRendererPlayback(call.getData().optLong("expectedGeneration", -1)));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void rendererEvents(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).rendererEvents(call.getObject("options", new JSObject())); call.resolve(); });
    }

    @PluginMethod
    public void cancelRendererEvents(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).cancelRendererEvents(call.getString("group"), call.getDouble("at")); call.resolve(); });
    }

    @PluginMethod
    public void rendererLevels(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).rendererLevels(call.getObject("options", new JSObject())); call.resolve(); });
    }

    @PluginMethod
    public void noteOn(PluginCall call) {
        // Notes queued before the app went to the background are dropped.
        final long epoch;
        // The epoch is read when the request arrives, before it waits in the queue. For example,
        // it captures 3, a pause raises touchEpoch to 4, and the queued task sees 3 ≠ 4 and skips
        // the note.
        synchronized (liveLock) { epoch = touchEpoch; }
        execute(call, () -> {
            synchronized (liveLock) {
                // The check and noteOn share the lock with handleOnPause, so stopLive cannot run
                // between them. A dropped note still resolves normally.
                if (foreground && epoch == touchEpoch) AudioRuntime.get(getContext()).noteOn(call.getObject("options", new JSObject()));
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void noteOff(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).noteOff(call.getString("id", "")); call.resolve(); });
    }

    @PluginMethod
    public void stopLive(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).stopLive(); call.resolve(); });
    }

    @PluginMethod
    public void exportStudy(PluginCall call) {
        // Characters outside letters, digits, underscore and hyphen become underscores, so "My
        // study 1" is suggested as "My_study_1.mid".
        final String defaultName = call.getString("name", "Cadence-study").replaceAll("[^a-zA-Z0-9_-]", "_");
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/midi")
                .putExtra(Intent.EXTRA_TITLE, defaultName + ".mid");
        // The picker result is delivered to studyResult by that method name, along with the saved
        // call.
        startActivityForResult(call, intent, "studyResult");
    }

    @ActivityCallback
    private void studyResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to answer.
        if (call == null) return;
        // Backing out of the picker resolves with cancelled rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        execute(call, () -> {
            // The MIDI data is read from the original call only after the user has chosen a
            // location. Oversized data fails before the stream is opened, so nothing is written.
            final byte[] bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            if (bytes.length > 2_000_000) throw new IOException("The musical study is too large");
            // "wt" truncates the chosen file, so a shorter study leaves none of the old bytes
            // behind.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData(), "wt")) {
                if (output == null) throw new IOException("The selected file could not be opened");
                output.write(bytes);
            }
            call.resolve(new JSObject().put("saved", true));
        });
    }

    @PluginMethod
    public void configureAudio(PluginCall call) {
        final JSObject config = call.getObject("config", new JSObject());
        // Any one of the three flags is enough to ask about notifications.
        final boolean wantsNotification = config.optBoolean("metronome") || config.optBoolean("rootOn") || config.optBoolean("chordOn");
        // Only prompts on Android 13 and later, where posting notifications is a runtime
        // permission, and only while the answer is still open. Granted or denied states go
        // straight to applyAudio.
        if (wantsNotification && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (getPermissionState("notifications") == PermissionState.PROMPT || getPermissionState("notifications") == PermissionState.PROMPT_WITH_RATIONALE)) {
            requestPermissionForAlias("notifications", call, "notificationResult");
            return;
        }
        applyAudio(call);
    }

    @PermissionCallback
    private void notificationResult(PluginCall call) { applyAudio(call); }

    private void applyAudio(PluginCall call) {
        execute(call, () -> { AudioRuntime.get(getContext()).configure(call.getObject("config", new JSObject())); call.resolve(snapshot()); });
    }

    @PluginMethod
    public void stopAudio(PluginCall call) {
        // An empty message is passed, unlike the workspace-reopen pause, which gives a reason.
        execute(call, () -> { AudioRuntime.get(getContext()).pauseAll(""); call.resolve(snapshot()); });
    }

    @PluginMethod
    public void timer(PluginCall call) {
        // Treated as "pause" when no action is given.
        execute(call, () -> { PracticeStore.get(getContext()).clock(call.getString("action", "pause"), call.getObject("data", new JSObject())); call.resolve(snapshot()); });
    }

    @PluginMethod
    public void logPractice(PluginCall call) {
        execute(call, () -> { PracticeStore.get(getContext()).manual(call.getObject("data", new JSObject())); call.resolve(snapshot()); });
    }

    @PluginMethod
    public void restoreBackup(PluginCall call) {
        execute(call, () -> {
            final String text = call.getString("text", "");
            if (text.getBytes(StandardCharsets.UTF_8).length > MAX_BACKUP) throw new IllegalArgumentException("Choose a backup smaller than 16 MB");
            // Restores first and pauses audio afterwards, so the returned snapshot reflects the
            // restored data with playback stopped.
            PracticeStore.get(getContext()).restore(text);
            AudioRuntime.get(getContext()).pauseAll("");
            call.resolve(snapshot());
        });
    }

    @PluginMethod
    public void exportBackup(PluginCall call) {
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "Cadence-practice.json");
        startActivityForResult(call, intent, "exportResult");
    }

    @ActivityCallback
    private void exportResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        execute(call, () -> {
            // The backup text is built on the worker only after the picker returns, so it matches
            // the data at the moment of saving.
            final String backup = PracticeStore.get(getContext()).exportBackup();
            try (OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData(), "wt")) {
                if (output == null) throw new IOException("The selected file could not be opened");
                output.write(backup.getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
            call.resolve(new JSObject().put("saved", true));
        });
    }

    @PluginMethod
    public void importBackup(PluginCall call) {
        // The broad type lets pickers list all files, while the extra MIME list narrows them to
        // JSON, plain text and generic binary.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/json", "text/plain", "application/octet-stream" });
        startActivityForResult(call, intent, "importResult");
    }

    @ActivityCallback
    private void importResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        execute(call, () -> {
            try (InputStream input = getContext().getContentResolver().openInputStream(result.getData().getData());
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException("The selected backup could not be opened");
                final byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked before each chunk is appended, so the buffer never exceeds the
                    // limit. For example, 15,995,000 buffered plus 8,192 read gives 16,003,192,
                    // which fails.
                    if (buffer.size() + read > MAX_BACKUP) throw new IOException("Choose a backup smaller than 16 MB");
                    buffer.write(chunk, 0, read);
                }
                final String text = buffer.toString("UTF-8");
                // Text that is not a JSON object throws JSONException, which execute turns into a
                // rejection carrying that message.
                final JSONObject parsed = new JSONObject(text);
                // Requires app "Cadence", version exactly 1 (a missing version reads as 0) and a
                // state object that contains a history array.
                if (!"Cadence".equals(parsed.optString("app")) || parsed.optInt("version") != 1
                        || parsed.optJSONObject("state") == null || parsed.getJSONObject("state").optJSONArray("history") == null) {
                    throw new IOException("This is not a Cadence practice backup");
                }
                // Only validates and reports. The unchanged text and the number of history entries
                // go back to the caller, and nothing is written to the store here.
                call.resolve(new JSObject().put("text", text).put("entries", parsed.getJSONObject("state").getJSONArray("history").length()));
            }
        });
    }

    @PluginMethod
    public void setAppearance(PluginCall call) {
        getBridge().executeOnMainThread(() -> { ((MainActivity) getActivity()).applyAppearance(Boolean.TRUE.equals(call.getBoolean("dark", false))); call.resolve(); });
    }

    @PluginMethod
    public void rendererReady(PluginCall call) {
        getBridge().executeOnMainThread(() -> { ((MainActivity) getActivity()).rendererReady(Boolean.TRUE.equals(call.getBoolean("usable", false))); call.resolve(); });
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        // The checkpoint runs synchronously on the calling thread, not through the worker, so it
        // completes before the activity is asked to finish.
        PracticeStore.get(getContext()).checkpoint();
        getActivity().runOnUiThread(() -> { getActivity().finish(); call.resolve(); });
    }

    @Override
    protected void handleOnResume() {
        // Only the flag is restored; the epoch stays raised, so notes captured before the pause
        // remain dropped.
        synchronized (liveLock) { foreground = true; }
    }

    @Override
    protected void handleOnPause() {
        // Clearing the flag, raising the epoch and stopping live notes all happen under the lock,
        // so no queued noteOn can start a note in between.
        synchronized (liveLock) {
            foreground = false;
            touchEpoch++;
            AudioRuntime.get(getContext()).stopLive();
        }
        // The checkpoint runs outside the lock, so a long save does not hold up queued note tasks
        // waiting for it.
        PracticeStore.get(getContext()).checkpoint();
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (liveLock) {
            foreground = false;
            touchEpoch++;
            AudioRuntime.get(getContext()).stopLive();
        }
        PracticeStore.get(getContext()).checkpoint();
        // Tasks already queued still run, but the executor refuses any new ones after this.
        worker.shutdown();
    }
}
