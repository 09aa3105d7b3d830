// Stand-in, not a defect: Robolectric has no system WebView, so ServiceWorkerController.getInstance()
// throws there. This shadow hands Capacitor's Bridge a controller that does nothing.
package com.pribefen.practice.android.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerStandIn {
    private static final ServiceWorkerController IDLE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return IDLE;
    }
}
