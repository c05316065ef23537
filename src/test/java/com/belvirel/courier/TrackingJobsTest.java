package com.belvirel.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeliveryApiStub;
import stubs.Device;

/**
 * Tracking, status, the offline queue, background upload and battery settings, through the bridge,
 * the service, the queue and WorkManager as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    private DeliveryApiStub api;
    private Device device;
    private GpsQueueDb queue;

    @Before
    public void launch() throws Exception {
        api = new DeliveryApiStub("token");
        api.start();
        api.trust();
        device = new Device().launch();
        queue = new GpsQueueDb(device.app);
    }

    @After
    public void shutDown() {
        device.shutDown();
        api.stop();
    }

    private JSONObject options() throws Exception {
        return new JSONObject().put("apiBaseUrl", api.url()).put("accessToken", "token").put("deviceId", "device-7")
            .put("orderCodes", new JSONArray().put("RC-1"));
    }

    private void startTracking() throws Exception {
        device.answerPermissions(true);
        device.call("startTracking", options());
    }

    private JSONObject config() throws Exception {
        return new JSONObject(TrackingSecureStore.get(device.app, "tracking_config", "{}"));
    }

    private List<String> syncedIds() {
        return new ArrayList<>(api.synced.keySet());
    }

    private JSONObject lastPing() {
        return api.pings.get(api.pings.size() - 1);
    }

    @Test
    public void startTrackingAsksForPermissionsThenStartsTheService() throws Exception {
        assertNull(device.call("startTracking", options()));
        List<String> asked = Arrays.asList(shadowOf(device.activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Device.PERMISSIONS)));
        device.answerPermissions(false);
        assertFalse(device.lastReply().getBoolean("success"));
        assertNull(device.service());

        device.call("startTracking", options());
        device.answerPermissions(true);
        assertEquals("{\"running\":true}", device.lastReply().getJSONObject("data").toString());
        assertNotNull(device.service());
        assertEquals("[\"RC-1\"]", config().getJSONArray("order_codes").toString());
        assertTrue(config().getBoolean("active"));
    }

    @Test
    public void startTrackingRejectsAnIncompleteConfigBeforeAnyServiceStarts() throws Exception {
        device.answerPermissions(true);
        for (JSONObject bad : new JSONObject[] {
                options().put("apiBaseUrl", api.url().replace("https", "http")), options().put("accessToken", ""),
                options().put("orderCodes", new JSONArray()) }) {
            assertFalse(device.call("startTracking", bad).getBoolean("success"));
        }
        assertNull(device.service());
    }

    @Test
    public void fixesReachThePingUnlessInaccurateOrTooSoonAndTooClose() throws Exception {
        startTracking();
        device.fix(19.4300, -99.1300, 8, 0);
        assertEquals(1, api.pings.size());
        JSONObject ping = lastPing();
        assertEquals(19.43, ping.getDouble("lat"), 1e-9);
        assertEquals(-99.13, ping.getDouble("lng"), 1e-9);
        assertEquals("[\"RC-1\"]", ping.getJSONArray("order_codes").toString());
        assertEquals("device-7", ping.getString("device_id"));
        assertFalse(ping.has("recorded_at_ms"));

        device.fix(19.4310, -99.1300, 151, 5);
        device.fix(19.43007, -99.1300, 8, 10);
        assertEquals(1, api.pings.size());
        device.fix(19.43014, -99.1300, 8, 5);
        device.fix(19.43020, -99.1300, 8, 35);
        assertEquals(3, api.pings.size());
        assertEquals(19.4302, lastPing().getDouble("lat"), 1e-9);
    }

    @Test
    public void fixesReachThePingWhenLocationIsTurnedOnAfterTheStart() throws Exception {
        shadowOf(device.app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        startTracking();
        shadowOf(device.app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        device.fix(19.43, -99.13, 8, 0);
        assertEquals(1, api.pings.size());
    }

    @Test
    public void offlinePointsAreQueuedAndANewPointJoinsTheBacklog() throws Exception {
        startTracking();
        api.stop();
        device.fix(19.43, -99.13, 8, 0);
        assertEquals(1, queue.count());
        assertEquals(0, api.pings.size());

        api.start();
        device.fix(19.44, -99.13, 8, 40);
        assertEquals(0, queue.count());
        assertEquals(2, api.synced.size());
        assertEquals(syncedIds().get(1), lastPing().getString("event_id"));
        assertEquals(1, api.pings.size());
    }

    @Test
    public void reconnectFlushesTheBacklogInOrderAndKeepsWhatIsNotAccepted() throws Exception {
        startTracking();
        api.stop();
        device.network(false);
        device.fix(19.43, -99.13, 8, 0);
        device.fix(19.44, -99.13, 8, 40);
        queue.enqueue(new JSONObject().put("event_id", "no-position").put("recorded_at_ms", 1));
        List<JSONObject> backlog = queue.oldest(200);

        api.start();
        device.network(true);
        assertEquals(Arrays.asList(backlog.get(1).getString("event_id"), backlog.get(2).getString("event_id")), syncedIds());
        assertEquals("no-position", queue.oldest(200).get(0).getString("event_id"));
        assertEquals(1, queue.count());
        assertEquals(backlog.get(2).getString("event_id"), lastPing().getString("event_id"));
    }

    @Test
    public void getStatusFollowsTheService() throws Exception {
        assertFalse(device.call("getStatus", new JSONObject()).getJSONObject("data").getBoolean("running"));
        startTracking();
        assertTrue(device.call("getStatus", new JSONObject()).getJSONObject("data").getBoolean("running"));
    }

    @Test
    public void stopSendsAnOfflinePingAndRemovesTheConfigWhenNothingIsLeft() throws Exception {
        startTracking();
        device.fix(19.43, -99.13, 8, 0);
        assertEquals("{\"stopping\":true}", device.call("stopTracking", new JSONObject()).getJSONObject("data").toString());
        assertFalse(lastPing().getBoolean("is_online"));
        assertEquals(0, lastPing().getJSONArray("order_codes").length());
        assertNull(device.service());
        assertFalse(TrackingForegroundService.isRunning());
        assertEquals("{}", config().toString());
    }

    @Test
    public void stopHandsLeftoverPointsToWorkManagerThatUploadsThemWhenOnline() throws Exception {
        startTracking();
        api.stop();
        device.network(false);
        device.fix(19.43, -99.13, 8, 0);
        device.call("stopTracking", new JSONObject());
        assertNull(device.service());
        assertFalse(config().getBoolean("active"));
        List<WorkInfo> work = WorkManager.getInstance(device.app).getWorkInfosForUniqueWork("recc-gps-queue").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        api.start();
        device.network(true);
        device.runWork();
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(device.app).getWorkInfoById(work.get(0).getId()).get().getState());
        assertEquals(1, api.synced.size());
        assertEquals(0, queue.count());
        assertEquals("{}", config().toString());
    }

    @Test
    public void restartResumesAnActiveStoredConfigAndStopsOtherwise() throws Exception {
        device.answerPermissions(true);
        device.restartService();
        assertNull(device.service());
        JSONObject stored = options().put("order_codes", new JSONArray().put("RC-1")).put("active", false);
        TrackingSecureStore.put(device.app, "tracking_config", stored.toString());
        device.restartService();
        assertNull(device.service());
        assertFalse(TrackingForegroundService.isRunning());

        TrackingSecureStore.put(device.app, "tracking_config", stored.put("active", true).toString());
        device.restartService();
        assertTrue(TrackingForegroundService.isRunning());
        device.fix(19.43, -99.13, 8, 0);
        assertEquals("[\"RC-1\"]", lastPing().getJSONArray("order_codes").toString());
    }

    private ListenableWorker.Result runWorker() {
        return TestWorkerBuilder.from(device.app, GpsQueueWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    @Test
    public void workerRetriesOnRefusalsAndFailsWithoutConfig() throws Exception {
        queue.enqueue(new JSONObject().put("event_id", "no-position").put("recorded_at_ms", 1));
        assertEquals(ListenableWorker.Result.failure(), runWorker());

        JSONObject config = new JSONObject().put("apiBaseUrl", api.url() + "/").put("accessToken", "token").put("active", true);
        TrackingSecureStore.put(device.app, "tracking_config", config.toString());
        assertEquals(ListenableWorker.Result.retry(), runWorker());

        queue.removeAccepted(new JSONArray().put("no-position"));
        queue.enqueue(SecureStorageTest.point("e1", 2));
        TrackingSecureStore.put(device.app, "tracking_config", config.put("accessToken", "expired").toString());
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertEquals(1, queue.count());

        TrackingSecureStore.put(device.app, "tracking_config", config.put("accessToken", "token").toString());
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(0, queue.count());
        assertTrue(config().getBoolean("active"));
    }

    @Test
    public void openBatterySettingsStartsTheSettingsScreenOrRejects() throws Exception {
        assertTrue(device.call("openBatterySettings", new JSONObject()).getBoolean("success"));
        Intent intent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(device.app).checkActivities(true);
        assertFalse(device.call("openBatterySettings", new JSONObject()).getBoolean("success"));
    }
}
