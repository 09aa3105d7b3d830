/*
 * Checks what MainActivity shows and sends around launch: window colours, the back event, the
 * renderer cover and fullscreen. window reads the colour of the decor view's background. frames
 * advances the main looper's clock so that delayed tasks become due without real waiting. Colours
 * are compared with the app's own colour resources.
 */
package com.pribefen.practice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 4: launch, renderer ready, appearance and fullscreen. */
public class LaunchTest extends HostedTest {
    private int window() {
        return ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor();
    }

    private int colour(int id) {
        return app.getColor(id);
    }

    private void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchPaintsTheSystemAppearanceAndSendsBackToThePage() {
        assertEquals(colour(R.color.cadence_paper), window());
        // The content view is painted in the same paper colour as the window.
        assertEquals(colour(R.color.cadence_paper), ((ColorDrawable) host.activity.getWindow().getDecorView()
                .findViewById(android.R.id.content).getBackground()).getColor());
        // Back is sent to the page as a cadenceBack window event instead of finishing the
        // activity.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.pump();
        assertTrue(sawScript("triggerEvent(\"cadenceBack\", \"window\")"));
        assertFalse(host.activity.isFinishing());

        // The first activity is destroyed before relaunching under the night qualifier, which
        // makes the system appearance dark.
        host.controller.destroy();
        RuntimeEnvironment.setQualifiers("+night");
        host = Host.launch();
        assertEquals(colour(R.color.cadence_night), window());
    }

    @Test
    public void rendererReadyRevealsTheAppearanceChosenUnderTheCover() {
        ok("setAppearance", "{\"dark\":true}");
        // While the cover shows, the dark choice is recorded but not painted.
        assertEquals("recorded only while the cover shows", colour(R.color.cadence_paper), window());
        ok("rendererReady", "{\"usable\":true}");
        // The window changes only after 50 ms of looper time has passed following rendererReady.
        frames(50);
        assertEquals(colour(R.color.cadence_night), window());
        // Once the cover is gone, setAppearance repaints at once.
        ok("setAppearance", "{\"dark\":false}");
        assertEquals(colour(R.color.cadence_paper), window());
    }

    @Test
    public void theTimeoutReleasesTheCoverOfAStalledRenderer() {
        ok("setAppearance", "{\"dark\":true}");
        // Without rendererReady, the cover is still up at 4.9 s and is gone by 5.1 s.
        frames(4_900);
        assertEquals(colour(R.color.cadence_paper), window());
        frames(200);
        assertEquals(colour(R.color.cadence_night), window());
    }

    @Test
    public void fullscreenIsReportedSentAsAnEventAndDroppedOnPause() throws Exception {
        JSObject state = ok("getFullscreen", "{}");
        assertTrue(state.getBoolean("available"));
        assertFalse(state.getBoolean("enabled"));
        assertTrue(ok("setFullscreen", "{\"enabled\":true}").getBoolean("enabled"));
        // Turning fullscreen on is also sent to the page as a cadenceFullscreen window event.
        assertTrue(sawScript("triggerEvent(\"cadenceFullscreen\", \"window\", {\"available\":true,\"enabled\":true})"));

        // Pausing drops fullscreen and sends an event with enabled false.
        host.controller.pause();
        host.pump();
        assertTrue(sawScript("triggerEvent(\"cadenceFullscreen\", \"window\", {\"available\":true,\"enabled\":false})"));
        assertFalse(ok("getFullscreen", "{}").getBoolean("enabled"));
        // While paused, a request to turn fullscreen on succeeds but reports that it is still off.
        assertFalse("a request while paused stays off", ok("setFullscreen", "{\"enabled\":true}").getBoolean("enabled"));
    }
}
