package com.braletor.bmc.bmc_mini;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.braletor.bmc.bmc_mini.e.HexChecksum;
import com.braletor.bmc.bmc_mini.stubs.CpapDevice;
import com.braletor.bmc.bmc_mini.stubs.DataServer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.view.FlutterView;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts MainActivity as the host does and plays the Dart side: calls on the method channel,
 * events from the event channel.
 */
public abstract class AppHarness {

    static final String ADDRESS = "00:11:22:33:44:55";

    MainActivity activity;
    FlutterView view;
    final List<Object> events = new ArrayList<>();
    CpapDevice device;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.getFlutterView();
        view.listen("flutter.bmc.mini/event", events::add);
    }

    /** A call with its arguments given as key, value, key, value. */
    Object call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        Object[] answer = new Object[1];
        view.invokeMethod("flutter.bmc.mini/method", new MethodCall(method, map), result -> answer[0] = result);
        idle(0);
        return answer[0];
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The device stand-in, connected: services found, notifications on. */
    void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        call("disabled");
        device = new CpapDevice(ADDRESS, "M1A-0001");
        call("connectBlueTooth", "address", ADDRESS);
    }

    /** A device frame with its real CRC, low byte first. */
    static String frame(String cmd, String type, String payload) {
        int length = payload.length() / 2;
        String body = String.format("a55a%s%02x%02x%s%s", cmd, length & 0xff, length >> 8, type, payload);
        String crc = String.format("%04x", HexChecksum.compute(body));
        return body + crc.substring(2) + crc.substring(0, 2);
    }

    static String zeros(int bytes) {
        return "00".repeat(bytes);
    }

    static String ascii(String text) {
        return DataServer.hex(text.getBytes(StandardCharsets.US_ASCII));
    }
}
