package com.belvirel.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private final Application app = new Device().app;

    @Test
    public void configIsKeptEncryptedAndRemoved() throws Exception {
        TrackingSecureStore.put(app, "tracking_config", "{\"accessToken\":\"secret-token\",\"active\":true}");
        assertEquals("{\"accessToken\":\"secret-token\",\"active\":true}", TrackingSecureStore.get(app, "tracking_config", "{}"));
        assertFalse(app.getSharedPreferences("recc_courier_tracking", 0).getAll().toString().contains("secret-token"));

        TrackingSecureStore.remove(app, "tracking_config");
        assertEquals("{}", TrackingSecureStore.get(app, "tracking_config", "{}"));
    }

    @Test
    public void queueKeepsPointsEncryptedInRecordedOrderOnceEach() throws Exception {
        GpsQueueDb queue = new GpsQueueDb(app);
        queue.enqueue(point("b", 2000));
        queue.enqueue(point("c", 1000));
        queue.enqueue(point("a", 2000));
        queue.enqueue(point("c", 3000).put("lat", 0));

        List<JSONObject> oldest = queue.oldest(200);
        assertEquals(3, oldest.size());
        assertEquals("c", oldest.get(0).getString("event_id"));
        assertEquals(19.43, oldest.get(0).getDouble("lat"), 0);
        assertEquals("a", oldest.get(1).getString("event_id"));
        assertEquals("b", oldest.get(2).getString("event_id"));
        assertEquals(2, queue.oldest(2).size());
        try (Cursor rows = queue.getReadableDatabase().rawQuery("SELECT encrypted_payload FROM gps_queue", null)) {
            while (rows.moveToNext()) assertFalse(rows.getString(0).contains("event_id"));
        }

        queue.removeAccepted(new JSONArray().put("a").put("unknown"));
        assertEquals(2, queue.count());
        assertEquals("c", queue.oldest(200).get(0).getString("event_id"));
        assertEquals("b", queue.oldest(200).get(1).getString("event_id"));
    }

    static JSONObject point(String eventId, long recordedAtMs) throws Exception {
        return new JSONObject().put("event_id", eventId).put("recorded_at_ms", recordedAtMs).put("lat", 19.43).put("lng", -99.13);
    }
}
