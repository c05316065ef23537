// The start: runs the real app on Robolectric the way its web layer and a device drive it, with the
// stand-ins of this folder for the device, the keystore, the WebView and the delivery API. It reads
// a steps file, one step a line ('#' starts a comment), prints the replies the web layer gets, and
// at the end what the API received and what is still queued. Steps:
//   grant | deny                    the user answers the permission dialog (or grants ahead of it)
//   call METHOD {JSON options}      a CourierTracking call; {api} and {token} name the API stand-in
//   fix SECONDS LAT LNG ACCURACY    a GPS fix, SECONDS after the previous one
//   api down | api up               the API goes away with the network, or comes back with it
//   work                            WorkManager runs what is queued while the network allows
// Run: mvn -q test-compile exec:exec -Dsteps=stubs/sample.steps
package stubs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String TOKEN = "courier-session-token";

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start STEPS_FILE");
            System.exit(2);
        }
        System.setProperty("courier.steps", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        DeliveryApiStub api = new DeliveryApiStub(TOKEN);
        api.start();
        api.trust();
        Device device = new Device().launch();
        String lastReply = null;
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("courier.steps")))) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            switch (words[0] + (words[0].equals("api") ? " " + words[1] : "")) {
                case "grant": case "deny": device.answerPermissions(words[0].equals("grant")); break;
                case "call": device.call(words[1], new JSONObject(words.length < 3 ? "{}" : words[2].replace("{api}", api.url()).replace("{token}", TOKEN))); break;
                case "fix":
                    String[] fix = line.split("\\s+");
                    device.fix(Double.parseDouble(fix[2]), Double.parseDouble(fix[3]), Float.parseFloat(fix[4]), Long.parseLong(fix[1]));
                    break;
                case "api down": api.stop(); device.network(false); break;
                case "api up": api.start(); device.network(true); break;
                case "work": device.runWork(); break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            JSONObject reply = device.lastReply();
            if (reply != null && !Objects.equals(reply.toString(), lastReply)) {
                lastReply = reply.toString();
                System.out.println("  " + reply.getString("methodName") + " -> " + (reply.getBoolean("success") ? reply.has("data") ? reply.get("data") : "resolved" : "rejected: " + reply.getJSONObject("error").getString("message")));
            }
        }
        device.shutDown();
        api.stop();
        System.out.println("== API received " + api.pings.size() + " pings");
        for (JSONObject ping : api.pings) System.out.println("  " + describe(ping));
        System.out.println("== API received " + api.synced.size() + " synced points");
        for (JSONObject point : api.synced.values()) System.out.println("  " + describe(point));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(device.app.getDatabasePath("recc_gps_queue.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT COUNT(*) FROM gps_queue", null)) {
            rows.moveToFirst();
            System.out.println("== still queued on the device: " + rows.getInt(0) + " points");
        }
    }

    private static String describe(JSONObject point) {
        return String.format("%s  %.5f,%.5f  ±%sm  %s  orders %s  device %s  event %s", point.optString("recorded_at"), point.optDouble("lat"),
            point.optDouble("lng"), point.opt("accuracy"), point.optBoolean("is_online") ? "online" : "offline", point.opt("order_codes"),
            point.optString("device_id"), point.optString("event_id"));
    }
}
