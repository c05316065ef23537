/*
 * Exposes native GPS tracking controls to the Capacitor web layer under the name
 * "CourierTracking". startTracking checks location and notification permissions and, if any are
 * missing, requests both aliases with startPermissionResult as the callback. Either path ends in
 * startService, which validates the call's options, builds a JSON config and hands it to
 * TrackingForegroundService.start. stopTracking and getStatus call the same service's static stop
 * and isRunning, and openBatterySettings launches a system settings screen.
 */
package com.belvirel.courier;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "CourierTracking",
    permissions = {
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
        ),
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public final class CourierTrackingPlugin extends Plugin {
    @PluginMethod
    public void startTracking(PluginCall call) { if (!permissionsGranted()) requestPermissionForAliases(new String[] { "location", "notifications" }, call, "startPermissionResult"); else startService(call); }
    @PermissionCallback
    private void startPermissionResult(PluginCall call) { if (!permissionsGranted()) call.reject("Se requieren permisos de ubicación y notificaciones para mantener el GPS del reparto."); else startService(call); }

    // Coarse location is enough, since a fine grant implies it; for example, a coarse-only grant
    // passes if notifications are allowed. Below API 33 (TIRAMISU) POST_NOTIFICATIONS is not a
    // runtime permission, so that check is skipped there.
    private boolean permissionsGranted() {
        Context context = getContext();
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = fine || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return coarse && notifications;
    }

    private void startService(PluginCall call) {
        String baseUrl = call.getString("apiBaseUrl", "");
        String token = call.getString("accessToken", "");
        String deviceId = call.getString("deviceId", "");
        JSArray orders = call.getArray("orderCodes", new JSArray());
        if (!baseUrl.startsWith("https://") || token.isEmpty() || orders.length() == 0) {
            call.reject("Se requieren API HTTPS, sesión de repartidor y al menos un pedido activo.");
            return;
        }
        try {
            org.json.JSONObject config = new org.json.JSONObject();
            org.json.JSONArray codes = new org.json.JSONArray();
            // The codes are copied into an org.json array and stored under the snake_case key
            // "order_codes", while the other keys keep their camelCase option names.
            for (int index = 0; index < orders.length(); index++) codes.put(orders.getString(index));
            config.put("apiBaseUrl", baseUrl); config.put("accessToken", token); config.put("deviceId", deviceId); config.put("order_codes", codes);
            TrackingForegroundService.start(getContext(), config);
            // Resolves as soon as start returns without throwing; getStatus is how the web layer
            // checks the service state later.
            call.resolve(new JSObject().put("running", true));
        } catch (Exception exception) { call.reject("No se pudo iniciar el seguimiento GPS nativo.", exception); }
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        TrackingForegroundService.stop(getContext());
        call.resolve(new JSObject().put("stopping", true));
    }
    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(new JSObject().put("running", TrackingForegroundService.isRunning())); }
    // Opens the system battery optimization settings screen.
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // The flag lets the settings activity start from the plugin's Context, which need not
            // be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception exception) {
            call.reject("No se pudo abrir la configuración de batería del dispositivo.", exception);
        }
    }
}
