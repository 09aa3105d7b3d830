/*
 * Hosts the web workspace in a Capacitor bridge activity and keeps the system splash screen as a
 * launch cover until the WebView has drawn a frame or five seconds pass, then fades it out.
 * rendererReady starts the reveal, revealWorkspace runs the fade, and finishLaunch ends the
 * launch: it removes the cover and repaints the window, and only its first call has effect.
 * Touches, pausing and the timeout can also end the launch through finishLaunch. Window, WebView
 * and system bar colours follow a dark flag that is painted only once the cover is released.
 * Fullscreen is allowed only while resumed and out of multi-window mode, and its state is reported
 * to the page as a window event.
 */
package com.pribefen.practice.android;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    private static final long LAUNCH_COVER_TIMEOUT_MS = 5_000L;
    private static final long LAUNCH_FADE_MS = 230L;

    private boolean fullscreen;
    private boolean resumed;
    private boolean workspaceDark;
    /**
     * Set once by finishLaunch and never cleared; it stops every later reveal, removal or repaint
     * deferral.
     */
    private boolean launchCoverReleased;
    /**
     * True only while the fade-out runs; finishLaunch clears it.
     */
    private boolean launchCoverExiting;
    /**
     * Splash view handed over by the exit listener; null until then and again after removal.
     */
    private SplashScreenViewProvider launchCover;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed and the plugin registered before super.onCreate, which
        // creates the bridge and its WebView.
        final SplashScreen splash = SplashScreen.installSplashScreen(this);
        registerPlugin(CadencePlugin.class);
        super.onCreate(savedInstanceState);
        // Without a bridge there is no WebView to style or reveal, so setup stops here.
        if (bridge == null) return;
        EdgeToEdge.enable(this);
        // Font scale maps to a percent text zoom; for example, a scale of 1.3 becomes 130.
        final Configuration configuration = getResources().getConfiguration();
        // Apply Android's font scale before the first WebView layout.
        bridge.getWebView().getSettings().setTextZoom(Math.round(configuration.fontScale * 100f));
        // Starts from the system night mode; applyAppearance may replace this choice later.
        workspaceDark = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        paintWindow(workspaceDark);
        splash.setOnExitAnimationListener(view -> {
            // If the launch already finished, drop the cover at once; otherwise
            // keep it until the workspace is ready to be revealed.
            if (launchCoverReleased) {
                view.remove();
            } else {
                launchCover = view;
            }
        });
        // Never let the cover outlive a stalled renderer.
        getWindow()
                .getDecorView()
                .postDelayed(this::finishLaunch, LAUNCH_COVER_TIMEOUT_MS);
        // The callback is always enabled, so the default back action never runs; each press is
        // forwarded to the page as a cadenceBack window event.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                bridge.triggerWindowJSEvent("cadenceBack");
            }
        });
    }

    /**
     * After the cover is gone, only a usable report goes on, so reportFullyDrawn can still be
     * issued. Otherwise it waits for the WebView to commit its next frame, then reveals on the
     * following animation frame and reports fully drawn only if usable.
     */
    void rendererReady(boolean usable) {
        if (launchCoverReleased && !usable) return;
        final WebView view = bridge.getWebView();
        // Reveal the workspace once the WebView has committed its next frame.
        view.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                view.postOnAnimation(() -> {
                    revealWorkspace();
                    if (usable) reportFullyDrawn();
                });
            }
        });
    }

    private void revealWorkspace() {
        // Only one exit fade may run, and none after release.
        if (launchCoverReleased || launchCoverExiting) return;
        // With no cover handed over yet, the activity not resumed, or animators turned off
        // system-wide, the cover is dropped without animation; areAnimatorsEnabled exists only
        // from API 26.
        if (launchCover == null || !resumed
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled())) {
            finishLaunch();
            return;
        }
        launchCoverExiting = true;
        final View view = launchCover.getView();
        final View icon = launchCover.getIconView();
        // The icon fades and shrinks to 94 percent over 170 ms while the whole cover fades over
        // 230 ms, so the icon is gone first; the cover's end action then completes the launch.
        final PathInterpolator easing = new PathInterpolator(0.24f, 0.65f, 0.31f, 1f);
        icon.animate()
                .alpha(0f)
                .scaleX(0.94f)
                .scaleY(0.94f)
                .setDuration(170)
                .setInterpolator(easing)
                .start();
        view.animate()
                .alpha(0f)
                .setDuration(LAUNCH_FADE_MS)
                .setInterpolator(easing)
                .withEndAction(this::finishLaunch)
                .start();
    }

    /**
     * The timeout, the fade's end, a touch, onPause and an unanimated reveal can all call this;
     * the first call releases the cover and later calls return at once.
     */
    private void finishLaunch() {
        if (launchCoverReleased) return;
        launchCoverReleased = true;
        launchCoverExiting = false;
        // Cancel running fades before removing the cover.
        if (launchCover != null) {
            launchCover.getView().animate().cancel();
            launchCover.getIconView().animate().cancel();
            launchCover.remove();
            launchCover = null;
        }
        // Apply the appearance chosen while the cover was showing.
        paintWindow(workspaceDark);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch during the exit fade ends the launch at once.
        if (launchCoverExiting && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            finishLaunch();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Records the page's chosen theme; while the cover shows, the theme is only stored, and
     * finishLaunch paints it later.
     */
    void applyAppearance(boolean dark) {
        workspaceDark = dark;
        if (launchCoverReleased) paintWindow(dark);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored dark flag after a configuration change, but only once the launch
        // cover is gone.
        if (bridge != null && launchCoverReleased) paintWindow(workspaceDark);
    }

    /**
     * Paints one colour on every layer, from the window background to the WebView. Status and
     * navigation bars take the light appearance only when the palette is not dark.
     */
    private void paintWindow(boolean dark) {
        final int colour = getColor(dark ? R.color.cadence_night : R.color.cadence_paper);
        getWindow().setBackgroundDrawable(new ColorDrawable(colour));
        getWindow().getDecorView().setBackgroundColor(colour);
        findViewById(android.R.id.content).setBackgroundColor(colour);
        bridge.getWebView().setBackgroundColor(colour);
        final WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        bars.setAppearanceLightStatusBars(!dark);
        bars.setAppearanceLightNavigationBars(!dark);
    }

    /**
     * Availability is false in multi-window mode; this object is serialised into the
     * cadenceFullscreen event.
     */
    JSObject fullscreenState() {
        return new JSObject()
                .put("available", !isInMultiWindowMode())
                .put("enabled", fullscreen);
    }

    /**
     * Enters fullscreen only while resumed and not in multi-window mode; bars
     * can be brought back transiently by a swipe.
     */
    void setFullscreen(boolean requested) {
        // A request made while paused or in multi-window mode resolves to off; if the result is
        // unchanged, the method returns before touching the bars or notifying the page.
        final boolean next = requested && resumed && !isInMultiWindowMode();
        if (next == fullscreen) return;
        fullscreen = next;
        final WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        final int bars = WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars();
        controls.setSystemBarsBehavior(next
                ? WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                : WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
        if (next) controls.hide(bars); else controls.show(bars);
        dispatchFullscreen();
    }

    private void dispatchFullscreen() {
        if (bridge != null) {
            bridge.triggerWindowJSEvent("cadenceFullscreen", fullscreenState().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setFullscreen and revealWorkspace read this flag.
        resumed = true;
    }

    @Override
    public void onPause() {
        // A fade still in progress is ended at once, so the cover is not left half-faded while the
        // activity is paused.
        if (launchCoverExiting) finishLaunch();
        resumed = false;
        // Leaving the activity always restores the system bars.
        setFullscreen(false);
        super.onPause();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Fullscreen is not offered in multi-window mode.
        if (isInMultiWindowMode && fullscreen) setFullscreen(false); else dispatchFullscreen();
    }
}
