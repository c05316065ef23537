/*
 * Keeps a foreground location service alive while delivery orders are active, turning filtered
 * location fixes into JSON points that are either posted one at a time to a ping endpoint or
 * stored in GpsQueueDb and later sent in batches to a sync endpoint. Location callbacks run on a
 * dedicated HandlerThread, while all HTTP and queue work runs on one shared single-thread
 * executor. The tracking config comes from the start intent or is restored from
 * TrackingSecureStore, and its active flag decides whether a restart resumes tracking. Stopping
 * sends a final offline point and drains the queue, and onDestroy hands any leftover points to a
 * WorkManager job.
 */
package com.belvirel.courier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that reports the courier's location during an active
 * delivery, queuing points locally when they cannot be sent and handing any
 * leftovers to WorkManager.
 */
public final class TrackingForegroundService extends Service implements LocationListener {
  public static final String ACTION_START = "com.belvirel.courier.TRACKING_START";
  public static final String ACTION_STOP = "com.belvirel.courier.TRACKING_STOP";
  private static final String CHANNEL_ID = "recc_active_delivery_location";
  private static final int NOTIFICATION_ID = 4182;
  private static final String TAG = "ReccCourierGps";
  /**
   * Static, so every instance shares one worker thread; its tasks run one at a time in submission
   * order, so live pings, flushes and the final offline point never overlap on the network.
   */
  private static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
  /**
   * Set in onStartCommand after the service goes foreground and cleared in onDestroy; stop() reads
   * it to avoid launching the service just to stop it.
   */
  private static volatile boolean running = false;

  private LocationManager locationManager;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;
  private HandlerThread locationThread;
  private GpsQueueDb queueDb;
  /**
   * Written on the main thread and read from the location thread and the executor, hence volatile.
   */
  private volatile JSONObject config;
  /**
   * Time of the last fix that passed the throttle in onLocationChanged; paired with lastReported
   * to drop near-duplicate fixes.
   */
  private volatile long lastReportAt = 0;
  /**
   * Also used by stopTrackingAndFlush as the position for the final offline point.
   */
  private volatile Location lastReported;
  /**
   * Set for the length of a flush; a call that finds it set returns at once instead of starting a
   * second pass.
   */
  private volatile boolean flushing = false;

  public static boolean isRunning() {
    return running;
  }

  /**
   * The config travels as a string extra. On O and later startForegroundService obliges the
   * service to call startForeground soon, which onStartCommand does before any location or network
   * work.
   */
  public static void start(Context context, JSONObject config) {
    Intent intent = new Intent(context, TrackingForegroundService.class);
    intent.setAction(ACTION_START);
    intent.putExtra("config", config.toString());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  public static void stop(Context context) {
    if (!running) {
      return;
    }
    // ACTION_STOP is routed to stopTrackingAndFlush in onStartCommand; a plain startService
    // suffices because the service is already in the foreground.
    Intent intent = new Intent(context, TrackingForegroundService.class);
    intent.setAction(ACTION_STOP);
    context.startService(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The channel must exist before any notification is built, and the location thread must be
    // started before requestLocationUpdates asks for its looper.
    queueDb = new GpsQueueDb(this);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    createNotificationChannel();
    locationThread = new HandlerThread("recc-location-callback");
    locationThread.start();
    registerNetworkCallback();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted by the system receives a null intent, which is treated as a start
    // so the stored config can be restored.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopTrackingAndFlush();
      return START_NOT_STICKY;
    }

    // A config in the intent replaces the current one; with no extra and no config in memory, the
    // stored one is restored; otherwise the in-memory config is kept.
    if (intent != null && intent.hasExtra("config")) {
      try {
        config = new JSONObject(intent.getStringExtra("config"));
        // Persisting active=true lets a later restart resume tracking instead of stopping.
        config.put("active", true);
        TrackingSecureStore.put(this, "tracking_config", config.toString());
      } catch (Exception exception) {
        Log.e(TAG, "Could not persist tracking configuration", exception);
        stopSelf(startId);
        return START_NOT_STICKY;
      }
    } else if (config == null) {
      try {
        // The default "{}" has no active key, so with nothing stored optBoolean returns false and
        // the service stops.
        config = new JSONObject(TrackingSecureStore.get(this, "tracking_config", "{}"));
        if (!config.optBoolean("active", false)) {
          stopSelf(startId);
          return START_NOT_STICKY;
        }
      } catch (Exception exception) {
        // If parsing fails, config stays null and the order_codes check below stops the service
        // after it has gone foreground.
        Log.e(TAG, "Could not restore tracking configuration", exception);
      }
    }

    // Going foreground before the checks keeps the startForegroundService obligation even on the
    // failure paths that call stopSelf.
    startAsForeground();
    running = true;

    try {
      // A missing or empty order_codes array counts as failure, so tracking only runs while at
      // least one order code is present.
      if (config == null || config.optJSONArray("order_codes") == null || config.optJSONArray("order_codes").length() == 0) {
        throw new IllegalStateException("No hay pedidos activos para el seguimiento");
      }
      requestLocationUpdates();
      // Drains points left queued by an earlier run as soon as tracking starts.
      networkExecutor.execute(() -> flushQueueAndRefreshLastPosition());
      return START_STICKY;
    } catch (Exception exception) {
      Log.e(TAG, "Unable to start location updates", exception);
      updateNotification("Ubicación no disponible. Revisa los permisos del dispositivo.");
      stopSelf(startId);
      return START_NOT_STICKY;
    }
  }

  private void startAsForeground() {
    Notification notification = buildNotification("RECC mantiene el GPS durante tu reparto.");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  @SuppressLint("MissingPermission")
  private void requestLocationUpdates() throws SecurityException {
    // Either permission is enough to register; with only coarse granted the requests still go
    // ahead.
    boolean fineGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    boolean coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!fineGranted && !coarseGranted) {
      throw new SecurityException("Location permission was revoked");
    }

    // Earlier registrations are cleared first. Each provider the device has is requested even while
    // it is switched off, so its updates start once the courier turns location on.
    locationManager.removeUpdates(this);
    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
      // GPS updates at least 5 s and 5 m apart; network updates at least 15 s and 25 m apart, both
      // delivered on locationThread.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 5f, this, locationThread.getLooper());
    }
    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000L, 25f, this, locationThread.getLooper());
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // Fixes without an accuracy value, or with an accuracy radius above 150 m, are dropped.
    if (location == null || !location.hasAccuracy() || location.getAccuracy() > 150f) {
      return;
    }

    long now = System.currentTimeMillis();
    Location previous = lastReported;
    if (previous != null) {
      // A fix is dropped only when it is both under 30 s since the last report and under 12 m from
      // it. Example: 10 s later and 8 m away is dropped; 10 s later and 20 m away is kept; 40 s
      // later and 2 m away is kept.
      boolean recent = now - lastReportAt < 30_000L;
      boolean minimalMovement = location.distanceTo(previous) < 12f;
      if (recent && minimalMovement) {
        return;
      }
    }

    // Stores a copy of the fix rather than the object passed to the callback.
    lastReported = new Location(location);
    lastReportAt = now;
    JSONObject point = toPayload(location);
    // The payload is built on the location thread, while the HTTP call goes to the executor so
    // this callback never blocks on the network.
    networkExecutor.execute(() -> processPoint(point));
  }

  @Override public void onProviderEnabled(String provider) { updateNotification("GPS activo durante el reparto."); }
  @Override public void onProviderDisabled(String provider) { updateNotification("Proveedor " + provider + " desactivado. Activa Ubicación para seguir."); }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) { /* deprecated but retained */ }

  /**
   * recorded_at is the fix time in ISO-8601 UTC. recorded_at_ms is stripped before every send.
   * event_id is a fresh random UUID that the sync response echoes back in accepted_event_ids. If a
   * put fails, the partly filled object is still returned.
   */
  private JSONObject toPayload(Location location) {
    JSONObject point = new JSONObject();
    try {
      point.put("lat", location.getLatitude());
      point.put("lng", location.getLongitude());
      point.put("accuracy", location.getAccuracy());
      point.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
      point.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
      point.put("recorded_at", Instant.ofEpochMilli(location.getTime()).toString());
      point.put("recorded_at_ms", location.getTime());
      point.put("event_id", UUID.randomUUID().toString());
      point.put("order_codes", config == null ? new JSONArray() : config.optJSONArray("order_codes"));
      point.put("is_online", true);
    } catch (Exception exception) {
      Log.e(TAG, "Could not serialize location", exception);
    }
    return point;
  }

  private void processPoint(JSONObject point) {
    try {
      // While anything is queued, new points join the queue and a flush is attempted, so a live
      // ping never goes out ahead of older queued points.
      if (queueDb.count() > 0) {
        queueDb.enqueue(point);
        flushQueueAndRefreshLastPosition();
        return;
      }
      // postLive reports any failure as false, so the point is kept for a later sync.
      if (!postLive(point)) {
        queueDb.enqueue(point);
      }
    } catch (Exception exception) {
      // Also reached when the queue itself throws; a failed enqueue is only logged, and that point
      // is lost.
      Log.e(TAG, "GPS sample could not be transmitted; queuing encrypted point", exception);
      try {
        queueDb.enqueue(point);
      } catch (Exception queueError) {
        Log.e(TAG, "Encrypted GPS queue write failed", queueError);
      }
      updateNotification("Sin conexión. Ubicaciones guardadas cifradas para sincronizar.");
    }
  }

  private boolean postLive(JSONObject point) {
    try {
      // Copying through a string keeps recorded_at_ms on the caller's object, which may still be
      // queued.
      JSONObject body = new JSONObject(point.toString());
      body.remove("recorded_at_ms");
      JSONObject response = request("/api/comms/gps/ping", body);
      // request either returns an object or throws, so any 2xx response counts as delivered.
      return response != null;
    } catch (Exception exception) {
      Log.w(TAG, "Live GPS request failed; sample will be queued", exception);
      return false;
    }
  }

  /**
   * Sends batches of up to 200 points, removes the ids the server accepted, then pings the last
   * point of the batch live. The loop stops when the server accepts none, the live ping fails, or
   * a request throws; remaining points wait for the next trigger such as a new point or a network
   * becoming available.
   */
  private synchronized void flushQueueAndRefreshLastPosition() {
    if (flushing || queueDb == null || queueDb.count() == 0) {
      return;
    }
    flushing = true;
    try {
      while (queueDb.count() > 0) {
        List<JSONObject> batch = queueDb.oldest(200);
        if (batch.isEmpty()) {
          break;
        }
        JSONArray points = new JSONArray();
        for (JSONObject point : batch) {
          JSONObject clean = new JSONObject(point.toString());
          clean.remove("recorded_at_ms");
          points.put(clean);
        }
        JSONObject response = request("/api/comms/gps/sync", new JSONObject().put("points", points));
        if (response == null) {
          break;
        }
        JSONArray accepted = response.optJSONArray("accepted_event_ids");
        // Stopping here keeps a batch that the server accepts none of from being resent in a tight
        // loop.
        if (accepted == null || accepted.length() == 0) {
          break;
        }
        queueDb.removeAccepted(accepted);
        // Refresh the live position with the newest point of the synced batch.
        JSONObject latest = batch.get(batch.size() - 1);
        if (!postLive(latest)) {
          break;
        }
      }
      // The notification changes only when the queue was fully drained.
      if (queueDb.count() == 0) {
        updateNotification("GPS activo. Última ubicación sincronizada.");
      }
    } catch (Exception exception) {
      Log.w(TAG, "GPS queue will retry when the network is available", exception);
    } finally {
      flushing = false;
    }
  }

  private JSONObject request(String path, JSONObject body) throws Exception {
    // A single trailing slash is removed so base + path has no doubled slash. A non-https base or
    // an empty token throws, which callers handle as a failed send.
    String base = config.optString("apiBaseUrl", "").replaceAll("/$", "");
    String token = config.optString("accessToken", "");
    if (!base.startsWith("https://") || token.isEmpty()) {
      throw new IllegalStateException("Tracking server configuration is incomplete");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setRequestMethod("POST");
    // Connect and read time out after 8 s and 10 s, so one stalled request cannot hold the shared
    // executor indefinitely.
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(10000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("X-Device-Id", config.optString("deviceId", ""));
    try {
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
      int status = connection.getResponseCode();
      // On a non-2xx status the error stream is read so the exception message carries the server's
      // reply.
      InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      StringBuilder text = new StringBuilder();
      if (input != null) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) text.append(line);
        }
      }
      if (status < 200 || status >= 300) {
        throw new IllegalStateException("GPS API returned HTTP " + status + ": " + text);
      }
      // An empty 2xx body becomes an empty object: postLive counts it as success, but a sync loop
      // finds no accepted ids and stops.
      return text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
    } finally {
      connection.disconnect();
    }
  }

  private void registerNetworkCallback() {
    try {
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
          // The callback runs on a connectivity thread, so the flush is handed to the executor to
          // keep flushes serialized.
          networkExecutor.execute(() -> flushQueueAndRefreshLastPosition());
        }
      };
      NetworkRequest request = new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .build();
      connectivityManager.registerNetworkCallback(request, networkCallback);
    } catch (Exception exception) {
      Log.w(TAG, "Network recovery callback unavailable", exception);
    }
  }

  /**
   * Order matters: the inactive flag is persisted first so a sticky restart stops itself, updates
   * are removed so no new points arrive, and then, after any pings already submitted, an offline
   * point with empty order_codes is sent, the queue is flushed and the service stops.
   */
  private void stopTrackingAndFlush() {
    try {
      if (config != null) {
        config.put("active", false);
        TrackingSecureStore.put(this, "tracking_config", config.toString());
      }
    } catch (Exception exception) {
      Log.w(TAG, "Could not persist tracking stop state", exception);
    }
    try {
      if (locationManager != null) locationManager.removeUpdates(this);
    } catch (SecurityException ignored) {}
    networkExecutor.execute(() -> {
      try {
        if (lastReported != null && config != null) {
          JSONObject offline = toPayload(lastReported);
          offline.put("is_online", false);
          offline.put("order_codes", new JSONArray());
          postLive(offline);
        }
      } catch (Exception exception) {
        Log.w(TAG, "Could not send final offline state", exception);
      }
      flushQueueAndRefreshLastPosition();
      stopSelf();
    });
  }

  private void enqueueQueueWorker() {
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GpsQueueWorker.class)
        .setConstraints(constraints)
        .build();
    // KEEP leaves an already pending job with this unique name untouched and discards the new
    // request; the worker runs only once a network connection exists.
    WorkManager.getInstance(this).enqueueUniqueWork("recc-gps-queue", ExistingWorkPolicy.KEEP, request);
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID,
          "Seguimiento de reparto",
          NotificationManager.IMPORTANCE_LOW
      );
      channel.setDescription("Ubicación activa mientras hay un reparto RECC en curso.");
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  private Notification buildNotification(String text) {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Without a launch intent the notification has no tap action. FLAG_IMMUTABLE is required for
    // PendingIntents on Android 12 and later.
    PendingIntent pending = launch == null ? null : PendingIntent.getActivity(
        this,
        0,
        launch,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("RECC Courier · reparto activo")
        .setContentText(text)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setContentIntent(pending)
        .build();
  }

  private void updateNotification(String text) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding another.
    manager.notify(NOTIFICATION_ID, buildNotification(text));
  }

  @Override
  public void onDestroy() {
    running = false;
    try {
      if (locationManager != null) locationManager.removeUpdates(this);
    } catch (SecurityException ignored) {}
    try {
      if (networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback);
    } catch (Exception ignored) {}
    // quitSafely lets messages already queued on the location thread finish before it ends.
    if (locationThread != null) locationThread.quitSafely();
    // Leftover points go to WorkManager and the stored config is kept. Only with an empty queue
    // and an inactive config is the stored config removed; an active one stays so a restart can
    // resume tracking.
    if ((queueDb == null ? 0 : queueDb.count()) > 0) {
      enqueueQueueWorker();
    } else if (config != null && !config.optBoolean("active", false)) {
      TrackingSecureStore.remove(this, "tracking_config");
    }
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is driven only through start intents.
    return null;
  }
}
