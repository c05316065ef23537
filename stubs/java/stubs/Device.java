// Stand-in for the device and the web layer around the app on Robolectric, shared by the tests and
// the start. It does the host's part and no more: installs the keystore and WebView stand-ins, runs
// the manifest's WorkManager initializer, trusts the API stand-in, launches MainActivity, sends
// plugin calls the way the web layer does (postMessage on the bridge's "androidBridge" interface)
// and reads back the reply, answers the permission dialog, delivers location fixes and network
// callbacks, and runs started services the way the system would: create, start commands, destroy
// once a service stops itself.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.belvirel.courier.MainActivity;
import com.belvirel.courier.TrackingForegroundService;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

public final class Device {
    public static final String[] PERMISSIONS = {
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS" };

    public final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;
    private WebView webView;
    private ServiceController<TrackingForegroundService> service;
    private int startId;
    private int callbackId;
    private ShadowActivity.PermissionsRequest answered;

    /** What the device has before the app starts: the keystore, a WebView, WorkManager's initializer. */
    public Device() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStub());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.belvirel.courier.androidx-startup");
    }

    /** Android launches the app's launcher activity. */
    public Device launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((MainActivity) activity).getBridge().getWebView();
        return this;
    }

    /** The web layer calls a plugin method; returns the message the web layer gets back. */
    public JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbackId)).put("pluginId", "CourierTracking")
            .put("methodName", method).put("options", options).put("type", "message");
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle();
        return lastReply();
    }

    /** The last reply the bridge evaluated in the WebView, or null. */
    public JSONObject lastReply() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script == null) return null;
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** The user answers the system's permission dialog (or grants ahead of it). */
    public void answerPermissions(boolean grant) {
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
        else shadowOf(app).denyPermissions(PERMISSIONS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int index = 0; index < results.length; index++) {
            results[index] = app.checkSelfPermission(request.requestedPermissions[index]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** A fix from the GPS provider, some seconds after the previous one. */
    public void fix(double latitude, double longitude, float accuracy, long secondsLater) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(secondsLater));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    /** A network with internet comes up: the callbacks the device would give. */
    public void networkAvailable() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        settle();
    }

    /** The system restarts the sticky service after its process died: a new instance, a null intent. */
    public void restartService() {
        service = Robolectric.buildService(TrackingForegroundService.class).create();
        service.get().onStartCommand(null, 0, ++startId);
        settle();
    }

    public TrackingForegroundService service() { return service == null ? null : service.get(); }

    /**
     * Runs what the app has set going until nothing is left: loopers, the service's network thread,
     * services started or stopped.
     */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            drainNetworkThread();
            if (!deliverServiceCommands()) return;
        }
    }

    private boolean deliverServiceCommands() {
        boolean acted = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(TrackingForegroundService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            acted = true;
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            acted = true;
        }
        return acted;
    }

    // The service sends on one static single-thread executor: a task queued behind the others ends last.
    private static void drainNetworkThread() {
        try {
            Field field = TrackingForegroundService.class.getDeclaredField("networkExecutor");
            field.setAccessible(true);
            ((ExecutorService) field.get(null)).submit(() -> {}).get();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Stops what a run left going, so that the next one starts clean. */
    public void shutDown() {
        settle();
        if (service != null) service.destroy();
        service = null;
    }
}
