// Stand-in for the device and the web layer around the app on Robolectric, shared by the tests and
// the start. It does the host's part and no more: installs the keystore and WebView stand-ins and
// a WorkManager whose scheduler (work-testing's) runs work while the network is up, launches
// MainActivity, sends plugin calls the way the web layer does (postMessage on the bridge's "androidBridge" interface)
// and reads back the reply, answers the permission dialog, delivers location fixes and network
// callbacks, and runs started services the way the system would: create, start commands, destroy
// once a service stops itself.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import dalvik.system.CloseGuard;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belvirel.courier.MainActivity;
import com.belvirel.courier.TrackingForegroundService;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

public final class Device {
    public static final String[] PERMISSIONS = {
        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS" };

    public final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;
    private WebView webView;
    private ServiceController<TrackingForegroundService> service;
    private int startId;
    private int callbackId;
    private boolean online = true;

    /** What the device has before the app starts: the keystore, a WebView, WorkManager and its scheduler. */
    public Device() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        CloseGuard.setEnabled(false); // as on a device without StrictMode: no reports of unclosed databases
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStub());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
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
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction())) return;
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int index = 0; index < names.length; index++) results[index] = app.checkSelfPermission(names[index]);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** A fix from the GPS provider, some seconds after the previous one. */
    public void fix(double latitude, double longitude, float accuracy, long secondsLater) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(secondsLater));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    /** The device's network with internet comes up or goes away, with the callbacks a device gives. */
    public void network(boolean up) {
        online = up;
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (up) callback.onAvailable(network);
            else callback.onLost(network);
        }
        settle();
    }

    /** The system's job scheduler runs the app's enqueued work when the network is up, as a device would. */
    public void runWork() throws Exception {
        if (online) {
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
            }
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
                CountDownLatch done = new CountDownLatch(1);
                try {
                    if (looper != Looper.getMainLooper() && new Handler(looper).post(done::countDown)) done.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    throw new IllegalStateException(exception);
                }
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
