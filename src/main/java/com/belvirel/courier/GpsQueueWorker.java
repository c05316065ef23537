/*
 * Background WorkManager job that drains the encrypted GPS queue to the server. It loads the
 * stored tracking_config and needs an https base URL and an access token, otherwise it fails
 * without retry. Each loop takes up to 200 of the oldest points, POSTs them as {"points": [...]},
 * and deletes the IDs the server lists as accepted. An empty acceptance or any exception ends the
 * run with retry. Once the queue is empty the run succeeds and drops the config if tracking is no
 * longer active.
 */
package com.belvirel.courier;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GpsQueueWorker extends Worker {
    public GpsQueueWorker(Context context, WorkerParameters params) { super(context, params); }

    @Override
    public Result doWork() {
        GpsQueueDb queue = new GpsQueueDb(getApplicationContext());
        try {
            JSONObject config = new JSONObject(TrackingSecureStore.get(getApplicationContext(), "tracking_config", "{}"));
            // Strips one trailing slash, so a base URL ending in "/" still joins the path with a
            // single slash.
            String baseUrl = config.optString("apiBaseUrl", "").replaceAll("/$", "");
            String accessToken = config.optString("accessToken", "");
            // Returns failure rather than retry, since rerunning cannot supply a missing URL or
            // token.
            if (!baseUrl.startsWith("https://") || accessToken.isEmpty()) return Result.failure();

            // Each pass must delete at least one row to continue; an empty acceptance returns
            // retry instead of looping on the same batch.
            while (queue.count() > 0) {
                List<JSONObject> batch = queue.oldest(200);
                JSONArray points = new JSONArray();
                for (JSONObject point : batch) {
                    JSONObject envelope = new JSONObject(point.toString());
                    // recorded_at_ms is the value used for the local recorded_at column and is not
                    // sent in the payload.
                    envelope.remove("recorded_at_ms");
                    points.put(envelope);
                }
                JSONObject response = request(baseUrl + "/api/comms/gps/sync", accessToken,
                    config.optString("deviceId", ""), new JSONObject().put("points", points));
                JSONArray accepted = response.optJSONArray("accepted_event_ids");
                // The batch stays queued, so the next run resends the same points.
                if (accepted == null || accepted.length() == 0) return Result.retry();
                queue.removeAccepted(accepted);
            }
            // The config is kept while "active" is true, so later runs can still authenticate; it
            // is deleted only after the queue is fully drained.
            if (!config.optBoolean("active", false)) TrackingSecureStore.remove(getApplicationContext(), "tracking_config");
            return Result.success();
        } catch (Exception exception) {
            // Non-2xx responses also arrive here, because request throws on them.
            Log.w("ReccCourierGps", "Offline GPS queue will retry", exception);
            return Result.retry();
        } finally {
            // A new helper is opened on every run, so it is closed on every exit path.
            queue.close();
        }
    }

    /**
     * POSTs the JSON body with bearer token and device ID headers and 8 s connect and 10 s read
     * timeouts. A 2xx response with an empty body yields an empty object, which doWork treats as
     * retry because accepted_event_ids is missing.
     */
    private JSONObject request(String urlValue, String token, String deviceId, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlValue).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-Device-Id", deviceId);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            // The error stream can be null, which the null check below allows for.
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder text = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    // readLine drops line breaks, which does not change how the JSON parses.
                    String line; while ((line = reader.readLine()) != null) text.append(line);
                }
            }
            if (status < 200 || status >= 300) throw new IllegalStateException("GPS sync returned HTTP " + status + ": " + text);
            return text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
        } finally {
            connection.disconnect();
        }
    }
}
