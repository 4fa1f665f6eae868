// Stand-in for the app's Dart side, and the start: Robolectric (sdk 35) hosts MainActivity, the
// phone's Bluetooth is on, and a CPAP device stand-in advertises as "M1A-0001" at
// 00:11:22:33:44:55. The console listens on the event channel and reads one line at a time:
//   <method> [{"argument": value, ...}]   a call on the method channel; Dart ints reach the app as
//                                         Integer, bools as Boolean, strings as String
//   idle <ms>                             lets the main looper's clock run on (scan timer, poll)
//   device <hex>                          the device sends this frame to the app
//   quit
// It prints each result, each event, each command the device receives, the app's log, and what the
// app asked the phone's system for: the activities it started and the permissions it requested.
//
// Start: mvn -q test-compile exec:exec@start
package com.braletor.bmc.bmc_mini.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.braletor.bmc.bmc_mini.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.flutter.plugin.common.MethodCall;
import io.flutter.view.FlutterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DartConsole {

    static final String METHOD = "flutter.bmc.mini/method";
    static final String EVENT = "flutter.bmc.mini/event";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CpapDevice device = new CpapDevice("00:11:22:33:44:55", "M1A-0001");
        device.onCommand = command -> System.out.println("device received: " + command);
        FlutterView view = activity.getFlutterView();
        ShadowActivity phone = shadowOf(activity);
        PermissionsRequest permissions = phone.getLastRequestedPermission();
        view.listen(EVENT, event -> System.out.println("event: " + event));
        System.out.println("MainActivity started; type a call, idle <ms>, device <hex> or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            try {
                if (line.isEmpty()) {
                    continue;
                } else if (line.startsWith("idle ")) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(line.substring(5).trim())));
                } else if (line.startsWith("device ")) {
                    device.send(line.substring(7).trim().toLowerCase());
                } else {
                    int space = line.indexOf(' ');
                    String method = space < 0 ? line : line.substring(0, space);
                    Object arguments = space < 0 ? null : arguments(line.substring(space + 1));
                    boolean[] answered = {false};
                    view.invokeMethod(METHOD, new MethodCall(method, arguments), result -> {
                        answered[0] = true;
                        System.out.println("result: " + result);
                    });
                    if (!answered[0]) {
                        System.out.println("(no result)");
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
                for (IntentForResult started; (started = phone.getNextStartedActivityForResult()) != null; ) {
                    Intent offered = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    System.out.println("asked the phone: " + describe(started.intent)
                            + (started.requestCode < 0 ? "" : ", request code " + started.requestCode)
                            + (offered == null ? "" : ", offering " + describe(offered)));
                }
                if (phone.getLastRequestedPermission() != permissions) {
                    permissions = phone.getLastRequestedPermission();
                    System.out.println("asked the phone: permissions " + Arrays.toString(permissions.requestedPermissions)
                            + ", request code " + permissions.requestCode);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /** An intent's action, and its data, type and stream where set. */
    static String describe(Intent intent) {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                + (intent.getType() == null ? "" : " " + intent.getType()) + (stream == null ? "" : " " + stream);
    }

    /** A JSON object as Flutter's codec hands the arguments on. */
    static Map<String, Object> arguments(String json) {
        Map<String, Object> arguments = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            Object argument = value.toString();
            if (value.isJsonNull()) {
                argument = null;
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    argument = primitive.getAsBoolean();
                } else if (primitive.isNumber()) {
                    double number = primitive.getAsDouble();
                    argument = number == Math.rint(number) ? (Object) primitive.getAsInt() : (Object) number;
                } else {
                    argument = primitive.getAsString();
                }
            }
            arguments.put(entry.getKey(), argument);
        }
        return arguments;
    }
}
