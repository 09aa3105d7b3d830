// Stand-in, not a defect: Robolectric has no system WebView. This shadow extends Robolectric's
// ShadowWebView so that a WebView package above Capacitor's minimum is installed, and so that
// postVisualStateCallback is answered on the next main-loop turn, as a committed frame would be.
package com.pribefen.practice.android.stubs;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class CommittingWebViewStandIn extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        final PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.135";
        return info;
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
