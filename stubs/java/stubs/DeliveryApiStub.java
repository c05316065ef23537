// Stand-in for the delivery API server, which can't be had here: a small HTTPS server on an
// ephemeral localhost port for what the app calls. POST /api/comms/gps/ping keeps one point as the
// device's latest position; POST /api/comms/gps/sync keeps each point that has event_id, lat and
// lng once per event_id and answers {"accepted_event_ids": [...]} with the ids it took. A bearer
// token other than the one it was started with gets 401. Its certificate, for localhost, is made
// by android-resources.sh with keytool; trust() sets the host's trust in it. stop() and start()
// take it down and bring it back on the same port.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeliveryApiStub {
    private static final char[] PASSWORD = "api-stub".toCharArray();

    /** Every ping received, in order, each with the X-Device-Id it came with as "device_id". */
    public final List<JSONObject> pings = new ArrayList<>();
    /** Synced points by event id, in the order they were first taken. */
    public final Map<String, JSONObject> synced = new LinkedHashMap<>();
    private final String token;
    private final SSLContext tls;
    private HttpsServer server;
    private int port;

    public DeliveryApiStub(String token) throws Exception {
        this.token = token;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = DeliveryApiStub.class.getResourceAsStream("/api-stub.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    }

    /** The host's part: the device trusts this server's certificate. */
    public void trust() { HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); }

    public String url() { return "https://localhost:" + port; }

    public synchronized void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/comms/gps/ping", exchange -> handle(exchange, false));
        server.createContext("/api/comms/gps/sync", exchange -> handle(exchange, true));
        server.start();
        port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean sync) {
        int status = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            String deviceId = String.valueOf(exchange.getRequestHeaders().getFirst("X-Device-Id"));
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = "{\"error\":\"unauthorized\"}";
            } else {
                JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                reply = (sync ? sync(body, deviceId) : ping(body, deviceId)).toString();
            }
        } catch (Exception exception) {
            status = 400;
            reply = JSONObject.quote(String.valueOf(exception.getMessage()));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
            // The app gave up on this request.
        }
    }

    private synchronized JSONObject ping(JSONObject point, String deviceId) throws Exception {
        pings.add(point.put("device_id", deviceId));
        return new JSONObject().put("ok", true);
    }

    private synchronized JSONObject sync(JSONObject body, String deviceId) throws Exception {
        JSONArray points = body.getJSONArray("points");
        JSONArray accepted = new JSONArray();
        for (int index = 0; index < points.length(); index++) {
            JSONObject point = points.getJSONObject(index);
            String eventId = point.optString("event_id", "");
            if (eventId.isEmpty() || !point.has("lat") || !point.has("lng")) continue;
            if (!synced.containsKey(eventId)) synced.put(eventId, point.put("device_id", deviceId));
            accepted.put(eventId);
        }
        return new JSONObject().put("accepted_event_ids", accepted);
    }
}
