// Stand-in for the device's installed WebView, part 1: Robolectric has no WebView provider, so
// ServiceWorkerController.getInstance(), which Capacitor's Bridge calls, would throw. This shadow
// hands out a controller that takes the bridge's client and does nothing with it. Registered in
// src/test/resources/robolectric.properties; Device's constructor sets the WebView package (part 2).
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            // Returns null here, while Android's controller gives a settings object for service
            // workers.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            // The client is dropped here, while Android keeps it and calls it for service worker
            // requests.
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
