package com.pribefen.practice.android;

import android.Manifest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric and plays its web layer: each line of the JSON-lines file named
 * by -Dcalls is a bridge message, posted to androidBridge; each reply and window event is printed.
 * Run with: mvn -q test -Dtest=Launcher -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        final String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) throw new IllegalArgumentException("Name the bridge messages with -Dcalls=FILE");
        // The notifications permission counts as allowed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        final Host host = Host.launch();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            host.post(line);
            host.reply(new JSONObject(line).getString("callbackId"));
            for (; printed < host.scripts.size(); printed++) System.out.println("< " + host.scripts.get(printed));
        }
        if (host.service != null) host.service.destroy();
    }
}
