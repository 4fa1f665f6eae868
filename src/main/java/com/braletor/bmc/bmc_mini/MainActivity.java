/*
 * Connects a Flutter UI to a Bluetooth LE device and to a TCP server on port 8080, all inside one
 * activity. Flutter calls arrive on the method channel and are dispatched by name. They scan,
 * connect, send hex frames through writeCommand, or read decoded frames back out of dataCache. The
 * GATT callback rebuilds notifications into a55a frames, checks them with HexChecksum, caches them
 * and pushes short status codes over the event channel. Server exchanges run on a worker thread
 * that the caller joins; they log in with cached device frames before sending checksummed frames.
 * Device writes happen only after onConnectionStateChange reports state 2.
 */
package com.braletor.bmc.bmc_mini;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.TextUtils;

import com.braletor.bmc.bmc_mini.e.HexChecksum;
import com.braletor.bmc.bmc_mini.parser.MailSender;
import com.braletor.bmc.bmc_mini.e.RecordParser;

import com.google.gson.Gson;

import io.flutter.Log;
import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends FlutterActivity{

    private static final String TAG=MainActivity.class.getSimpleName();
    // 蓝牙相关常量和对象
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The one live GATT connection. connectGatt closes any previous one before replacing it, the
     * disconnect callback closes it, and writeCommand and onServicesDiscovered go through it.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    /**
     * Resolved in onServicesDiscovered from writeServiceUuid and writeCharacteristicUuid. Until
     * that callback succeeds it is null, and so is writeCharacteristic.
     */
    private BluetoothGattService writeService;
    /**
     * Filled by cacheGattUuids, which keeps the last characteristic that can be written. When
     * discovery finds none, onServicesDiscovered and writeCommand fall back to the fixed fff2 UUID
     * for both the service and the characteristic.
     */
    private UUID writeServiceUuid;
    /**
     * The notify pair names the characteristic whose notifications feed onCharacteristicChanged.
     * cacheGattUuids only overwrites these fields and never clears them, so values from an earlier
     * device can remain.
     */
    private UUID notifyServiceUuid;
    private UUID writeCharacteristicUuid;
    private UUID notifyCharacteristicUuid;
    /**
     * Set once per successful discovery. writeCommand loads each outgoing piece into it and hands
     * it to bluetoothGatt.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    // 扫描和缓存相关
    private Handler scanHandler=new Handler();
    /**
     * Devices seen by any scan since start-up, minus those removed through removeDevice or
     * scanBlueTooth. The scan callback adds only named devices and skips ones already present;
     * BluetoothDevice.equals decides that by hardware address.
     */
    List<BluetoothDevice> scannedDevices=new ArrayList<BluetoothDevice>();

    // 事件通道相关
    private String connectionState="";
    /**
     * Sink for the event channel, set in onListen and cleared in onCancel. Every push goes through
     * runOnUiThread because most pushes are raised by GATT callbacks off the main thread.
     */
    EventChannel.EventSink eventSink;
    /**
     * Guards every push. Events raised while Flutter is not listening are dropped, not queued.
     */
    boolean eventListening=false;

    // 存储和轮询相关
    String connectedAddress="";
    /**
     * Frame store shared by the GATT callback thread, the main thread and the upload threads,
     * which is why it is a concurrent map. Most keys are a frame's first 12 hex characters, so a
     * newer frame with the same header replaces the older one. a55a88 frames get longer keys in
     * onCharacteristicChanged. The keys that are not frames are discoveredStatus,
     * summaryUploadData and packetStr. Iteration tolerates concurrent puts but has no fixed order.
     */
    Map<String, String> dataCache=new ConcurrentHashMap<String, String>();
    /**
     * Main-thread handler created with the activity. It carries the 1500 ms poll loop and the
     * delayed reconnect after the last firmware chunk.
     */
    Handler pollHandler=new Handler();
    /**
     * Current poll task. startPolling replaces it after removing the pending runs of the previous
     * one, and stopPolling removes its pending runs.
     */
    Runnable pollRunnable;
    /**
     * Set by startTreat and cleared by stopTreat once writeCommand returns. writeCommand returns
     * normally even when nothing was sent because the link was down.
     */
    boolean treating;

    // 权限相关
    LocationManager locationManager;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Host for every TCP exchange, which always uses port 8080. A serverHost system property
     * overrides the built-in default.
     */
    private static String serverHost = System.getProperty("serverHost", "203.0.113.10");
    /**
     * UTF-8 text of the last successful read of an fff0 characteristic, returned as-is by getStr.
     * It keeps its value across reconnects.
     */
    String pendingText = "";

    /**
     * Registers the plugins, then the method-channel handler and the event channel; both channel
     * names must match the Dart side. The handler runs on the main thread. Every case that joins a
     * worker thread or sleeps inside writeCommand therefore blocks the UI until it finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Plugins are registered on this FlutterActivity before any channel is set up.
        GeneratedPluginRegistrant.registerWith(this);
        MethodChannel methodChannel=new MethodChannel(getFlutterView(), "flutter.bmc.mini/method");
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {

                // A fresh Gson for each call; it both parses arguments and serialises replies.
                Gson json=new Gson();
                switch (methodCall.method) {
                    // Drops the cached 81500043 frame and stores a fixed 82510043 frame. readData
                    // systemSetUp prefers 81500043 and falls back to 82510043, so it then decodes
                    // this built-in record.
                    case "setDefault":
                        dataCache.remove("a55a81500043");
                        dataCache.put("a55a82510043",
                                "a55a82510043080c800000000001000000001e110000000000000000000000000000000000000100010000000000000000000c0c1e0c0000000000000000000000885b035b035b035b035b030000000000000000008801d1dc");
                        break;
                    // Removes both setup frames, so readData systemSetUp then answers "empty".
                    // Nothing is replied.
                    case "remaveSet":
                        if (dataCache.remove("a55a81500043") != null) {
                            dataCache.remove("a55a81500043");
                        }
                        if (dataCache.remove("a55a82510043") != null) {
                            dataCache.remove("a55a82510043");
                        }
                        break;
                    // Opens this app's system details page, where the user can grant permissions
                    // by hand. Nothing is returned to Flutter.
                    case "getPermission":
                        Intent settingsIntent=new Intent();
                        settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(settingsIntent);
                        break;
                    // Asks the system to turn Bluetooth on, using request code 1.
                    case "openBuleTooth":
                        requestEnableBluetooth();
                        break;
                    // This is also where bluetoothAdapter gets assigned. Scanning and connecting
                    // use it, so Flutter has to call this case first. Answers UNSUPPORT when the
                    // device has no adapter, otherwise ON or OFF.
                    case "disabled":
                        if (initBluetooth()) {
                            if (isBluetoothEnabled()) {
                                result.success("ON");
                            } else {
                                result.success("OFF");
                            }
                        } else {
                            result.success("UNSUPPORT");
                        }
                        break;
                    // The battery-optimisation exemption exists only from Android 6. The request
                    // dialog opens only when the app is not yet exempt.
                    case "ignore":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!isBatteryOptimizationIgnored()) {
                                requestIgnoreBatteryOptimizations();
                            }
                        }
                        break;
                    case "getLocationPermission":
                        requestLocationPermission();
                        break;
                    // flag is unboxed, so the argument must be present. true opens the location
                    // settings with request code 2 and replies nothing. false replies whether the
                    // GPS provider is on.
                    case "getGPSState":
                        boolean flag=(boolean) methodCall.argument("flag");
                        if (flag) {
                            Intent intent=new Intent();
                            intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 2);
                        } else {
                            locationManager=(LocationManager) getSystemService(LOCATION_SERVICE);
                            boolean locationFlag=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            result.success(locationFlag);
                        }
                        break;
                    // Forgets the cached bf400041 frame. readData sceondRow then answers an empty
                    // string until a new frame arrives.
                    case "cleanSecondRaw":
                        dataCache.remove("a55abf400041");
                        break;
                    // Expects the JSON built by buildScanResultJson. Splitting on commas yields
                    // pieces such as [{"address":"X1:Y2". The text from two characters past the
                    // first colon up to one before the end is X1:Y2, and that is matched against
                    // scannedDevices. Name pieces are skipped because they lack the word address.
                    case "removeDevice": {
                        String deviceList=(String) methodCall.argument("deviceList");
                        if (deviceList != null) {
                            for (String deviceItem : deviceList.split(",")) {
                                if (deviceItem.contains("address")) {
                                    String removeAddress=deviceItem.substring(deviceItem.indexOf(":") + 2, deviceItem.length() - 1);
                                    for (int i=0; i < scannedDevices.size(); i++) {
                                        if (scannedDevices.get(i).getAddress().equals(removeAddress)) {
                                            scannedDevices.remove(i);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Turns the decimal dataBaseCode into a four-byte little-endian value after
                    // subtracting one. For example, "300" gives 299 = 0x12b, padded to 0000012b
                    // and reversed to 2b010000, so the frame is a55a080400492b0100003537. A
                    // non-numeric code throws NumberFormatException from parseInt.
                    case "compareSumaary":
                        String code=(String) methodCall.argument("dataBaseCode");
                        int codeNum=Integer.parseInt(code)-1;
                        String code1=Integer.toHexString(codeNum);
                        if (code1.length() < 2) {
                            code1="0" + code1;
                        }
                        StringBuilder code1StringBuilder=new StringBuilder(code1);
                        while (code1StringBuilder.length() < 8) {
                            code1StringBuilder.insert(0, "0");
                        }
                        try {
                            String setSummaryCode="a55a08040049" + code1StringBuilder.substring(6, 8) + code1StringBuilder.substring(4, 6)
                                    + code1StringBuilder.substring(2, 4) + code1StringBuilder.substring(0, 2) + "3537";
                            writeCommand(setSummaryCode);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Removes the given device first so the scan can add it again, then starts a
                    // four-second scan. The reply is built immediately from scannedDevices, so it
                    // lists devices found by earlier scans. Devices found by this scan appear on a
                    // later call.
                    case "scanBlueTooth":
                        String address=(String) methodCall.argument("address");
                        if (address != null) {
                            for (int i=0; i < scannedDevices.size(); i++) {
                                if (scannedDevices.get(i).getAddress().equals(address)) {
                                    scannedDevices.remove(i);
                                    break;
                                }
                            }
                        }
                        setScanning(true);
                        String deviceListStr=buildScanResultJson();
                        result.success(deviceListStr);
                        break;
                    // Sets discoveredStatus back to 1 before connecting. onServicesDiscovered
                    // moves it to 2, and the disconnect callback pushes event 6 while it is still
                    // 1. A missing address reconnects to the last address passed to connectGatt.
                    case "connectBlueTooth":
                        String blueToothAddress=(String) methodCall.argument("address");
                        String address1=(blueToothAddress != null) ? blueToothAddress : connectedAddress;
                        dataCache.put("discoveredStatus", "1");
                        connectGatt(address1);
                        break;
                    // Reports 1 while a connection is pending or absent and 2 once services are
                    // set up. A missing key is also reported as 1.
                    case "discoveredStatus":
                        String discoveredStatus=dataCache.get("discoveredStatus");
                        discoveredStatus=(discoveredStatus != null) ? discoveredStatus : "1";
                        result.success(discoveredStatus);
                        break;
                    // Same frame layout as compareSumaary, but built from an int, and only
                    // positive codes are reduced by one. Code 1 gives 0 and the frame
                    // a55a08040049000000003537. A negative code keeps all eight hex digits of its
                    // two's-complement form, such as ffffffff for -1.
                    case "setSummaryCode":
                        int summaryCode=(int) methodCall.argument("code");
                        summaryCode=(summaryCode > 0) ? (summaryCode - 1) : summaryCode;
                        String hexCode=Integer.toHexString(summaryCode);
                        StringBuilder hexCodeStringBuilder=new StringBuilder(hexCode);
                        while (hexCodeStringBuilder.length() < 8) {
                            hexCodeStringBuilder.insert(0, "0");
                        }
                        String hex=hexCodeStringBuilder.toString();
                        String setSummary="a55a08040049" + hex.substring(6, 8) + hex.substring(4, 6) + hex.substring(2, 4) + hex.substring(0, 2) + "3537";
                        Log.e("HEX", setSummary);
                        try {
                            writeCommand(setSummary);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Keeps the raw JSON for uploadSummaryData, which setTestVal runs. Parsing it
                    // here makes a missing summaryData or pressuresData key throw through
                    // requireNonNull on this call.
                    case "setSummary":
                        String summary=(String) methodCall.argument("context");
                        dataCache.put("summaryUploadData", summary);
                        Map<String, Object> summaryMap=json.fromJson(summary, Map.class);
                        List<String> summaryList=json.fromJson(Objects.requireNonNull(summaryMap.get("summaryData")).toString(), List.class);
                        List<String> pressuresList=json.fromJson(Objects.requireNonNull(summaryMap.get("pressuresData")).toString(), List.class);
                        break;
                    // Pushes the same event 5 that onServicesDiscovered sends, so the Dart side
                    // can be exercised without a device. A listener must be active.
                    case "test":

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.eventSink.success("5");
                            }
                        });
                        break;
                    // Unlike connectBlueTooth, this leaves discoveredStatus untouched and needs an
                    // explicit address.
                    case "autoConnect":
                        String bleIp=(String) methodCall.argument("bleIp");
                        connectDevice(bleIp);
                        break;
                    // Looks up one summary record. onCharacteristicChanged stores a55a88480049
                    // frames under that prefix plus eight hex characters taken from the frame, so
                    // dataBaseCountCode must be those same eight characters.
                    case "getCompareData":
                        String key1="a55a88480049" + (String) methodCall.argument("dataBaseCountCode");
                        result.success(dataCache.get(key1));
                        break;
                    // count is a decimal string naming the 128-byte chunk of packetStr to send.
                    // The call blocks until that chunk is written.
                    case "writeUpdateCode": {
                        String packetCount=(String) methodCall.argument("count");
                        try {
                            sendPacketChunk(Integer.parseInt(packetCount));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Reads the first two payload bytes of the 8704004a frame as a little-endian
                    // number. If characters 12 to 16 are 0a01, they become 010a, which is 266.
                    // With no such frame nothing is replied.
                    case "getNum": {
                        String numFrame=dataCache.get("a55a8704004a");
                        if (numFrame != null) {
                            result.success(Integer.parseInt(numFrame.substring(14, 16) + numFrame.substring(12, 14), 16));
                        }
                        break;
                    }
                    // Only requests the disconnect. Closing the GATT and clearing the cache happen
                    // later in onConnectionStateChange.
                    case "disconnectBlueTooth": {
                        Log.e(TAG, "disconnectBlueTooth.....");
                        String disconnectAddress=(String) methodCall.argument("address");
                        disconnectDevice(disconnectAddress);
                        break;
                    }
                    // Builds a clock frame: the year as two bytes low first, then month, day,
                    // hour, minute and second as one byte each, then the weekday. Calendar counts
                    // Sunday as 1, so subtracting one gives 0 for Sunday through 6 for Saturday.
                    // Every such value fits the single "0" prefix added below.
                    case "syncDateTime": {
                        Date date=new Date();
                        int weekDay=Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                        SimpleDateFormat format=new SimpleDateFormat();
                        format.applyPattern("yyyy-MM-dd-HH-mm-ss");
                        // Splitting on dashes yields six decimal parts in that fixed order.
                        String[] dateParts=format.format(date).split("-");
                        String dateHex="";
                        for (int i=0; i < dateParts.length; i++) {
                            // A month of 3 becomes 3 here and 03 after the padding below. The year
                            // takes the separate branch so it keeps four hex digits.
                            String partHex=Integer.toHexString(Integer.parseInt(dateParts[i]));
                            if (i == 0) {
                                // 年份补足两字节，低字节在前
                                while (partHex.length() < 4) {
                                    partHex="0" + partHex;
                                }
                                partHex=partHex.substring(2, 4) + partHex.substring(0, 2);
                            }
                            while (partHex.length() < 2) {
                                partHex="0" + partHex;
                            }
                            dateHex+=partHex;
                        }
                        String syncCommand="a55a02080045" + dateHex + "0" + weekDay + "3537";
                        try {
                            writeCommand(syncCommand);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // A context ending in the a55a02580043 marker and a closing bracket is a
                    // record for RecordParser.toHexRecord, which gets wrapped with that header and
                    // a fixed tail. Anything else is treated as a ready hex frame. Upper-case hex
                    // is accepted because hexToBytes uses Character.digit.
                    case "writeData": {
                        String context=(String) methodCall.argument("context");
                        String command=context.endsWith("a55a02580043]")
                                ? "A55A02580043" + RecordParser.toHexRecord(context) + "00000000000000003537" : context;
                        try {
                            writeCommand(command);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case "getStr":
                        result.success(pendingText);
                        break;
                    // Exposes every cached frame and status key as one JSON object, in the map's
                    // unordered iteration.
                    case "getMap":
                        result.success(json.toJson(dataCache));
                        break;
                    // Clears all frames but carries discoveredStatus over, so it keeps its value
                    // instead of reading as the default 1.
                    case "cleanMap":
                        try {
                            String status=dataCache.get("discoveredStatus");
                            dataCache.clear();
                            if (status != null) {
                                dataCache.put("discoveredStatus", status);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "getPreTime": {
                        Object preTime=RecordParser.sumTreatmentMinutes((String) methodCall.argument("preEvent"));
                        result.success(preTime);
                        break;
                    }
                    // flag must be present because it is unboxed. When preEvent is missing or
                    // empty, the reply is an empty JSON array. Otherwise it holds only days, or
                    // thirteen values in the fixed order below, which the Dart side reads by
                    // position. Keys missing from the map become JSON nulls.
                    case "getEventData": {
                        String preEvent=(String) methodCall.argument("preEvent");
                        String hpyEvent=(String) methodCall.argument("hpyEvent");
                        String leaEvent=(String) methodCall.argument("leaEvent");
                        String apnEvent=(String) methodCall.argument("apnEvent");
                        String csaEvent=(String) methodCall.argument("csaEvent");
                        boolean daysOnly=(Boolean) methodCall.argument("flag");
                        List<String> eventList=new ArrayList<>();
                        if (preEvent != null && !preEvent.equals("")) {
                            Map<String, String> eventMap=RecordParser.parseSessionStats(preEvent, hpyEvent, leaEvent, apnEvent, csaEvent, daysOnly);
                            if (daysOnly) {
                                eventList.add(eventMap.get("days"));
                            } else {
                                eventList.add(eventMap.get("avgP"));
                                eventList.add(eventMap.get("p95"));
                                eventList.add(eventMap.get("ahi"));
                                eventList.add(eventMap.get("ai"));
                                eventList.add(eventMap.get("hi"));
                                eventList.add(eventMap.get("cai"));
                                eventList.add(eventMap.get("avgL"));
                                eventList.add(eventMap.get("bigLeakTime"));
                                eventList.add(eventMap.get("bigLeakTimeP"));
                                eventList.add(eventMap.get("l95"));
                                eventList.add(eventMap.get("treatTime"));
                                eventList.add(eventMap.get("days"));
                                eventList.add(eventMap.get("allLeak"));
                            }
                        }
                        result.success(json.toJson(eventList));
                        break;
                    }
                    // flag "0" bypasses type and returns the raw 81500043 frame in either
                    // spelling, or null if neither is cached. Otherwise type picks a cached frame
                    // and a RecordParser decoder. Most lookups try the lower-case key first, then
                    // the upper- or mixed-case spelling. Cases that find nothing answer "empty" or
                    // keep the empty-string default, and so does an unknown type.
                    case "readData": {
                        String type=(String) methodCall.argument("type");
                        String readFlag=(String) methodCall.argument("flag");
                        List<String> readList=new ArrayList<>();
                        String readResult="";
                        if ("0".equals(readFlag)) {
                            readResult=dataCache.get("a55a81500043") == null
                                    ? dataCache.get("A55A81500043")
                                    : dataCache.get("a55a81500043");
                        } else {
                            // type must be non-null here, because switching on a null string
                            // throws.
                            switch (type) {
                                case "getConfig":
                                    if (dataCache.get("a55a81800041") == null && dataCache.get("A55A81800041") == null) {
                                        readResult="empty";
                                    } else {
                                        readResult=(String) RecordParser.decodeMachineInfo(dataCache.get(
                                                dataCache.get("a55a81800041") == null ? "A55A81800041" : "a55a81800041")).get("str");
                                    }
                                    break;
                                case "getSysFlag":
                                    if (dataCache.get("a55a81900042") == null && dataCache.get("A55A81900042") == null) {
                                        readResult="empty";
                                    } else {
                                        readResult=(String) RecordParser.decodeConfigInfo(dataCache.get(
                                                dataCache.get("a55a81900042") == null ? "A55A81900042" : "a55a81900042")).get("str");
                                    }
                                    break;
                                // Returns only the payload: the first 12 hex characters are the
                                // header and the last 4 the tail. An 82-character frame therefore
                                // yields characters 12 to 78. This case checks only the lower-case
                                // key.
                                case "getSysStatusCode": {
                                    String statusCode=dataCache.get("a55a81200044");
                                    if (statusCode == null) {
                                        readResult="empty";
                                    } else {
                                        readResult=statusCode.substring(12, statusCode.length() - 4);
                                    }
                                    break;
                                }
                                case "getSysStatus":
                                    if (dataCache.get("a55a81200044") == null && dataCache.get("A55A81200044") == null) {
                                        readResult="empty";
                                    } else {
                                        readResult=(String) RecordParser.decodeServiceInfo(dataCache.get(
                                                dataCache.get("a55a81200044") == null ? "A55A81200044" : "a55a81200044")).get("str");
                                    }
                                    break;
                                // The second spelling is mixed-case, A55Abf, and both spellings
                                // are tried.
                                case "maskTest":
                                    if (dataCache.get("a55abf020042") == null && dataCache.get("A55Abf020042") == null) {
                                        readResult="empty";
                                    } else {
                                        String maskCode=dataCache.get(dataCache.get("a55abf020042") == null ? "A55Abf020042" : "a55abf020042");
                                        readResult=maskCode.substring(12, maskCode.length() - 4);
                                    }
                                    break;
                                // Same payload slice as getSysStatusCode, taken from the setup
                                // frame.
                                case "getSystemSetUp":
                                    if (dataCache.get("a55a81500043") == null && dataCache.get("A55A81500043") == null) {
                                        readResult="empty";
                                    } else {
                                        String setupCode=dataCache.get("a55a81500043") == null
                                                ? dataCache.get("A55A81500043")
                                                : dataCache.get("a55a81500043");
                                        readResult=setupCode.substring(12, setupCode.length() - 4);
                                    }
                                    break;
                                // Reached only through readData with a flag other than "0". It
                                // deletes the fallback setup frame and answers an empty string.
                                case "remaveSetUp":
                                    dataCache.remove("a55a82510043");
                                    break;
                                // Decodes only the 82510043 frame. The reply is a JSON array of
                                // two strings: the decoded JSON object, and a JSON array of its
                                // values in the order Gson's map returns them. Without that frame
                                // the reply is an empty string.
                                case "systemSetUp2": {
                                    String setupHex=dataCache.get("a55a82510043");
                                    if (setupHex != null) {
                                        String setupStr=(String) RecordParser.decodeDataRecord(setupHex).get("str");
                                        List<Object> setupValues=new ArrayList<>();
                                        Map<String, Object> setupMap=json.fromJson(setupStr, Map.class);
                                        for (Map.Entry<String, Object> setupEntry : setupMap.entrySet()) {
                                            setupValues.add(setupEntry.getValue());
                                        }
                                        readList.add(setupStr);
                                        readList.add(json.toJson(setupValues));
                                        readResult=json.toJson(readList);
                                    }
                                    break;
                                }
                                // Prefers 81500043 and falls back to 82510043. "empty" is set only
                                // when neither spelling of 81500043 is cached. It is overwritten
                                // when the fallback frame exists and stays when neither source
                                // exists.
                                case "systemSetUp": {
                                    if (dataCache.get("a55a81500043") == null && dataCache.get("A55A81500043") == null) {
                                        readResult="empty";
                                    }
                                    String setupHex=dataCache.get("a55a81500043") == null
                                            ? dataCache.get("A55A81500043")
                                            : dataCache.get("a55a81500043");
                                    Log.e(TAG, "js1 = = " + setupHex);
                                    if (setupHex == null) {
                                        setupHex=dataCache.get("a55a82510043");
                                        Log.e(TAG, "js2 = = " + setupHex);
                                    }
                                    if (setupHex != null) {
                                        String setupStr=(String) RecordParser.decodeDataRecord(setupHex).get("str");
                                        List<Object> setupValues=new ArrayList<>();
                                        Map<String, Object> setupMap=json.fromJson(setupStr, Map.class);
                                        for (Map.Entry<String, Object> setupEntry : setupMap.entrySet()) {
                                            setupValues.add(setupEntry.getValue());
                                        }
                                        readList.add(setupStr);
                                        readList.add(json.toJson(setupValues));
                                        readResult=json.toJson(readList);
                                    }
                                    break;
                                }
                                // Decodes the 81040049 frame twice and replies [count, countCode]
                                // as JSON.
                                case "getSummaryCount": {
                                    String countFrame=dataCache.get("a55a81040049");
                                    String dbCount=(String) RecordParser.decodeCountRecord(countFrame).get("count");
                                    String dbCountCode=(String) RecordParser.decodeCountRecord(countFrame).get("countCode");
                                    readList.add(dbCount);
                                    readList.add(dbCountCode);
                                    readResult=json.toJson(readList);
                                    break;
                                }
                                // Gathers summary frames (keys that begin a55a88 with 49 at
                                // characters 10 to 12) and 4a pressure frames (keys starting 4a).
                                // Both lists follow the map's iteration, so their order is not
                                // fixed and their positions need not pair up.
                                case "summaryList": {
                                    List<String> summaryData=new ArrayList<>();
                                    List<String> pressuresData=new ArrayList<>();
                                    for (Map.Entry<String, String> entry : dataCache.entrySet()) {
                                        String key=entry.getKey();
                                        if (key.startsWith("a55a88") && key.substring(10, 12).equals("49")) {
                                            summaryData.add(entry.getValue());
                                        }
                                        if (key.startsWith("4a")) {
                                            pressuresData.add(entry.getValue());
                                        }
                                    }
                                    Map<String, Object> summaryListMap=new HashMap<>();
                                    summaryListMap.put("summaryData", summaryData);
                                    summaryListMap.put("pressuresData", pressuresData);
                                    readResult=json.toJson(summaryListMap);
                                    break;
                                }
                                // For every cached summary record: decode it, remember the record
                                // code and raw frame of the highest uRecordNo, and gather the
                                // pressure frames of the six series 4a to 4f that share its link
                                // code. The reply is a six-item JSON array: decoded summaries,
                                // highest record number, its record code, its raw frame, the
                                // pressure map, and the raw summary frames.
                                case "summaryHistory": {
                                    List<String> summaryStrList=new ArrayList<>();
                                    List<String> summaryHexList=new ArrayList<>();
                                    List<String> historyList=new ArrayList<>();
                                    Map<String, String> pressureMap=new HashMap<>();
                                    String recordCode="";
                                    String latestSummary="";
                                    int maxRecordNo=0;
                                    for (Map.Entry<String, String> entry : dataCache.entrySet()) {
                                        if (entry.getKey().startsWith("a55a88480049")) {
                                            List<String> pressure4aList=new ArrayList<>();
                                            List<String> pressure4bList=new ArrayList<>();
                                            List<String> pressure4cList=new ArrayList<>();
                                            List<String> pressure4dList=new ArrayList<>();
                                            List<String> pressure4eList=new ArrayList<>();
                                            List<String> pressure4fList=new ArrayList<>();
                                            String summaryStr=(String) RecordParser.decodeStatusRecord(entry.getValue()).get("str");
                                            Map<String, Object> recordMap=json.fromJson(summaryStr, HashMap.class);
                                            // With record numbers seen as 3, 7 and 5: 3 sets the
                                            // maximum, 7 replaces it and its code, and 5 is lifted
                                            // to 7 in the else branch, so the assignment below
                                            // keeps the maximum at 7.
                                            int recordNo=Integer.parseInt((String) recordMap.get("uRecordNo"));
                                            if (recordNo > maxRecordNo) {
                                                recordCode=(String) recordMap.get("recordCode");
                                                latestSummary=entry.getValue();
                                            } else {
                                                recordNo=maxRecordNo;
                                            }
                                            summaryStrList.add(summaryStr);
                                            summaryHexList.add(entry.getValue());
                                            // Characters 32 to 36 of the summary frame link it to
                                            // its pressure frames. Those frames are cached under
                                            // the series byte plus their own characters 12 to 26,
                                            // so a frame matches when its characters 12 to 16
                                            // equal these four.
                                            String dateCode=entry.getValue().substring(32, 36);
                                            for (Map.Entry<String, String> pressureEntry : dataCache.entrySet()) {
                                                if (pressureEntry.getKey().indexOf("4a" + dateCode) > -1) {
                                                    pressure4aList.add(pressureEntry.getValue());
                                                }
                                                if (pressureEntry.getKey().indexOf("4b" + dateCode) > -1) {
                                                    pressure4bList.add(pressureEntry.getValue());
                                                }
                                                if (pressureEntry.getKey().indexOf("4c" + dateCode) > -1) {
                                                    pressure4cList.add(pressureEntry.getValue());
                                                }
                                                if (pressureEntry.getKey().indexOf("4d" + dateCode) > -1) {
                                                    pressure4dList.add(pressureEntry.getValue());
                                                }
                                                if (pressureEntry.getKey().indexOf("4e" + dateCode) > -1) {
                                                    pressure4eList.add(pressureEntry.getValue());
                                                }
                                                if (pressureEntry.getKey().indexOf("4f" + dateCode) > -1) {
                                                    pressure4fList.add(pressureEntry.getValue());
                                                }
                                            }
                                            // Keyed by series prefix plus the decoded dateStr, so
                                            // two summaries with the same dateStr overwrite each
                                            // other here.
                                            pressureMap.put("4a" + recordMap.get("dateStr"), json.toJson(pressure4aList));
                                            pressureMap.put("4b" + recordMap.get("dateStr"), json.toJson(pressure4bList));
                                            pressureMap.put("4c" + recordMap.get("dateStr"), json.toJson(pressure4cList));
                                            pressureMap.put("4d" + recordMap.get("dateStr"), json.toJson(pressure4dList));
                                            pressureMap.put("4e" + recordMap.get("dateStr"), json.toJson(pressure4eList));
                                            pressureMap.put("4f" + recordMap.get("dateStr"), json.toJson(pressure4fList));
                                            maxRecordNo=recordNo;
                                        }
                                    }
                                    historyList.add(json.toJson(summaryStrList));
                                    historyList.add(String.valueOf(maxRecordNo));
                                    historyList.add(recordCode);
                                    historyList.add(latestSummary);
                                    historyList.add(json.toJson(pressureMap));
                                    historyList.add(json.toJson(summaryHexList));
                                    readResult=json.toJson(historyList);
                                    break;
                                }
                                // Decodes the setup frame with the status-record decoder. The
                                // decoded text is serialised once more, so Flutter receives a
                                // quoted JSON string.
                                case "summaryDetail":
                                    readResult=json.toJson(RecordParser.decodeStatusRecord(dataCache.get("a55a81500043") == null
                                            ? dataCache.get("A55A81500043")
                                            : dataCache.get("a55a81500043")).get("str"));
                                    break;
                                // Keeps the empty-string default when neither spelling of the
                                // bf400041 frame is cached.
                                case "sceondRow":
                                    if (dataCache.get("a55abf400041") == null && dataCache.get("A55Abf400041") == null) {
                                        break;
                                    }
                                    readResult=(String) RecordParser.decodeRecordMap(dataCache.get(
                                            dataCache.get("a55abf400041") == null ? "A55Abf400041" : "a55abf400041")).get("str");
                                    break;
                                default:
                                    break;
                            }
                        }
                        result.success(readResult);
                        break;
                    }
                    // Replies the raw newState text: 0 disconnected, 1 connecting, 2 connected, 3
                    // disconnecting. It is an empty string before any callback.
                    case "connectState":
                        result.success(connectionState);
                        break;
                    // Logs one stored Flutter preference, with aaaa as the default when the key is
                    // absent. Nothing is replied.
                    case "testshare":
                        Log.e("flutter.sharedPreferences     ",
                                getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                                        .getString("flutter.AC:23:3F:49:20:0BSummarydataBaseCount", "aaaa"));
                        break;
                    // The start and stop commands differ only in the byte before the tail: 01 to
                    // start and 00 to stop.
                    case "startTreat":
                        try {
                            writeCommand("a55a02010046013537");
                            treating=true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "stopTreat":
                        try {
                            writeCommand("a55a02010046003537");
                            treating=false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Blocks the main thread until the exchange ends: at most two seconds to
                    // connect plus five seconds per read. An empty map serialises as {}, and an
                    // interrupted wait leaves null, which serialises as null.
                    case "tcpCode": {
                        Map<String, String> tcpMap=null;
                        try {
                            tcpMap=fetchTcpCount();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result.success(json.toJson(tcpMap));
                        break;
                    }
                    // flag "1" also writes the server's settings back to the device. The reply
                    // carries uploadFlag once the server has answered the upload.
                    case "uploadSetup": {
                        String setupFlag=(String) methodCall.argument("flag");
                        Map<String, String> setupMap=null;
                        try {
                            setupMap=uploadSetupData(setupFlag);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result.success(json.toJson(setupMap));
                        break;
                    }
                    // Sends the summaries stored earlier by setSummary. That JSON must be cached,
                    // along with the 81900042 and 81800041 frames.
                    case "setTestVal":
                        try {
                            uploadSummaryData();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Shares the saved report image through the system chooser.
                    case "sendReport":
                        try {
                            shareReport("My Mini");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    // flag "100" only fetches the server count, "0" writes a count frame to the
                    // device, and any other value uploads records.
                    case "uploadSummary": {
                        String summaryFlag=(String) methodCall.argument("flag");
                        Map<String, String> summaryResult=null;
                        try {
                            summaryResult=syncSummaryRecords(summaryFlag);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result.success(json.toJson(summaryResult));
                        break;
                    }
                    case "sendEmail":
                        MailSender.send((String) methodCall.argument("context"));
                        break;
                    // Replies the map's result entry. It is null whenever the exchange ends before
                    // setting it, for example when the 81900042 frame is missing or the network
                    // fails.
                    case "update": {
                        String updateFlag=(String) methodCall.argument("flag");
                        try {
                            result.success(checkFirmwareUpdate(updateFlag).get("result"));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
        });
        // Event codes pushed to Flutter: 1 and 2 from an 82020046 frame, 3 when an a55abe frame
        // arrives, 4 on every disconnect, 5 once services are ready, 6 on a disconnect while
        // discoveredStatus is 1, and the decoded text of an 82210044 frame.
        EventChannel eventChannel=new EventChannel(getFlutterView(), "flutter.bmc.mini/event");
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    // Only one listener is kept; a new subscription replaces the sink.
                    @Override
                    public void onListen(Object o, EventChannel.EventSink events) {
                        Log.e("onListen", "onListen!!!!!!!!!!!!!");
                        eventListening=true;
                        eventSink=events;

                    }

                    // Clearing the flag stops pushes, and events raised in the meantime are lost.
                    @Override
                    public void onCancel(Object o) {
                        Log.e("onCancel", "onCancel!!!!!!!!!!!!!");
                        eventListening=false;
                        eventSink=null;
                    }
                }
        );

    }

    /**
     * Replaces any current connection. The hidden BluetoothGatt refresh method is called by
     * reflection to drop the cached service table, then the old link is disconnected and closed
     * before a new one opens with autoConnect false. bluetoothAdapter must already be set by
     * initBluetooth, and getRemoteDevice rejects a malformed address with
     * IllegalArgumentException. High connection priority is requested from Android 5 on.
     */
    private void connectGatt(String address) {

        if (bluetoothGatt != null) {

            try {
                Method refreshMethod=bluetoothGatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    refreshMethod.invoke(bluetoothGatt);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        final BluetoothDevice device=bluetoothAdapter.getRemoteDevice(address);
        bluetoothGatt=device.connectGatt(MainActivity.this, false, gattCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        // Remembered for later reconnects: connectBlueTooth without an address, the reconnect
        // after the last firmware chunk, and the drop on an a55abe frame.
        connectedAddress=address;
    }

    /**
     * Marks discoveredStatus 1 so the disconnect callback also pushes event 6, then requests the
     * disconnect on the current bluetoothGatt. Closing, refreshing and clearing the cache happen
     * in onConnectionStateChange.
     */
    private void disconnectDevice(String address) {
        Log.e("disconnect", "disconnect1");
        if (bluetoothGatt != null) {
            dataCache.put("discoveredStatus", "1");
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Each call builds a new callback instance. When enabling, the stop is posted four seconds
     * ahead with that same instance, and only then does scanning start. Any exception, such as
     * bluetoothAdapter still being null, is printed and swallowed.
     */
    private void setScanning(boolean enable) {
        try {
            // Runs for every advertisement. Unnamed devices are ignored, and a device already in
            // the list is not added twice.
            BluetoothAdapter.LeScanCallback callback=(device, rssi, scanRecord) -> {
                if (device.getName() != null) {
                    if (!scannedDevices.contains(device)) {
                        scannedDevices.add(device);
                    }
                }
            };

            if (enable) {
                scanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothAdapter.stopLeScan(callback);
                        buildScanResultJson();
                    }
                }, 4000);
                bluetoothAdapter.startLeScan(callback);
            } else {
                bluetoothAdapter.stopLeScan(callback);
                buildScanResultJson();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters scannedDevices to entries with a non-empty address and name whose name starts with
     * M1A or 7. It returns them as a JSON array of objects holding address and name, for example
     * [{"address":"X1:Y2","name":"M1A01"}], with key order set by HashMap. It returns [] when
     * nothing matches and an empty string on an exception.
     */
    private String buildScanResultJson() {

        String result="";
        List<DeviceInfo> scannedList=new ArrayList<DeviceInfo>();
        List<Map<String, Object>> outputlist=new ArrayList<Map<String, Object>>();
        try {
            for (int i=0; i < scannedDevices.size(); i++) {//遍历循环，拿到每一个BluetoothDevice对象
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {

                    DeviceInfo deviceInfo=new DeviceInfo();
                    Map<String, Object> data=new HashMap<>();
                    if (scannedDevices.get(i).getAddress() != null) {
                        if (scannedDevices.get(i).getName() != null) {
                            if (!"".equals(scannedDevices.get(i).getAddress())) {
                                if (!"".equals(scannedDevices.get(i).getName())) {
                                    if (scannedDevices.get(i).getName().startsWith("M1A") || scannedDevices.get(i).getName().startsWith("7")) {
                                        data.put("address", scannedDevices.get(i).getAddress());
                                        data.put("name", scannedDevices.get(i).getName());
                                        deviceInfo.setAddress(scannedDevices.get(i).getAddress());
                                        deviceInfo.setName(scannedDevices.get(i).getName());
                                        scannedList.add(deviceInfo);
                                        outputlist.add(data);//将存储了扫描到的设备的MAC地址及名称有效信息的集合回传给flutter
                                    }

                                }
                            }
                        }
                    }
                }
            }
            result=new Gson().toJson(outputlist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Public entry used by autoConnect; it only calls connectGatt.
     */
    public void connectDevice(String address) {
        connectGatt(address);
    }

    /**
     * Walks every characteristic of every discovered service. It records the last one that can be
     * written, with or without response, and the last one that can notify, along with their
     * services. The fields are only overwritten, so values from an earlier connection survive when
     * this device lacks such a characteristic.
     */
    private void cacheGattUuids() {
        List<BluetoothGattService> supportedGattServices=bluetoothGatt.getServices();
        for (BluetoothGattService gattService : supportedGattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics=gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                int charaProp=gattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                    gattCharacteristic.getUuid();
                    gattService.getUuid();
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

                    writeCharacteristicUuid=gattCharacteristic.getUuid();
                    writeServiceUuid=gattService.getUuid();
                }

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {

                    writeCharacteristicUuid=gattCharacteristic.getUuid();
                    writeServiceUuid=gattService.getUuid();
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                    notifyCharacteristicUuid=gattCharacteristic.getUuid();
                    notifyServiceUuid=gattService.getUuid();
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {

                    gattCharacteristic.getUuid();
                    gattService.getUuid();
                }
            }
        }
    }

    /**
     * These callbacks arrive on a Bluetooth binder thread, not the main thread. That is why
     * Flutter pushes go through runOnUiThread and why dataCache is concurrent.
     */
    private final BluetoothGattCallback gattCallback=new BluetoothGattCallback() {

        // Appends each notification as hex to receiveBuffer and cuts complete frames out of it. A
        // frame starts with a55a, carries a little-endian payload length in its third and fourth
        // bytes, and spans 16 + 2 × length hex characters: a 12-character header, the payload and
        // a 4-character tail. A frame whose checksum passes is cached and may raise an event. The
        // loop stops when no a55a remains or too few characters have arrived, leaving the rest for
        // the next notification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                String hexstring=bytesToHex(characteristic.getValue());
                receiveBuffer+=hexstring;
                // Every copy of the fixed sequence a55a86000000140b is removed before framing, so
                // it never reaches the cache.
                receiveBuffer=receiveBuffer.replaceAll("a55a86000000140b", "");
                while (receiveBuffer.length() > 0 && receiveBuffer.contains("a55a")) {
                    int startIndex=receiveBuffer.indexOf("a55a");
                    // Ten characters from the marker are needed before the length field can be
                    // read.
                    if (receiveBuffer.length() < startIndex + 10) {
                        break;
                    }
                    int length;
                    // Characters 6 to 10 hold the length low byte first. For a55a81500043 they are
                    // 5000, read as 0050 = 80 bytes, giving a 176-character frame whose payload is
                    // characters 12 to 172.
                    length=Integer.parseInt(receiveBuffer.substring(startIndex + 8, startIndex + 10) + receiveBuffer.substring(startIndex + 6, startIndex + 8), 16);

                    int available=receiveBuffer.length();
                    // Waits until the whole frame has arrived; a partial frame stays buffered.
                    if (available < 16 + length * 2) {
                        break;
                    }
                    String hexBody=receiveBuffer.substring(0, 16 + length * 2);
                    if (HexChecksum.isValid(hexBody)) {
                        // A frame starting with a55abe ends the session: the link is dropped,
                        // event 3 is pushed, and the frame is still cached below.
                        if (hexBody.startsWith("a55abe")) {
                            disconnectDevice(connectedAddress);
                            Log.e("a55abe", String.valueOf(eventListening));
                            if (eventListening) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventSink.success("3");
                                    }
                                });
                            }
                        }
                        // Frames are cached by header. For a55a88 frames the last header byte
                        // decides the key. 49 appends the eight characters from position 68, so
                        // each record keeps its own entry. 4a to 4f become the series byte plus
                        // characters 12 to 26. 50 becomes 50 plus characters 12 to 16. Any other
                        // suffix keeps the 12-character key.
                        String key=hexBody.substring(0, 12);
                        if (key.startsWith("a55a88")) {
                            String nString=key.substring(key.length() - 2);
                            switch (nString) {
                                case "49":
                                    key+=hexBody.substring(68, 76);
                                    break;
                                case "4a":
                                    key="4a" + hexBody.substring(12, 26);
                                    break;
                                case "4b":
                                    key="4b" + hexBody.substring(12, 26);
                                    break;
                                case "4c":
                                    key="4c" + hexBody.substring(12, 26);
                                    break;
                                case "4d":
                                    key="4d" + hexBody.substring(12, 26);
                                    break;
                                case "4e":
                                    key="4e" + hexBody.substring(12, 26);

                                    break;
                                case "4f":
                                    key="4f" + hexBody.substring(12, 26);
                                    break;

                                case "50":
                                    key="50" + hexBody.substring(12, 16);
                                    break;

                            }
                        }
                        dataCache.put(key, hexBody);
                        if (eventListening) {
                            // An 82210044 frame of 82 characters (a 33-byte payload) is decoded
                            // and pushed. The decode runs later on the main thread, so it reads
                            // whatever frame is cached under that key by then.
                            if (hexBody.startsWith("a55a82210044") && hexBody.length() == 82) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        String sysFlag = (String) RecordParser.decodeServiceInfo(dataCache.get(dataCache.get("a55a82210044") == null ? "A55A82210044" : "a55a82210044")).get("str");
                                        eventSink.success(sysFlag);
                                    }
                                });
                            }
                            // The first payload byte of an 82020046 frame selects the event: 01
                            // pushes 1 and 00 pushes 2. Other values push nothing.
                            if (hexBody.startsWith("a55a82020046") && hexBody.substring(12, 16).startsWith("01")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventSink.success("1");
                                    }
                                });
                            }
                            if (hexBody.startsWith("a55a82020046") && hexBody.substring(12, 16).startsWith("00")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventSink.success("2");
                                    }
                                });
                            }
                        }

                    }
                    // The processed text is removed whether or not its checksum passed, so a bad
                    // frame is dropped instead of stalling the loop.
                    receiveBuffer=receiveBuffer.replaceAll(hexBody, "");
                }
                super.onCharacteristicChanged(gatt, characteristic);
            }
        }

        // Records newState as text for connectState and writeCommand, where 2 means connected. On
        // connect, it discovers services after a 200 ms wait. On disconnect it stops polling and
        // pushes 6 if discoveredStatus is still 1. It then closes and refreshes the GATT, pushes
        // 4, and wipes dataCache, restarting discoveredStatus at 1. Event 6 is checked before the
        // wipe because the wipe would lose the status.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connectionState=String.valueOf(newState);
            Log.e("connectState", connectionState);
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                try {
                    // The sleep blocks the binder thread between the connect report and discovery.
                    Thread.sleep(200);
                    gatt.discoverServices();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("disconnect", "disconnect2");
                stopPolling();
                if (dataCache.get("discoveredStatus") != null) {
                    if (dataCache.get("discoveredStatus").equals("1")) {
                        if (eventListening) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    eventSink.success("6");
                                }
                            });
                        }
                    }
                }
                bluetoothGatt.close();
                try {
                    Method localMethod=bluetoothGatt.getClass().getMethod("refresh");
                    if (localMethod != null) {
                        localMethod.invoke(bluetoothGatt);
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                if (eventListening) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventSink.success("4");
                        }
                    });
                }
                // Cached frames belong to the device just lost, so all of them are dropped.
                // receiveBuffer is not reset.
                dataCache.clear();
                dataCache.put("discoveredStatus", "1");
            }
        }

        // Runs only on GATT_SUCCESS. The UUIDs are cached first because the notify pair is needed:
        // its characteristic is switched on locally, and each of its descriptors is written with
        // the notification or indication value its properties allow. Characteristics with UUID
        // fff0 are read, which feeds pendingText. Only after that does discoveredStatus become 2,
        // the write characteristic get resolved, polling start and event 5 go out.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cacheGattUuids();
                bluetoothGatt.setCharacteristicNotification(bluetoothGatt.getService(notifyServiceUuid).getCharacteristic(notifyCharacteristicUuid), true);
                BluetoothGattCharacteristic descriptorCharacteristic=bluetoothGatt.getService(notifyServiceUuid).getCharacteristic(notifyCharacteristicUuid);
                for (BluetoothGattDescriptor descriptor : descriptorCharacteristic.getDescriptors()) {
                    if (descriptor != null) {
                        if ((descriptorCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else if ((descriptorCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        gatt.writeDescriptor(descriptor);
                    }

                }
                List<BluetoothGattService> gattServices=bluetoothGatt.getServices();

                for (BluetoothGattService gattService : gattServices) {
                    String gattServiceuuid=gattService.getUuid().toString();

                    List<BluetoothGattCharacteristic> gattCharacteristics=gattService.getCharacteristics();

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        // UUID.toString gives lower case, so the comparison uses the lower-case
                        // form.
                        if ("0000fff0-0000-1000-8000-00805f9b34fb".equals(gattCharacteristic.getUuid().toString())) {
                            gatt.readCharacteristic(gattCharacteristic);
                        }
                    }
                }
                dataCache.put("discoveredStatus", "2");
                // Fallback when no writable characteristic was found; the same fff2 UUID serves as
                // both service and characteristic.
                if (writeServiceUuid == null) {
                    writeServiceUuid=UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
                }
                if (writeCharacteristicUuid == null) {
                    writeCharacteristicUuid=UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
                }

                // writeCharacteristic is set before polling starts, because every poll writes
                // through it.
                writeService=bluetoothGatt.getService(writeServiceUuid);
                writeCharacteristic=writeService.getCharacteristic(writeCharacteristicUuid);
                startPolling();
                if (eventListening) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventSink.success("5");
                        }
                    });
                }
            }
        }

        // Decodes the read value as UTF-8 into pendingText, which getStr returns. Failed reads
        // leave it unchanged.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data=characteristic.getValue();
                try {
                    pendingText=new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * On Android 4.3 and later, assigns bluetoothManager and bluetoothAdapter and returns false
     * when there is no adapter. On older versions it returns true without assigning either.
     */
    private boolean initBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothManager=(BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter=bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads bluetoothAdapter, so initBluetooth must have succeeded first; the disabled case
     * ensures that.
     */
    private boolean isBluetoothEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ? false : bluetoothAdapter.isEnabled();
    }

    /**
     * Returns false when the PowerManager is unavailable, which leads the caller to show the
     * request. Needs Android 6, which the ignore case checks.
     */
    private boolean isBatteryOptimizationIgnored() {
        PowerManager powerManager=(PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {

            return powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return false;
    }

    /**
     * Opens the system prompt to exempt this package. Any exception, such as no activity handling
     * the action, is printed.
     */
    public void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent=new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestEnableBluetooth() {
        Intent intent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, 1);
    }

    /**
     * Removes pending runs of the current poll task. Called on every disconnect and at the start
     * of startPolling.
     */
    public void stopPolling() {
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Stops any earlier chain, then sends the fixed poll frame every 1500 ms from the main thread,
     * each run rescheduling itself. While the link is down writeCommand sends nothing, but the
     * chain keeps running until stopPolling.
     */
    public void startPolling() {
        stopPolling();
        pollRunnable=new Runnable() {
            @Override
            public void run() {
                try {
                    writeCommand("a55a060000003537");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                pollHandler.postDelayed(this, 1500);
            }
        };

        pollHandler.postDelayed(pollRunnable, 1500);
    }


    /**
     * Two lower-case hex characters per byte: {0x0a, (byte) 0xff} gives 0aff. Throws on null or
     * empty input, so an empty notification raises an exception inside onCharacteristicChanged.
     */
    public static String bytesToHex(byte[] byteArray) {
        if (byteArray == null || byteArray.length < 1)
            throw new IllegalArgumentException("this byteArray must not be null or empty");

        final StringBuilder hexString=new StringBuilder();
        for (int i=0; i < byteArray.length; i++) {
            if ((byteArray[i] & 0xff) < 0x10)//0~f前面补零
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return hexString.toString().toLowerCase();
    }

    /**
     * 将前len个字节转为十六进制字符串
     */
    private static String bytesToHexRange(byte[] bytes, int len) {
        // len is the count returned by InputStream.read, and a len above the array length throws.
        // The bytes 0x02 and 0xa2 give 02a2.
        StringBuffer buffer=new StringBuffer();
        for (int i=0; i < len; i++) {
            String str=Integer.toHexString(bytes[i] & 0xFF);
            if (str.length() < 2) {
                buffer.append(0);
            }
            buffer.append(str);
        }
        return buffer.toString();
    }

    /**
     * Sends chunk i of packetStr, the firmware image stored by checkFirmwareUpdate, as one
     * a55a0784004a frame. The work runs on a new thread that is joined at once, so the caller
     * waits until the frame is written.
     */
    public void sendPacketChunk(int i) throws InterruptedException {
        Thread thread=new Thread() {

            @Override
            public void run() {
                String string=dataCache.get("packetStr");
                // count is the number of full 256-character chunks. Decrementing it in the test
                // below turns it into the index of the last chunk, which also takes any remainder.
                // With 1000 characters, count becomes 2: chunks 0 and 1 carry 256 characters each,
                // and chunk 2 carries the last 488.
                int count=string.length() / 256;
                // The index goes out as two bytes low first, padded on the right to four bytes: 5
                // becomes 0005, then 0500, then 05000000.
                String hexStr=Integer.toHexString(i);
                StringBuilder hexStrStringBuilder=new StringBuilder(hexStr);
                while (hexStrStringBuilder.length() < 4) {
                    hexStrStringBuilder.insert(0, "0");
                }
                hexStrStringBuilder=new StringBuilder(hexStrStringBuilder.substring(2, 4) + hexStrStringBuilder.substring(0, 2));
                while (hexStrStringBuilder.length() < 8) {
                    hexStrStringBuilder.append("0");
                }
                String hex;
                if (i == --count) {
                    hex=string.substring(i * 256);
                } else {
                    hex=string.substring(i * 256, (i + 1) * 256);
                }

                // Header, index, data and fixed tail. A full chunk is 280 hex characters, or 140
                // bytes, which writeCommand splits into seven 20-byte writes.
                StringBuilder header=new StringBuilder("a55a0784004a");
                header.append(hexStrStringBuilder);
                header.append(hex);
                header.append("3537");
                try {
                    writeCommand(header.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After the last chunk, reconnects to the same device ten seconds later and frees
                // the image. count holds the last index here because of the decrement above.
                if (i == count) {
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectGatt(connectedAddress);
                            dataCache.remove("packetStr");
                        }
                    }, 1000 * 10);
                }
            }
        };

        thread.start();
        thread.join();
    }

    /**
     * Runs a firmware exchange with the server and blocks until it ends. It logs in with the
     * cached 81900042 frame and registers with the 81800041 frame when the login reply asks for
     * it. flag "false" reports whether an update exists, "false2" sends a variant query, and
     * "true" downloads the image into packetStr and tells the device how many 128-byte chunks
     * follow. Other values stop after login. The result entry stays unset on any early exit.
     */
    public Map<String, String> checkFirmwareUpdate(String flag) throws InterruptedException {
        Map<String, String> stringStringMap=new HashMap<>();
        // Android refuses socket work on the main thread, hence the worker thread. join still
        // makes the caller wait.
        Thread thread=new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Socket socket;
                OutputStream os;
                InputStream is;
                boolean registered;
                String fileNumber;
                double fileSize;
                try {
                    String sysFlag=dataCache.get("a55a81900042");
                    Log.e(TAG, "sysFlag = = " + (sysFlag == null));
                    // Without the 81900042 frame there is nothing to log in with, so the map comes
                    // back empty.
                    if (sysFlag == null) {
                        return;
                    }
                    Gson json=new Gson();
                    // chVer, needed for the version query, comes from the decoder's str text
                    // parsed as JSON.
                    Map<String, Object> configInfo=json.fromJson(RecordParser.decodeConfigInfo(sysFlag).get("str"), Map.class);
                    String chVer=(String) configInfo.get("chVer");
                    // Read only if registration is requested; a missing frame then ends the
                    // exchange in the catch below.
                    String sstFlag=dataCache.get("a55a81800041");
                    socket=new Socket();
                    // Connecting waits at most two seconds and each read at most five. A timeout
                    // ends the exchange through the catch below.
                    socket.connect(new InetSocketAddress(serverHost, 8080), 2000);
                    socket.setSoTimeout(5000);
                    os=socket.getOutputStream();
                    // The login body is a fixed 16-byte header plus the frame's payload with its
                    // last four bytes replaced by zeros. Characters 12 to length-12 drop the
                    // 4-character tail and 8 more, and the eight zeros restore the length.
                    String setupCode=sysFlag.substring(12, sysFlag.length() - 12);
                    setupCode+="00000000";
                    String loginBody="01000004000100000001000100000000" + setupCode;
                    String sum=HexChecksum.toHex(HexChecksum.compute(loginBody));
                    StringBuilder sumStringBuilder=new StringBuilder(sum);
                    while (sumStringBuilder.length() < 4) {
                        sumStringBuilder.insert(0, "0");
                    }
                    // Every TCP frame starts with 0200 and a two-byte count of the bytes after it,
                    // and ends with the HexChecksum of its body left-padded to four hex
                    // characters. Here a2 is 162: 16 header bytes, 144 payload bytes and 2
                    // checksum bytes.
                    String loginFrame="020000a2" + loginBody + sumStringBuilder;
                    byte[] bytes=hexToBytes(loginFrame);
                    os.write(bytes);
                    os.flush();
                    is=socket.getInputStream();
                    DataInputStream dis=new DataInputStream(is);
                    byte[] buffer=new byte[1024];
                    int data=dis.read(buffer);
                    String versionCode=null;
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    registered=false;
                    // Hex character 19 of the reply, the low nibble of its tenth byte, decides
                    // registration: anything but 2 sends a register frame built from the 81800041
                    // payload. registered then raises the sequence number in later frames by one,
                    // as in the 01 and 02 endings below.
                    if (!"2".equals(versionCode.substring(19, 20))) {
                        String machineInfo=sstFlag.substring(12, sstFlag.length() - 4);
                        String sum2=HexChecksum.toHex(HexChecksum.compute("01000012000000000001000100000001" + machineInfo));
                        StringBuilder sumStringBuilder2=new StringBuilder(sum2);
                        while (sumStringBuilder2.length() < 4) {
                            sumStringBuilder2.insert(0, "0");
                        }
                        // 92 is 146 bytes: the 16-byte header, the 128-byte machine payload and
                        // the checksum.
                        String registerFrame="0200009201000012000000000001000100000001" + machineInfo + sumStringBuilder2;

                        bytes=hexToBytes(registerFrame);
                        os.write(bytes);
                        os.flush();
                        buffer=new byte[1024];
                        data=dis.read(buffer);
                        if (data != -1) {
                            versionCode=MainActivity.bytesToHexRange(buffer, data);
                        }
                        registered=true;
                    }
                    if (!flag.equals("true")) {
                        if (flag.equals("false")) {
                            // The version text is G2.1-1.9 followed by chVer up to its last dot,
                            // sent as ASCII hex; chVer 1.2.3 gives G2.1-1.91.2. A chVer without a
                            // dot makes substring throw, which ends the exchange.
                            String tPackChVerUrl="G2.1-1.9" + chVer.substring(0, chVer.lastIndexOf("."));
                            String fUrlSize=stringToHex(tPackChVerUrl);
                            String tcpHex;
                            if (registered) {
                                tcpHex="01000056000000010001000100000002";
                            } else {
                                tcpHex="01000056000000010001000100000001";
                            }

                            String sstCode="000b" + fUrlSize + "010a57323132303038323030380206312E31302E30320505574C2D313030080301000000";
                            String sum3=HexChecksum.toHex(HexChecksum.compute(tcpHex + sstCode));
                            StringBuilder sumStringBuilder3=new StringBuilder(sum3);
                            while (sumStringBuilder3.length() < 4) {
                                sumStringBuilder3.insert(0, "0");
                            }
                            bytes=hexToBytes("02000044" + tcpHex + sstCode + sumStringBuilder3);
                            os.write(bytes);
                            os.flush();
                            is=socket.getInputStream();
                            dis=new DataInputStream(is);
                            buffer=new byte[1024];
                            data=dis.read(buffer);
                            if (data != -1) {
                                versionCode=MainActivity.bytesToHexRange(buffer, data);
                            }
                            // Characters 16 to 20 of the reply must read 0001 for the answer to
                            // count. Then 0100 at characters 40 to 44 sets update, and anything
                            // else sets fileCountErr.
                            String codeFlag=versionCode.substring(16, 20);
                            String codeNum=versionCode.substring(40, 44);
                            if (codeFlag.equals("0001")) {
                                if (codeNum.equals("0100")) {
                                    stringStringMap.put("result", "update");
                                } else {
                                    stringStringMap.put("result", "fileCountErr");
                                }
                            }
                            socket.shutdownOutput();
                            is.close();
                            os.close();
                        } else {
                            if (!flag.equals("false2")) {
                                return;
                            }
                            String tPackChVerUrl="G2.1-1.9" + chVer.substring(0, chVer.lastIndexOf("."));
                            String fUrlSize=stringToHex(tPackChVerUrl);
                            String tcpHex;
                            if (registered) {
                                tcpHex="01000056000000010001000100000002";
                            } else {
                                tcpHex="01000056000000010001000100000001";
                            }

                            String sstCode="000b" + fUrlSize + "010a57323132303038323030380206312E31302E30320505574C2D313030080300000001";
                            String sum3=HexChecksum.toHex(HexChecksum.compute(tcpHex + sstCode));
                            StringBuilder sumStringBuilder3=new StringBuilder(sum3);
                            while (sumStringBuilder3.length() < 4) {
                                sumStringBuilder3.insert(0, "0");
                            }
                            bytes=hexToBytes("02000044" + tcpHex + sstCode + sumStringBuilder3);
                            os.write(bytes);
                            os.flush();
                            is=socket.getInputStream();
                            dis=new DataInputStream(is);
                            buffer=new byte[1024];
                            data=dis.read(buffer);
                            if (data != -1) {
                                versionCode=MainActivity.bytesToHexRange(buffer, data);
                            }
                            socket.shutdownOutput();
                            is.close();
                            os.close();
                        }
                        // The false and false2 paths close the socket here and never download.
                        socket.close();
                        return;
                    }
                    // Full download path, reached only when flag is "true".
                    Log.e("chVer         ", chVer);
                    String tPackChVer="G2.1-1.9" + chVer.substring(0, chVer.lastIndexOf("."));
                    Log.e("tcpChVer         ", tPackChVer);
                    String fUrlSize=stringToHex(tPackChVer);
                    String tcpHex;
                    if (registered) {
                        tcpHex="01000056000000010001000100000002";
                    } else {
                        tcpHex="01000056000000010001000100000001";
                    }

                    String sstCode="000b" + fUrlSize + "010a57323132303038323030380206312E31302E30320505574C2D313030080301000000";
                    String sum3=HexChecksum.toHex(HexChecksum.compute(tcpHex + sstCode));
                    StringBuilder sumStringBuilder3=new StringBuilder(sum3);
                    while (sumStringBuilder3.length() < 4) {
                        sumStringBuilder3.insert(0, "0");
                    }
                    bytes=hexToBytes("02000044" + tcpHex + sstCode + sumStringBuilder3);
                    os.write(bytes);
                    os.flush();
                    is=socket.getInputStream();
                    dis=new DataInputStream(is);
                    buffer=new byte[1024];
                    data=dis.read(buffer);
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    // Stops with getFileCountErr unless characters 16 to 20 read 0001, and with
                    // fileCountErr when characters 40 to 44 read 0001.
                    String codeFlag=versionCode.substring(16, 20);
                    String codeNum=versionCode.substring(40, 44);
                    if (!codeFlag.equals("0001")) {
                        stringStringMap.put("result", "getFileCountErr");
                        socket.close();
                        return;
                    }
                    if (codeNum.equals("0001")) {
                        stringStringMap.put("result", "fileCountErr");
                        socket.close();
                        return;
                    }
                    String tcpVerColumn;
                    if (registered) {
                        tcpVerColumn="01000058" + "000000000001000100000003";
                    } else {
                        tcpVerColumn="01000058" + "000000000001000100000002";
                    }
                    String sum4=HexChecksum.toHex(HexChecksum.compute(tcpVerColumn));
                    StringBuilder sumStringBuilder4=new StringBuilder(sum4);
                    while (sumStringBuilder4.length() < 4) {
                        sumStringBuilder4.insert(0, "0");
                    }
                    bytes=hexToBytes("02000012" + tcpVerColumn + sumStringBuilder4);
                    os.write(bytes);
                    os.flush();
                    is=socket.getInputStream();
                    dis=new DataInputStream(is);
                    buffer=new byte[1024];
                    data=dis.read(buffer);
                    if (data == -1) {
                        socket.close();
                        return;
                    }
                    // The file-info reply's payload runs from character 40 up to the checksum and
                    // is hex text split on colons. Field 1 is the decimal file number and field 2
                    // the size in bytes. A missing field throws and ends the exchange with no
                    // result.
                    String freeCode=MainActivity.bytesToHexRange(buffer, data);
                    String flagCode=freeCode.substring(16, 20);
                    String fileData=freeCode.substring(40, freeCode.length() - 4);
                    if (!"0001".equals(flagCode)) {
                        stringStringMap.put("result", "getFileDataErr");
                        socket.close();
                        return;
                    }
                    String[] fileNameData=hexToString(fileData).split(":");
                    fileNumber=fileNameData[1];
                    fileSize=Double.parseDouble(fileNameData[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Downloads in 512-byte requests: a 1300-byte file needs ceil(1300 / 512) = 3
                // requests, at offsets 0, 512 and 1024.
                double chunkSize=512;
                try {
                    int chunkCount=(int) Math.ceil(fileSize / chunkSize);
                    // Sequence numbers start one past the frames already sent: at 4 after
                    // registration and 3 otherwise.
                    int sequence=registered ? 4 : 3;
                    StringBuilder redProduct=new StringBuilder();
                    for (int f=0; f < chunkCount; f++) {
                        sequence+=f;
                        String offsetHex=Integer.toHexString(f * 512);
                        StringBuilder offsetHexStringBuilder=new StringBuilder(offsetHex);
                        while (offsetHexStringBuilder.length() < 8) {
                            offsetHexStringBuilder.insert(0, "0");
                        }
                        // The offset goes out low byte first: f = 3 gives 1536 = 0x600, padded to
                        // 00000600 and reversed to 00060000.
                        String offsetLowFirst=offsetHexStringBuilder.substring(6, 8) + offsetHexStringBuilder.substring(4, 6) + offsetHexStringBuilder.substring(2, 4) + offsetHexStringBuilder.substring(0, 2);
                        String sequenceHex=Integer.toHexString(sequence);
                        StringBuilder sequenceHexStringBuilder=new StringBuilder(sequenceHex);
                        while (sequenceHexStringBuilder.length() < 8) {
                            sequenceHexStringBuilder.insert(0, "0");
                        }
                        // The decimal file number becomes four hex digits: 12 gives 000c.
                        String fileNm=Integer.toHexString(Integer.parseInt(fileNumber));
                        StringBuilder fileNmStringBuilder=new StringBuilder(fileNm);
                        while (fileNmStringBuilder.length() < 4) {
                            fileNmStringBuilder.insert(0, "0");
                        }
                        String fileHex="0100005a" + fileNmStringBuilder + "000000010001" + sequenceHexStringBuilder;
                        String sum6=HexChecksum.toHex(HexChecksum.compute(fileHex + offsetLowFirst + "00020000"));
                        StringBuilder sumStringBuilder6=new StringBuilder(sum6);
                        while (sumStringBuilder6.length() < 4) {
                            sumStringBuilder6.insert(0, "0");
                        }
                        // 1a is 26 bytes: the 16-byte header, the 4-byte offset, 4 more fixed
                        // bytes and the checksum.
                        byte[] bytes=hexToBytes("0200001a" + fileHex + offsetLowFirst + "00020000" + sumStringBuilder6);
                        os.write(bytes);
                        os.flush();
                        is=socket.getInputStream();
                        DataInputStream dis=new DataInputStream(is);
                        byte[] buffer=new byte[1024];
                        int data=dis.read(buffer);
                        if (data != -1) {
                            String versionCode=MainActivity.bytesToHexRange(buffer, data);
                            // Each reply's data starts at character 48 and stops before the
                            // checksum. A reply that reads nothing adds nothing, and the length
                            // check below then fails.
                            redProduct.append(versionCode.substring(48, versionCode.length() - 4));
                        }
                    }
                    // Only a byte-exact image is kept: its hex length must be twice the size from
                    // the file-info reply. Otherwise result stays unset and nothing goes to the
                    // device.
                    if (redProduct.toString().length() == 2 * fileSize) {
                        String packetStr=redProduct.toString();
                        dataCache.put("packetStr", packetStr);

                        // Announces the number of full 128-byte chunks, encoded like
                        // sendPacketChunk's index. A 1300-byte image is 2600 characters, so 10
                        // full chunks, sent as 0a000000. sendPacketChunk then folds the remaining
                        // 40 characters into chunk 9.
                        int count=packetStr.length() / 256;
                        String hexStr=Integer.toHexString(count);
                        StringBuilder hexStrStringBuilder=new StringBuilder(hexStr);
                        while (hexStrStringBuilder.length() < 4) {
                            hexStrStringBuilder.insert(0, "0");
                        }
                        hexStrStringBuilder=new StringBuilder(hexStrStringBuilder.substring(2, 4) + hexStrStringBuilder.substring(0, 2));
                        while (hexStrStringBuilder.length() < 8) {
                            hexStrStringBuilder.append("0");
                        }
                        String send="a55a07080049" + hexStrStringBuilder + "55aaaa553537";
                        writeCommand(send);
                        socket.shutdownOutput();
                        is.close();
                        os.close();
                        socket.close();
                        // result is success followed by that chunk count, such as success10.
                        stringStringMap.put("result", "success" + count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // The map is read only after join returns, so it holds whatever the worker set.
        thread.join();
        return stringStringMap;
    }

    /**
     * Two hex characters per byte, high nibble first. Character.digit accepts either case, so 0aFF
     * gives {0x0a, (byte) 0xff}. An odd-length string throws on its last character.
     */
    private static byte[] hexToBytes(String hexStr) {
        byte[] hex2byte=new byte[hexStr.length() / 2];
        int k=0;
        for (int i=0; i < hexStr.length(); i+=2) {
            hex2byte[k]=(byte) ((Character.digit(hexStr.charAt(i), 16) << 4) + Character.digit(hexStr.charAt(i + 1), 16));
            k+=1;
        }
        return hex2byte;
    }

    /**
     * Reverses stringToHex for lower-case input: each character is looked up in digits, so 4869
     * gives the bytes 0x48 0x69, which is Hi in the platform charset. Upper-case letters are not
     * in digits.
     */
    public static String hexToString(String hex) {
        ByteArrayOutputStream baos=new ByteArrayOutputStream(hex.length() / 2);
        for (int i=0; i < hex.length(); i+=2) {
            baos.write((digits.indexOf(hex.charAt(i)) << 4 | digits.indexOf(hex.charAt(i + 1))));
        }
        return new String(baos.toByteArray());
    }

    /**
     * Lower-case table shared by hexToString and stringToHex.
     */
    static final String digits="0123456789abcdef";

    /**
     * Encodes the text's bytes in the platform charset as lower-case hex: Hi gives 4869.
     */
    public static String stringToHex(String hexStr) {
        byte[] bytes=hexStr.getBytes();
        StringBuilder sb=new StringBuilder(bytes.length * 2);
        for (int i=0; i < bytes.length; i++) {
            sb.append(digits.charAt((bytes[i] & 0xf0) >> 4));
            sb.append(digits.charAt(bytes[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Hex text received but not yet framed. Only onCharacteristicChanged reads and writes it.
     */
    String receiveBuffer="";

    /**
     * Sends a hex frame to the write characteristic, and does nothing unless connectionState is
     * "2". Frames over 20 bytes, the payload of a default 23-byte ATT MTU, go out in 20-byte
     * pieces, each preceded by a 100 ms sleep. So 45 bytes become 20, 20 and 5, and exactly 40
     * bytes become two pieces. The sleeps block the calling thread, often the main thread.
     * writeCharacteristic must already be set by onServicesDiscovered.
     */
    private void writeCommand(String command) throws InterruptedException {
        if (connectionState.equals("2")) {
            if (writeServiceUuid == null) {
                writeServiceUuid=UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
            }
            if (writeCharacteristicUuid == null) {
                writeCharacteristicUuid=UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
            }
            // A null or empty command leaves a zero-length value, which is still written.
            byte[] value=new byte[0];
            if (!TextUtils.isEmpty(command)) {

                value=hexToBytes(command);
            }
            if (value.length > 20) {

                int count;
                // Ceiling division: a partial last piece adds one to the count.
                if ((value.length % 20) != 0) {
                    count=value.length / 20 + 1;
                } else
                    count=value.length / 20;
                for (int j=0; j < count; j++) {

                    Thread.sleep(100);
                    byte[] temp;

                    if (j == count - 1) {
                        temp=new byte[value.length - j * 20];
                        System.arraycopy(value, j * 20, temp, 0, value.length - j * 20);
                    } else {
                        temp=new byte[20];
                        System.arraycopy(value, j * 20, temp, 0, 20);
                    }
                    writeCharacteristic.setValue(temp);
                    bluetoothGatt.writeCharacteristic(writeCharacteristic);
                }
            } else {
                writeCharacteristic.setValue(value);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
            }
        }
    }

    /**
     * Logs in and registers like checkFirmwareUpdate, then asks for the server's record count.
     * Characters 40 to 48 of the reply are a four-byte big-endian count: 0000000c gives tcpCount
     * 12 and hexCount 0000000c. Missing frames or any failure return an empty map.
     */
    public Map<String, String> fetchTcpCount() throws InterruptedException {

        Map<String, String> stringStringMap=new HashMap<>();
        Thread thread=new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String sysFlag=dataCache.get("a55a81900042");
                    String sstFlag=dataCache.get("a55a81800041");

                    if (sysFlag == null || sstFlag == null) {
                        return;
                    }
                    Socket socket=new Socket();
                    socket.connect(new InetSocketAddress(serverHost, 8080), 2000);
                    socket.setSoTimeout(5000);
                    OutputStream os=socket.getOutputStream();
                    String setupCode=sysFlag.substring(12, sysFlag.length() - 12);
                    setupCode+="00000000";
                    String loginBody="01000004000100000001000100000000" + setupCode;
                    String sum=HexChecksum.toHex(HexChecksum.compute(loginBody));
                    StringBuilder sumStringBuilder=new StringBuilder(sum);
                    while (sumStringBuilder.length() < 4) {
                        sumStringBuilder.insert(0, "0");
                    }
                    String loginFrame="020000a2" + loginBody + sumStringBuilder;
                    byte[] bytes=hexToBytes(loginFrame);
                    os.write(bytes);
                    os.flush();
                    InputStream is=socket.getInputStream();
                    DataInputStream dis=new DataInputStream(is);
                    byte[] buffer=new byte[1024];
                    int data=dis.read(buffer);
                    String versionCode=null;
                    boolean registered=false;
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }

                    // Here registered is set before the register frame is sent, and the register
                    // reply is read only to consume it.
                    if (!"2".equals(versionCode.substring(19, 20))) {
                        registered=true;
                        String machineInfo=sstFlag.substring(12, sstFlag.length() - 4);
                        String sum2=HexChecksum.toHex(HexChecksum.compute("01000012000000000001000100000001" + machineInfo));
                        StringBuilder sumStringBuilder2=new StringBuilder(sum2);
                        while (sumStringBuilder2.length() < 4) {
                            sumStringBuilder2.insert(0, "0");
                        }

                        String registerFrame="0200009201000012000000000001000100000001" + machineInfo + sumStringBuilder2;

                        bytes=hexToBytes(registerFrame);
                        os.write(bytes);

                        os.flush();
                        buffer=new byte[1024];
                        dis.read(buffer);
                    }
                    String tcPhex1;
                    if (registered) {
                        tcPhex1="01000048" + "000000000001000100000002";
                    } else {
                        tcPhex1="01000048" + "000000000001000100000001";
                    }
                    String sum3=HexChecksum.toHex(HexChecksum.compute(tcPhex1));
                    StringBuilder sumStringBuilder3=new StringBuilder(sum3);
                    while (sumStringBuilder3.length() < 4) {
                        sumStringBuilder3.insert(0, "0");
                    }
                    bytes=hexToBytes("02000012" + tcPhex1 + sumStringBuilder3);
                    os.write(bytes);
                    os.flush();
                    is=socket.getInputStream();
                    dis=new DataInputStream(is);
                    buffer=new byte[1024];
                    data=dis.read(buffer);
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    String dataCount=versionCode.substring(40, 40 + 8);
                    int dataCount2=Integer.parseInt(dataCount, 16);
                    stringStringMap.put("tcpCount", String.valueOf(dataCount2));
                    stringStringMap.put("hexCount", dataCount);

                    Log.e("tcpCount   ", String.valueOf(dataCount2));
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return stringStringMap;
    }

    /**
     * Logs in and registers like the other uploads, then sends the device settings cached as the
     * 81500043 frame. Character 19 of the reply becomes uploadFlag. When it is 2 and flag is "1",
     * the server's settings are written to the device as an a55a02580043 frame and echoed back to
     * the server. The 81900042, 81800041 and 81500043 frames must be cached, otherwise the map is
     * empty.
     */
    public Map<String, String> uploadSetupData(String flag) throws InterruptedException {
        Map<String, String> stringStringMap=new HashMap<>();
        Thread thread=new Thread() {
            @Override
            public void run() {
                super.run();
                String sysFlag=dataCache.get("a55a81900042");
                String sstFlag=dataCache.get("a55a81800041");
                String setupFlag=dataCache.get("a55a81500043");
                if (sysFlag == null || sstFlag == null || setupFlag == null) {
                    return;
                }
                Socket socket=null;
                try {
                    socket=new Socket();
                    socket.connect(new InetSocketAddress(serverHost, 8080), 2000);
                    socket.setSoTimeout(5000);
                    OutputStream os=socket.getOutputStream();
                    String setupCode=sysFlag.substring(12, sysFlag.length() - 12);
                    setupCode+="00000000";
                    String loginBody="0100000400010000" +
                            "0001" +
                            "0001" +

                            "00000000" + setupCode;
                    String sum=HexChecksum.toHex(HexChecksum.compute(loginBody));
                    StringBuilder sumStringBuilder=new StringBuilder(sum);
                    while (sumStringBuilder.length() < 4) {
                        sumStringBuilder.insert(0, "0");
                    }
                    String loginFrame="020000a2" + loginBody + sumStringBuilder;
                    byte[] bytes=hexToBytes(loginFrame);
                    os.write(bytes);
                    os.flush();
                    InputStream is=socket.getInputStream();
                    DataInputStream dis=new DataInputStream(is);
                    byte[] buffer=new byte[1024];
                    int data=dis.read(buffer);
                    String versionCode=null;
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    boolean registered=false;
                    if (!"2".equals(versionCode.substring(19, 20))) {
                        String machineInfo=sstFlag.substring(12, sstFlag.length() - 4);
                        String sum2=HexChecksum.toHex(HexChecksum.compute("01000012000000000001000100000001" + machineInfo));
                        StringBuilder sumStringBuilder2=new StringBuilder(sum2);
                        while (sumStringBuilder2.length() < 4) {
                            sumStringBuilder2.insert(0, "0");
                        }

                        String registerFrame="0200009201000012000000000001000100000001" + machineInfo + sumStringBuilder2;

                        bytes=hexToBytes(registerFrame);
                        os.write(bytes);

                        os.flush();
                        buffer=new byte[1024];
                        data=dis.read(buffer);
                        if (data != -1) {
                            versionCode=MainActivity.bytesToHexRange(buffer, data);
                        }
                        registered=true;
                    }
                    String tcPhex1;
                    if (registered) {
                        tcPhex1="01000014" + "000000000001000100000002";
                    } else {
                        tcPhex1="01000014" + "000000000001000100000001";
                    }

                    // Characters 12 to 132 are the first 60 payload bytes of the 176-character
                    // setup frame. Characters 132 to 172 are the remaining 20 bytes, kept as
                    // systemSuffix for the frame written back.
                    String setupCod1=setupFlag.substring(12, 132);
                    Log.e("setupCode   ", setupCod1);
                    String pressType=setupCod1.substring(4, 6);
                    // The byte at slice characters 4 to 6 is copied over characters 32 to 34: if
                    // characters 4 to 6 read xy, xy replaces whatever sat at 32 to 34.
                    String setupCode2=setupCod1.substring(0, 32) + pressType + setupCod1.substring(34);
                    Log.e("setupCode   ", setupCode2);
                    String systemSuffix=setupFlag.substring(132, 172);
                    String sum3=HexChecksum.toHex(HexChecksum.compute(tcPhex1 + setupCode2));
                    StringBuilder sumStringBuilder3=new StringBuilder(sum3);
                    while (sumStringBuilder3.length() < 4) {
                        sumStringBuilder3.insert(0, "0");
                    }
                    // 4e is 78 bytes: the 16-byte header, the 60 settings bytes and the checksum.
                    String maxHex="0200004e";
                    String tcpCode=maxHex + tcPhex1 + setupCode2 + sumStringBuilder3;
                    Log.e(TAG, "tcpCode = " + tcpCode);
                    bytes=hexToBytes(tcpCode);
                    os.write(bytes);
                    os.flush();
                    buffer=new byte[1024];
                    data=dis.read(buffer);
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    String uploadFlag=versionCode.substring(19, 20);
                    stringStringMap.put("uploadFlag", uploadFlag);

                    if (uploadFlag.equals("2")) {

                        if (flag.equals("1")) {

                            // The server's settings sit at reply characters 40 to 160, 60 bytes.
                            // Their byte at 32 to 34 goes back to 4 to 6, reversing the copy made
                            // before upload.
                            versionCode=versionCode.substring(40, 160);
                            Log.e(TAG, "oldTcpSetUp = = " + versionCode);
                            versionCode=versionCode.substring(0, 4) + versionCode.substring(32, 34) + versionCode.substring(6);
                            Log.e(TAG, "newTcpSetUp = = " + versionCode);
                            // 60 bytes from the server, 20 from the cached suffix and 8 zero bytes
                            // make the 88-byte payload that the 58 length field announces.
                            String setupCommand="a55a02580043" + versionCode + systemSuffix + "0000000000000000";
                            String sum4=HexChecksum.toHex(HexChecksum.compute(setupCommand));
                            StringBuilder sumStringBuilder4=new StringBuilder(sum4);
                            while (sumStringBuilder4.length() < 4) {
                                sumStringBuilder4.insert(0, "0");
                            }
                            // Unlike the TCP frames, the device frame takes its checksum low byte
                            // first: 1a2b is sent as 2b1a.
                            sumStringBuilder4=new StringBuilder(sumStringBuilder4.substring(2, 4) + sumStringBuilder4.substring(0, 2));
                            writeCommand(setupCommand + sumStringBuilder4);


                            String tcpRemaData;
                            if (registered) {
                                tcpRemaData="01000014000100010001000100000003";
                            } else {
                                tcpRemaData="01000014000100010001000100000002";
                            }
                            sum3=HexChecksum.toHex(HexChecksum.compute(tcpRemaData + versionCode));
                            StringBuilder sumStringBuilder32=new StringBuilder(sum3);
                            while (sumStringBuilder32.length() < 4) {
                                sumStringBuilder32.insert(0, "0");
                            }
                            bytes=hexToBytes("0200004e" + tcpRemaData + versionCode + sumStringBuilder32);
                            os.write(bytes);
                            os.flush();
                            buffer=new byte[1024];
                            data=dis.read(buffer);
                            if (data != -1) {
                                versionCode=MainActivity.bytesToHexRange(buffer, data);
                            }

                        }
                    } else {
                        stringStringMap.put("uploadFlag", uploadFlag);
                    }

                    socket.shutdownOutput();
                    is.close();
                    os.close();
                    socket.close();
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        thread.join();
        return stringStringMap;
    }

    /**
     * Logs in, registers when asked, and reads the server's record count as fetchTcpCount does.
     * flag "100" returns the count's raw hex as tcpCode. Otherwise, when the server holds fewer
     * records than the device's 81040049 frame reports, flag "0" writes the server count to the
     * device and sets uploadFlag 1, while any other flag uploads cached records. When the server
     * count is at or above the device count, the map stays empty.
     */
    public Map<String, String> syncSummaryRecords(String flag) throws InterruptedException {
        Map<String, String> stringStringMap=new HashMap<>();
        Thread thread=new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String sysFlag=dataCache.get("a55a81900042");
                    String sstFlag=dataCache.get("a55a81800041");
                    String sumData1=dataCache.get("a55a81040049");
                    if (sysFlag == null) {
                        return;
                    }
                    if (sstFlag == null) {
                        return;
                    }
                    if (sumData1 == null) {
                        return;
                    }
                    Socket socket=new Socket();
                    socket.connect(new InetSocketAddress(serverHost, 8080), 2000);
                    socket.setSoTimeout(5000);
                    OutputStream os=socket.getOutputStream();
                    String setupCode=sysFlag.substring(12, sysFlag.length() - 12);
                    setupCode+="00000000";
                    String loginBody="0100000400010000" +
                            "0001" +
                            "0001" +

                            "00000000" + setupCode;
                    String sum=HexChecksum.toHex(HexChecksum.compute(loginBody));
                    StringBuilder sumStringBuilder=new StringBuilder(sum);
                    while (sumStringBuilder.length() < 4) {
                        sumStringBuilder.insert(0, "0");
                    }
                    String loginFrame="020000a2" + loginBody + sumStringBuilder;
                    byte[] bytes=hexToBytes(loginFrame);
                    os.write(bytes);
                    os.flush();
                    InputStream is=socket.getInputStream();
                    DataInputStream dis=new DataInputStream(is);
                    byte[] buffer=new byte[1024];
                    int data=dis.read(buffer);
                    String versionCode=null;
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    boolean registered=false;
                    if (!"2".equals(versionCode.substring(19, 20))) {
                        String machineInfo=sstFlag.substring(12, sstFlag.length() - 4);
                        String sum2=HexChecksum.toHex(HexChecksum.compute("01000012000000000001000100000001" + machineInfo));
                        StringBuilder sumStringBuilder2=new StringBuilder(sum2);
                        while (sumStringBuilder2.length() < 4) {
                            sumStringBuilder2.insert(0, "0");
                        }

                        String registerFrame="0200009201000012000000000001000100000001" + machineInfo + sumStringBuilder2;

                        bytes=hexToBytes(registerFrame);
                        os.write(bytes);

                        os.flush();
                        buffer=new byte[1024];
                        data=dis.read(buffer);
                        if (data != -1) {
                            versionCode=MainActivity.bytesToHexRange(buffer, data);
                        }
                        registered=true;
                    }
                    String codePrefix;
                    if (registered) {
                        codePrefix="01000048" + "000000000001000100000002";
                    } else {
                        codePrefix="01000048" + "000000000001000100000001";
                    }
                    String sum3=HexChecksum.toHex(HexChecksum.compute(codePrefix));
                    StringBuilder sumStringBuilder3=new StringBuilder(sum3);
                    while (sumStringBuilder3.length() < 4) {
                        sumStringBuilder3.insert(0, "0");
                    }
                    bytes=hexToBytes("02000012" + codePrefix + sumStringBuilder3);
                    os.write(bytes);
                    os.flush();
                    is=socket.getInputStream();
                    dis=new DataInputStream(is);
                    buffer=new byte[1024];
                    data=dis.read(buffer);
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    // Characters 40 to 48 are the server count, four bytes big-endian, compared as
                    // a number with the device's decimal count.
                    String dataCount=versionCode.substring(40, 40 + 8);
                    if (flag.equals("100")) {
                        stringStringMap.put("tcpCode", dataCount);
                    } else {
                        int dataCount2=Integer.parseInt(dataCount, 16);
                        String dataBaseCount=(String) RecordParser.decodeCountRecord(sumData1).get("count");
                        String dataBaseCode=(String) RecordParser.decodeCountRecord(sumData1).get("countCode");
                        int dbLength=Integer.parseInt(dataBaseCount);
                        if (dataCount2 < dbLength) {
                            // Reversed to low byte first for the device: 0000000c becomes
                            // 0c000000.
                            String count=dataCount.substring(6, 8) + dataCount.substring(4, 6) + dataCount.substring(2, 4) + dataCount.substring(0, 2);
                            String newCode="a55a08040049" + count + "3537";
                            if (flag.equals("0")) {
                                writeCommand(newCode);
                                stringStringMap.put("uploadFlag", "1");
                            } else {
                                Iterator<Map.Entry<String, String>> entryIterator=dataCache.entrySet().iterator();
                                // index numbers every frame sent in this session, starting one
                                // past the frames already sent: 3 after registration, 2 otherwise.
                                int index=registered ? 3 : 2;
                                int latestTimetamp=0;
                                while (entryIterator.hasNext()) {
                                    Map.Entry<String, String> entry=entryIterator.next();//遍历集合
                                    String cacheKey=entry.getKey();
                                    // Each record goes up as a summary frame, one frame per
                                    // non-empty pressure series, and a closing frame. A record
                                    // without a cached 50 frame for its link code is skipped.
                                    // Records follow the map's unordered iteration.
                                    if (cacheKey.startsWith("a55a88480049")) {
                                        String hexStr=Integer.toHexString(index);
                                        StringBuilder hexStrStringBuilder=new StringBuilder(hexStr);
                                        while (hexStrStringBuilder.length() < 8)
                                            hexStrStringBuilder.insert(0, "0");
                                        hexStr=hexStrStringBuilder.toString();
                                        String dStr=entry.getValue();
                                        String dateCode=dStr.substring(32, 36);
                                        String uData=dataCache.get("50" + dateCode);
                                        if (uData == null) {
                                            continue;
                                        }
                                        // Characters 32 to 36 of the record are sent low byte
                                        // first: abcd becomes cdab.
                                        String dateMsg="01000028" + dateCode.substring(2, 4) + dateCode.substring(0, 2) + "000000010001" + hexStr;
                                        // The record payload starts at character 28 and stops
                                        // before the tail. A 160-character record gives 128
                                        // characters, or 64 bytes, which matches the 52 length
                                        // field: 82 bytes with the 16-byte header and the
                                        // checksum.
                                        String summaryPayload=dStr.substring(28, dStr.length() - 4);
                                        String recourderNo=dStr.substring(68, 76);
                                        String rNumCode=recourderNo.substring(6, 8) + recourderNo.substring(4, 6) + recourderNo.substring(2, 4) + recourderNo.substring(0, 2);
                                        int rNum=Integer.parseInt(rNumCode, 16);
                                        if (latestTimetamp < rNum) {
                                            latestTimetamp=rNum;
                                        }
                                        String sum5="01000028" + dateCode.substring(2, 4) + dateCode.substring(0, 2) + "000000010001" + hexStr + summaryPayload;
                                        String sum6=HexChecksum.toHex(HexChecksum.compute(sum5));
                                        StringBuilder sumStringBuilder6=new StringBuilder(sum6);
                                        while (sumStringBuilder6.length() < 4) {
                                            sumStringBuilder6.insert(0, "0");
                                        }
                                        bytes=hexToBytes("02000052" + dateMsg + summaryPayload + sumStringBuilder6);
                                        os.write(bytes);
                                        os.flush();
                                        index++;
                                        List<String> testList=new ArrayList<>();
                                        List<String> test2List=new ArrayList<>();
                                        List<String> test3List=new ArrayList<>();
                                        List<String> test4List=new ArrayList<>();
                                        List<String> test5List=new ArrayList<>();
                                        List<String> test6List=new ArrayList<>();
                                        Iterator<Map.Entry<String, String>> entryIterator2=dataCache.entrySet().iterator();
                                        while (entryIterator2.hasNext()) {
                                            Map.Entry<String, String> entry2=entryIterator2.next();//遍历集合
                                            String pressKey="4a" + dateCode;
                                            String cacheKey2=entry2.getKey();
                                            if (cacheKey2.indexOf(pressKey) > -1) {
                                                testList.add(entry2.getValue());
                                            }
                                            pressKey="4b" + dateCode;
                                            if (cacheKey2.indexOf(pressKey) > -1) {
                                                test2List.add(entry2.getValue());
                                            }
                                            pressKey="4c" + dateCode;
                                            if (cacheKey2.indexOf(pressKey) > -1) {
                                                test3List.add(entry2.getValue());
                                            }
                                            pressKey="4d" + dateCode;
                                            if (cacheKey2.indexOf(pressKey) > -1) {
                                                test4List.add(entry2.getValue());
                                            }
                                            pressKey="4e" + dateCode;
                                            if (cacheKey2.indexOf(pressKey) > -1) {
                                                test5List.add(entry2.getValue());
                                            }
                                            pressKey="4f" + dateCode;
                                            if (cacheKey2.indexOf(pressKey) > -1) {
                                                test6List.add(entry2.getValue());
                                            }
                                        }
                                        // Pressure series 4a: the frames' payloads from character
                                        // 28 are concatenated. The header carries the last frame's
                                        // characters 12 to 16 low byte first and its characters 16
                                        // to 20 unchanged. Its sequence field reuses hexStr, the
                                        // value written for the summary frame.
                                        if (testList.size() > 0) {
                                            StringBuilder testIndex=new StringBuilder();
                                            String maxIntervalTemp="";
                                            String nextInterval="";
                                            for (String dt : testList) {
                                                String testTemp=dt.substring(12, 16);
                                                nextInterval=testTemp.substring(2, 4) + testTemp.substring(0, 2);
                                                testTemp=dt.substring(16, 20);
                                                maxIntervalTemp=testTemp;
                                                testIndex.append(dt.substring(28, dt.length() - 4));
                                            }
                                            String testHeader="0100002a" + nextInterval + maxIntervalTemp + "00010001" + hexStr;
                                            String sum7=HexChecksum.toHex(HexChecksum.compute(testHeader + testIndex.toString()));
                                            StringBuilder sumStringBuilder7=new StringBuilder(sum7);
                                            while (sumStringBuilder7.length() < 4) {
                                                sumStringBuilder7.insert(0, "0");
                                            }
                                            // The length counts header, data and checksum in
                                            // bytes. A 32-character header, two 100-character
                                            // payloads and 4 checksum characters give 118, sent as
                                            // 02000076.
                                            int testLength=(testHeader.length() + testIndex.toString().length() + sumStringBuilder7.length()) / 2;
                                            String testLengthCode=Integer.toHexString(testLength);
                                            StringBuilder testLengthCodeStringBuilder=new StringBuilder(testLengthCode);
                                            while (testLengthCodeStringBuilder.length() < 4) {
                                                testLengthCodeStringBuilder.insert(0, "0");
                                            }
                                            String testCode="0200" + testLengthCodeStringBuilder;

                                            bytes=hexToBytes(testCode + testHeader + testIndex.toString() + sumStringBuilder7);
                                            os.write(bytes);
                                            os.flush();
                                            index++;
                                        }
                                        // Series 4b to 4f repeat the same steps, each with its own
                                        // header code.
                                        if (test2List.size() > 0) {
                                            StringBuilder testIndex=new StringBuilder();
                                            String maxIntervalTemp="";
                                            String nextInterval="";
                                            for (String dt : test2List) {
                                                String testTemp=dt.substring(12, 16);
                                                nextInterval=testTemp.substring(2, 4) + testTemp.substring(0, 2);
                                                testTemp=dt.substring(16, 20);
                                                maxIntervalTemp=testTemp;
                                                testIndex.append(dt.substring(28, dt.length() - 4));
                                            }
                                            String testHeader="01000030" + nextInterval + maxIntervalTemp + "00010001" + hexStr;
                                            String sum7=HexChecksum.toHex(HexChecksum.compute(testHeader + testIndex.toString()));
                                            StringBuilder sumStringBuilder7=new StringBuilder(sum7);
                                            while (sumStringBuilder7.length() < 4) {
                                                sumStringBuilder7.insert(0, "0");
                                            }
                                            int testLength=(testHeader.length() + testIndex.toString().length() + sumStringBuilder7.length()) / 2;
                                            String testLengthCode=Integer.toHexString(testLength);
                                            StringBuilder testLengthCodeStringBuilder=new StringBuilder(testLengthCode);
                                            while (testLengthCodeStringBuilder.length() < 4) {
                                                testLengthCodeStringBuilder.insert(0, "0");
                                            }
                                            String testCode="0200" + testLengthCodeStringBuilder;

                                            bytes=hexToBytes(testCode + testHeader + testIndex.toString() + sumStringBuilder7);
                                            os.write(bytes);
                                            os.flush();
                                            index++;
                                        }
                                        if (test3List.size() > 0) {
                                            StringBuilder testIndex=new StringBuilder();
                                            String maxIntervalTemp="";
                                            String nextInterval="";
                                            for (String dt : test3List) {
                                                String testTemp=dt.substring(12, 16);
                                                nextInterval=testTemp.substring(2, 4) + testTemp.substring(0, 2);
                                                testTemp=dt.substring(16, 20);
                                                maxIntervalTemp=testTemp;
                                                testIndex.append(dt.substring(28, dt.length() - 4));
                                            }
                                            String testHeader="01000032" + nextInterval + maxIntervalTemp + "00010001" + hexStr;
                                            String sum7=HexChecksum.toHex(HexChecksum.compute(testHeader + testIndex.toString()));
                                            StringBuilder sumStringBuilder7=new StringBuilder(sum7);
                                            while (sumStringBuilder7.length() < 4) {
                                                sumStringBuilder7.insert(0, "0");
                                            }
                                            int testLength=(testHeader.length() + testIndex.toString().length() + sumStringBuilder7.length()) / 2;
                                            String testLengthCode=Integer.toHexString(testLength);
                                            StringBuilder testLengthCodeStringBuilder=new StringBuilder(testLengthCode);
                                            while (testLengthCodeStringBuilder.length() < 4) {
                                                testLengthCodeStringBuilder.insert(0, "0");
                                            }
                                            String testCode="0200" + testLengthCodeStringBuilder;

                                            bytes=hexToBytes(testCode + testHeader + testIndex.toString() + sumStringBuilder7);
                                            os.write(bytes);
                                            os.flush();
                                            index++;
                                        }
                                        if (test4List.size() > 0) {
                                            StringBuilder testIndex=new StringBuilder();
                                            String maxIntervalTemp="";
                                            String nextInterval="";
                                            for (String dt : test4List) {
                                                String testTemp=dt.substring(12, 16);
                                                nextInterval=testTemp.substring(2, 4) + testTemp.substring(0, 2);
                                                testTemp=dt.substring(16, 20);
                                                maxIntervalTemp=testTemp;
                                                testIndex.append(dt.substring(28, dt.length() - 4));
                                            }
                                            String testHeader="01000034" + nextInterval + maxIntervalTemp + "00010001" + hexStr;
                                            String sum7=HexChecksum.toHex(HexChecksum.compute(testHeader + testIndex.toString()));
                                            StringBuilder sumStringBuilder7=new StringBuilder(sum7);
                                            while (sumStringBuilder7.length() < 4) {
                                                sumStringBuilder7.insert(0, "0");
                                            }
                                            int testLength=(testHeader.length() + testIndex.toString().length() + sumStringBuilder7.length()) / 2;
                                            String testLengthCode=Integer.toHexString(testLength);
                                            StringBuilder testLengthCodeStringBuilder=new StringBuilder(testLengthCode);
                                            while (testLengthCodeStringBuilder.length() < 4) {
                                                testLengthCodeStringBuilder.insert(0, "0");
                                            }
                                            String testCode="0200" + testLengthCodeStringBuilder;

                                            bytes=hexToBytes(testCode + testHeader + testIndex.toString() + sumStringBuilder7);
                                            os.write(bytes);
                                            os.flush();
                                            index++;
                                        }
                                        if (test5List.size() > 0) {
                                            StringBuilder testIndex=new StringBuilder();
                                            String maxIntervalTemp="";
                                            String nextInterval="";
                                            for (String dt : test5List) {
                                                String testTemp=dt.substring(12, 16);
                                                nextInterval=testTemp.substring(2, 4) + testTemp.substring(0, 2);
                                                testTemp=dt.substring(16, 20);
                                                maxIntervalTemp=testTemp;
                                                testIndex.append(dt.substring(28, dt.length() - 4));
                                            }
                                            String testHeader="0100002e" + nextInterval + maxIntervalTemp + "00010001" + hexStr;
                                            String sum7=HexChecksum.toHex(HexChecksum.compute(testHeader + testIndex.toString()));
                                            StringBuilder sumStringBuilder7=new StringBuilder(sum7);
                                            while (sumStringBuilder7.length() < 4) {
                                                sumStringBuilder7.insert(0, "0");
                                            }
                                            int testLength=(testHeader.length() + testIndex.toString().length() + sumStringBuilder7.length()) / 2;
                                            String testLengthCode=Integer.toHexString(testLength);
                                            StringBuilder testLengthCodeStringBuilder=new StringBuilder(testLengthCode);
                                            while (testLengthCodeStringBuilder.length() < 4) {
                                                testLengthCodeStringBuilder.insert(0, "0");
                                            }
                                            String testCode="0200" + testLengthCodeStringBuilder;

                                            bytes=hexToBytes(testCode + testHeader + testIndex.toString() + sumStringBuilder7);
                                            os.write(bytes);
                                            os.flush();
                                            index++;
                                        }
                                        if (test6List.size() > 0) {
                                            StringBuilder testIndex=new StringBuilder();
                                            String maxIntervalTemp="";
                                            String nextInterval="";
                                            for (String dt : test6List) {
                                                String testTemp=dt.substring(12, 16);
                                                nextInterval=testTemp.substring(2, 4) + testTemp.substring(0, 2);
                                                testTemp=dt.substring(16, 20);
                                                maxIntervalTemp=testTemp;
                                                testIndex.append(dt.substring(28, dt.length() - 4));
                                            }
                                            String testHeader="0100003a" + nextInterval + maxIntervalTemp + "00010001" + hexStr;
                                            String sum7=HexChecksum.toHex(HexChecksum.compute(testHeader + testIndex.toString()));
                                            StringBuilder sumStringBuilder7=new StringBuilder(sum7);
                                            while (sumStringBuilder7.length() < 4) {
                                                sumStringBuilder7.insert(0, "0");
                                            }
                                            int testLength=(testHeader.length() + testIndex.toString().length() + sumStringBuilder7.length()) / 2;
                                            String testLengthCode=Integer.toHexString(testLength);
                                            StringBuilder testLengthCodeStringBuilder=new StringBuilder(testLengthCode);
                                            while (testLengthCodeStringBuilder.length() < 4) {
                                                testLengthCodeStringBuilder.insert(0, "0");
                                            }
                                            String testCode="0200" + testLengthCodeStringBuilder;

                                            bytes=hexToBytes(testCode + testHeader + testIndex.toString() + sumStringBuilder7);
                                            os.write(bytes);
                                            os.flush();
                                            index++;
                                        }

                                        // The closing frame carries the record's link code and the
                                        // next index. index grows once more, so the next record
                                        // starts after it.
                                        String tpNo=Integer.toHexString(index);
                                        StringBuilder tpNoStringBuilder=new StringBuilder(tpNo);
                                        while (tpNoStringBuilder.length() < 8) {
                                            tpNoStringBuilder.insert(0, "0");
                                        }
                                        String latestBody="01000046" + dateCode.substring(2, 4) + dateCode.substring(0, 2) + "000000010001" + tpNoStringBuilder;
                                        String sum8=HexChecksum.toHex(HexChecksum.compute(latestBody));
                                        StringBuilder sumStringBuilder8=new StringBuilder(sum8);
                                        while (sumStringBuilder8.length() < 4) {
                                            sumStringBuilder8.insert(0, "0");
                                        }
                                        bytes=hexToBytes("02000012" + latestBody + sumStringBuilder8);
                                        os.write(bytes);
                                        os.flush();
                                        index++;

                                    }

                                }


                            }
                        }
                    }
                    socket.shutdownOutput();
                    is.close();
                    os.close();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return stringStringMap;
    }

    /**
     * Uploads the summaries and pressure frames Flutter stored through setSummary, reading the
     * server's reply after each frame. Summaries are keyed by their byte-swapped characters 32 to
     * 36, and pressure frames by their byte-swapped characters 12 to 16. A later entry with the
     * same code therefore replaces an earlier one, and each summary goes out with at most one
     * pressure frame. Any failure, including missing cache entries, is printed and ends the
     * upload.
     */
    private void uploadSummaryData() throws InterruptedException {
        Thread thread=new Thread() {
            @Override
            public void run() {
                String summaryCode=dataCache.get("summaryUploadData");
                Gson json=new Gson();
                Map<String, Object> summaryMap=json.fromJson(summaryCode, Map.class);
                List<String> sumList=json.fromJson(Objects.requireNonNull(summaryMap.get("summaryData")).toString(), List.class);
                List<String> yaList=json.fromJson(Objects.requireNonNull(summaryMap.get("pressuresData")).toString(), List.class);
                Map<String, String> sumCodeMap=new HashMap<>();
                Map<String, String> yaCodeMap=new HashMap<>();
                int latestTimetamp=0;
                String latest="";
                for (String dt : sumList) {
                    // Spaces are stripped first, so values may arrive with their bytes separated
                    // by spaces.
                    String dStr=dt.replaceAll(" ", "");
                    String dateCode=dStr.substring(32, 36);
                    dateCode=dateCode.substring(2, 4) + dateCode.substring(0, 2);
                    sumCodeMap.put(dateCode, dStr);
                    // Codes compare as numbers after the swap: abcd becomes cdab, which is 52651,
                    // and the largest becomes latest.
                    if (latestTimetamp < Integer.parseInt(dateCode, 16)) {
                        latestTimetamp=Integer.parseInt(dateCode, 16);
                        latest=dateCode;
                    }

                }
                for (String dt : yaList) {
                    String dStr=dt.replaceAll(" ", "");
                    String dateCode=dStr.substring(12, 16);
                    dateCode=dateCode.substring(2, 4) + dateCode.substring(0, 2);
                    yaCodeMap.put(dateCode, dStr);

                }
                try {
                    String sysFlag=dataCache.get("a55a81900042");
                    String sstFlag=dataCache.get("a55a81800041");
                    // Unlike the other uploads, this constructor connects with no two-second
                    // limit; reads still time out after five seconds.
                    Socket socket=new Socket(serverHost, 8080);
                    socket.setSoTimeout(5000);
                    OutputStream os=socket.getOutputStream();
                    String setupCode=sysFlag.substring(12, sysFlag.length() - 12);
                    setupCode+="00000000";
                    String loginBody="01000004000100000001000100000000" + setupCode;
                    String sum=HexChecksum.toHex(HexChecksum.compute(loginBody));
                    StringBuilder sumStringBuilder=new StringBuilder(sum);
                    while (sumStringBuilder.length() < 4) {
                        sumStringBuilder.insert(0, "0");
                    }
                    String loginFrame="020000a2" + loginBody + sumStringBuilder;
                    byte[] bytes=hexToBytes(loginFrame);
                    os.write(bytes);
                    os.flush();
                    InputStream is=socket.getInputStream();
                    DataInputStream dis=new DataInputStream(is);
                    byte[] buffer=new byte[1024];
                    int data=dis.read(buffer);
                    String versionCode=null;
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    boolean registered=false;
                    if (!"2".equals(versionCode.substring(19, 20))) {
                        String machineInfo=sstFlag.substring(12, sstFlag.length() - 4);
                        String sum2=HexChecksum.toHex(HexChecksum.compute("01000012000000000001000100000001" + machineInfo));
                        StringBuilder sumStringBuilder2=new StringBuilder(sum2);
                        while (sumStringBuilder2.length() < 4) {
                            sumStringBuilder2.insert(0, "0");
                        }

                        String registerFrame="0200009201000012000000000001000100000001" + machineInfo + sumStringBuilder2;

                        bytes=hexToBytes(registerFrame);
                        os.write(bytes);

                        os.flush();
                        buffer=new byte[1024];
                        data=dis.read(buffer);
                        if (data != -1) {
                            versionCode=MainActivity.bytesToHexRange(buffer, data);
                        }
                        registered=true;
                    }
                    // Same numbering as syncSummaryRecords: 3 after registration, 2 otherwise.
                    int index=registered ? 3 : 2;
                    for (Map.Entry<String, String> entry : sumCodeMap.entrySet()) {
                        StringBuilder indexStringBuilder=new StringBuilder(Integer.toHexString(index));
                        while (indexStringBuilder.length() < 8) {
                            indexStringBuilder.insert(0, "0");
                        }
                        String dateCode=entry.getValue();
                        dateCode=dateCode.substring(28, dateCode.length() - 4);
                        String prefix="01000028" + entry.getKey() + "000000010001" + indexStringBuilder;
                        String sum6=HexChecksum.toHex(HexChecksum.compute(prefix + dateCode));
                        StringBuilder sumStringBuilder6=new StringBuilder(sum6);
                        while (sumStringBuilder6.length() < 4) {
                            sumStringBuilder6.insert(0, "0");
                        }
                        bytes=hexToBytes("02000052" + prefix + dateCode + sumStringBuilder6);
                        os.write(bytes);
                        os.flush();
                        data=dis.read(buffer);
                        if (data != -1) {
                            versionCode=MainActivity.bytesToHexRange(buffer, data);
                        }
                        index++;
                        String yakey=entry.getKey();
                        String yaValue;
                        String yaPrefix;
                        String pressure;
                        String yacode;
                        String yaSum;
                        if ((yaValue=yaCodeMap.get(yakey)) != null) {
                            StringBuilder yaIndexStringBuilder=new StringBuilder(Integer.toHexString(index));
                            while (yaIndexStringBuilder.length() < 8) {
                                yaIndexStringBuilder.insert(0, "0");
                            }
                            yacode=yaValue.substring(12, 16);
                            yacode=yacode.substring(2, 4) + yacode.substring(0, 2);
                            // This header takes the pressure frame's characters 12 to 16 swapped
                            // and its characters 16 to 20 as they are. The data starts at
                            // character 20, not 28 as in syncSummaryRecords.
                            yaPrefix="0100002a" + yacode + yaValue.substring(16, 20) + "00010001" + yaIndexStringBuilder;
                            pressure=yaValue.substring(20, yaValue.length() - 4);
                            yaSum=HexChecksum.toHex(HexChecksum.compute(yaPrefix + pressure));
                            StringBuilder yaSumStringBuilder=new StringBuilder(yaSum);
                            while (yaSumStringBuilder.length() < 4) {
                                yaSumStringBuilder.insert(0, "0");
                            }
                            // The length in bytes of header, data and checksum, as four hex digits
                            // after 0200.
                            yacode=Integer.toHexString((yaPrefix.length() + pressure.length() + yaSumStringBuilder.length()) / 2);
                            StringBuilder yacodeStringBuilder=new StringBuilder(yacode);
                            while (yacodeStringBuilder.length() < 4) {
                                yacodeStringBuilder.insert(0, "0");
                            }
                            yacode="0200" + yacodeStringBuilder;
                            bytes=hexToBytes(yacode + yaPrefix + pressure + yaSumStringBuilder);
                            os.write(bytes);
                            os.flush();
                            data=dis.read(buffer);
                            if (data != -1) {
                                versionCode=MainActivity.bytesToHexRange(buffer, data);
                            }
                            index++;
                        }
                    }
                    // A 100 ms pause before the closing frame.
                    Thread.sleep(100);
                    StringBuilder newLatestTimeStringBuilder=new StringBuilder(Integer.toHexString(index));
                    while (newLatestTimeStringBuilder.length() < 8) {
                        newLatestTimeStringBuilder.insert(0, "0");
                    }
                    // The closing frame names the highest swapped code found in the summaries.
                    String newLatestTime="01000046" + latest + "000000010001" + newLatestTimeStringBuilder;
                    StringBuilder sum11=new StringBuilder(HexChecksum.toHex(HexChecksum.compute(newLatestTime)));
                    while (sum11.length() < 4) {
                        sum11.insert(0, "0");
                    }
                    bytes=hexToBytes("02000012" + newLatestTime + sum11);
                    os.write(bytes);
                    os.flush();
                    data=dis.read(buffer);
                    if (data != -1) {
                        versionCode=MainActivity.bytesToHexRange(buffer, data);
                    }
                    socket.shutdownOutput();
                    is.close();
                    os.close();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();


    }

    private void shareReport(String title) throws FileNotFoundException {


        Intent intent=new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        File mediaFile=new File("/storage/emulated/0/Android/data/com.braletor.bmc.bmc_mini/files/report.png");
        Log.e(TAG, "file is exists  " + mediaFile.exists());
        intent.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(new File(mediaFile.getPath())));
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, "分享到："));
    }


    /**
     * PERMISSION_GRANTED is 0 and a denial is -1, so the sum equals 0 only when both location
     * permissions are held. With fine granted and coarse denied the sum is -1, and both are
     * requested again with request code 1. Before Android 6 nothing is asked.
     */
    @SuppressLint("WrongConstant")
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    + checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,  //第一个参数权限列表，第二个参数请求码标识本次请求
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        }
    }
}
