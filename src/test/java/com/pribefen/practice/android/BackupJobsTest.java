/*
 * Covers the plugin's calls that go through the system document picker, together with
 * restoreBackup and openReference. pick posts a call, pumps until the activity has started an
 * activity for result, answers that picker with a file URI or a cancel, and then collects the
 * reply. The picker intent is kept in lastPicker so a test can check the suggested title and type.
 * Files live in the app's files directory and are read back to check what the plugin wrote.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 11 to 14: backups, the study file and reference links. */
public class BackupJobsTest extends HostedTest {
    /**
     * A valid backup with one history entry of 60 seconds. Tests change the 60 to 0 to produce an
     * invalid entry.
     */
    private static final String BACKUP = "{\"app\":\"Cadence\",\"version\":1,\"state\":{\"history\":["
            + "{\"name\":\"Etude\",\"date\":\"2026-12-01T10:00:00.000Z\",\"seconds\":60}]}}";

    /**
     * Overwritten by each pick, so it always holds the most recent picker intent.
     */
    private Intent lastPicker;

    /** Starts a picker call and answers the document picker with a file, or cancels it. */
    private JSObject pick(String method, String options, File file) {
        // This uses send, because the reply only comes after the picker returns a result.
        final String id = host.send(method, options);
        final ShadowActivity activity = shadowOf(host.activity);
        await("the document picker", () -> activity.peekNextStartedActivityForResult() != null);
        final ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        lastPicker = picker.intent;
        // A null file answers RESULT_CANCELED with no data intent. Otherwise the answer is
        // RESULT_OK with a file URI for the chosen file.
        activity.receiveResult(picker.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        return host.reply(id);
    }

    private File file(String name, String text) throws Exception {
        // Writing replaces any earlier content in the file of that name.
        final File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void exportBackupWritesThePickedFile() throws Exception {
        // Five minutes logged appear in the backup as 300 seconds (5 × 60).
        ok("logPractice", "{\"data\":{\"minutes\":5}}");
        // The target starts with longer text. The parse below would fail if the backup had
        // overwritten only the beginning of it and left the tail.
        final File target = file("backup.json", "a much longer earlier file that the backup replaces entirely");
        final JSObject saved = pick("exportBackup", "{}", target);
        assertTrue(saved.toString(), saved.getJSObject("data").getBool("saved"));
        assertEquals("Cadence-practice.json", lastPicker.getStringExtra(Intent.EXTRA_TITLE));
        final JSONObject backup = new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertEquals("Cadence", backup.getString("app"));
        assertEquals(300, backup.getJSONObject("state").getJSONArray("history").getJSONObject(0).getInt("seconds"));

        // A cancelled picker is still a successful reply, with cancelled set in its data.
        assertTrue(pick("exportBackup", "{}", null).getJSObject("data").getBool("cancelled"));
    }

    @Test
    public void importReadsABackupThatRestoreApplies() throws Exception {
        // importBackup only reads and counts the entries. Nothing changes until restoreBackup is
        // given the returned text.
        final JSObject read = pick("importBackup", "{}", file("in.json", BACKUP)).getJSObject("data");
        assertEquals(1, read.getInt("entries"));
        // JSONObject.quote turns the backup text into a JSON string for the text option.
        final JSObject restored = ok("restoreBackup", "{\"text\":" + JSONObject.quote(read.getString("text")) + "}");
        assertEquals("Etude", restored.getJSONObject("state").getJSONArray("history").getJSONObject(0).getString("name"));
        // The restore moves the generation to 1 and leaves one row in the recovery table.
        assertEquals(1, restored.getInt("generation"));
        assertEquals(1, count("SELECT COUNT(*) FROM recovery"));

        // A file from another app is refused at import, as an error reply.
        final JSObject foreign = pick("importBackup", "{}", file("other.json", "{\"app\":\"Other\",\"version\":1}"));
        assertEquals("This is not a Cadence practice backup", foreign.getJSObject("error").getString("message"));
        // An entry of 0 seconds is refused as invalid, and a document from another app is refused
        // as not a backup.
        assertEquals("Invalid journal entry in backup", refused("restoreBackup",
                "{\"text\":" + JSONObject.quote(BACKUP.replace("\"seconds\":60", "\"seconds\":0")) + "}"));
        assertEquals("Choose a Cadence JSON backup", refused("restoreBackup", "{\"text\":\"{\\\"app\\\":\\\"Other\\\"}\"}"));
        // History still holds the one entry restored earlier, so neither refused restore replaced
        // state.
        assertEquals("the refused restores changed nothing", 1,
                ok("getSnapshot", "{}").getJSONObject("state").getJSONArray("history").length());
    }

    @Test
    public void exportStudyWritesTheMidiBytesUnderASanitisedName() throws Exception {
        // The first eight bytes of a standard MIDI file header, sent Base64-encoded and expected
        // back byte for byte.
        final byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6 };
        final File target = file("study.mid", "");
        final JSObject saved = pick("exportStudy", "{\"name\":\"My Song!\",\"data\":\""
                + Base64.encodeToString(midi, Base64.NO_WRAP) + "\"}", target);
        assertTrue(saved.toString(), saved.getJSObject("data").getBool("saved"));
        // "My Song!" becomes "My_Song_.mid": the space and the exclamation mark each become an
        // underscore, and the extension is added.
        assertEquals("My_Song_.mid", lastPicker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("audio/midi", lastPicker.getType());
        assertArrayEquals(midi, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void openReferenceOpensOnlyWebLinks() {
        // An https link is handed to the system as an ACTION_VIEW intent carrying the same URL.
        ok("openReference", "{\"url\":\"https://example.org/scales\"}");
        final Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/scales", browser.getDataString());
        // A file URL and a bare word are both refused with the same message.
        assertEquals("Only web reference links are supported", refused("openReference", "{\"url\":\"file:///etc/hosts\"}"));
        assertEquals("Only web reference links are supported", refused("openReference", "{\"url\":\"scales\"}"));
    }
}
