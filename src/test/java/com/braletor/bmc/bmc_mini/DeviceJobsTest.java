package com.braletor.bmc.bmc_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.braletor.bmc.bmc_mini.stubs.CpapDevice;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** The jobs that go through the device, with the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppHarness {

    static final String POLL = "a55a060000003537";
    // the first 80 bytes of the setup that setDefault puts in
    static final String DEFAULT_SETUP = "080c800000000001000000001e110000000000000000000000000000000000000100010000000000000000000c0c1e0c0000000000000000000000885b035b035b035b035b0300000000000000000088";
    // a summary record: 2026-12-16 22:00:00, date code 0x1234, 300 treatment minutes, record number 5
    static final String SUMMARY = frame("88", "49", "ea070c1016000003" + "4800" + "3412" + "00101418" + "0000" + "2c01"
            + zeros(8) + "05000000" + zeros(40));
    static final String PRESSURES = frame("88", "4a", "3412" + "0100" + "0a000000" + "10f0183c");

    @Test
    public void scanListsTheDevicesFoundWhoseNamesFit() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        call("disabled");
        new CpapDevice(ADDRESS, "M1A-0001");
        new CpapDevice("00:11:22:33:44:66", "7A-02");
        new CpapDevice("00:11:22:33:44:77", "Z-03");
        assertEquals("[]", call("scanBlueTooth"));
        idle(100);
        assertEquals("[{\"address\":\"00:11:22:33:44:55\",\"name\":\"M1A-0001\"},{\"address\":\"00:11:22:33:44:66\",\"name\":\"7A-02\"}]",
                call("scanBlueTooth", "address", "00:11:22:33:44:77"));
        assertEquals("[{\"address\":\"00:11:22:33:44:66\",\"name\":\"7A-02\"}]", call("scanBlueTooth", "address", ADDRESS));
        idle(4000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        call("removeDevice", "deviceList", "[{\"address\":\"00:11:22:33:44:55\",\"name\":\"M1A-0001\"},{\"address\":\"00:11:22:33:44:66\",\"name\":\"7A-02\"}]");
        assertEquals("[]", call("scanBlueTooth"));
    }

    @Test
    public void connectFindsTheServicesAndPollsTheDevice() {
        connect();
        assertEquals(List.of("5"), events);
        assertEquals("2", call("discoveredStatus"));
        assertEquals("2", call("connectState"));
        assertEquals("M1A-0001", call("getStr"));
        assertTrue(device.received.isEmpty());
        idle(1500);
        assertEquals(List.of(POLL), device.received);
        idle(1500);
        assertEquals(List.of(POLL, POLL), device.received);
    }

    @Test
    public void autoConnectLinksToTheGivenDevice() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        call("disabled");
        new CpapDevice(ADDRESS, "M1A-0001");
        call("autoConnect", "bleIp", ADDRESS);
        assertEquals(List.of("5"), events);
        assertEquals("2", call("discoveredStatus"));
    }

    @Test
    public void disconnectClosesTheLinkStopsPollingAndClearsTheCache() {
        connect();
        call("setDefault");
        call("disconnectBlueTooth", "address", ADDRESS);
        assertEquals(List.of("5", "6", "4"), events);
        assertEquals("0", call("connectState"));
        assertEquals("{\"discoveredStatus\":\"1\"}", call("getMap"));
        idle(3000);
        assertTrue(device.received.isEmpty());
    }

    @Test
    public void noEventsReachTheDartSideAfterItCancels() {
        connect();
        view.cancel("flutter.bmc.mini/event");
        call("disconnectBlueTooth", "address", ADDRESS);
        assertEquals(List.of("5"), events);
    }

    @Test
    public void treatmentCommandsAndTheDevicesAnswers() {
        connect();
        call("startTreat");
        device.send(frame("82", "46", "0100"));
        call("stopTreat");
        device.send(frame("82", "46", "0000"));
        assertEquals(List.of("a55a02010046013537", "a55a02010046003537"), device.received);
        assertEquals(List.of("5", "1", "2"), events);
    }

    @Test
    public void syncDateTimeSendsTheDateTimeAndWeekday() {
        connect();
        Calendar now = Calendar.getInstance();
        call("syncDateTime");
        String command = device.received.get(0);
        String year = String.format("%04x", now.get(Calendar.YEAR));
        assertEquals(String.format("a55a02080045%s%s%02x%02x", year.substring(2), year.substring(0, 2),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)), command.substring(0, 20));
        assertEquals(String.format("%02x3537", now.get(Calendar.DAY_OF_WEEK) - 1), command.substring(26));
    }

    @Test
    public void summaryCodesAskForARecordByNumber() {
        connect();
        call("setSummaryCode", "code", 300);
        call("compareSumaary", "dataBaseCode", "301");
        assertEquals(List.of("a55a080400492b0100003537", "a55a080400492c0100003537"), device.received);
    }

    @Test
    public void writeDataSendsACommandOrTheEncodedSetup() {
        connect();
        call("writeData", "context", "a55a02010047013537");
        call("setDefault");
        String values = (String) new Gson().fromJson((String) call("readData", "type", "systemSetUp2", "flag", "1"), List.class).get(1);
        String list = values.replace("\"", "").replace(",", ", ").replace("]", ", a55a02580043]");
        call("writeData", "context", list);
        assertEquals(List.of("a55a02010047013537", "a55a02580043" + DEFAULT_SETUP + zeros(8) + "3537"), device.received);
    }

    @Test
    public void framesAreJoinedCheckedAndCachedByKey() {
        connect();
        String deviceInfo = frame("81", "42", ascii("BMC-MINI") + zeros(136));
        device.send("a55a86000000140b");
        device.send(deviceInfo);
        // the same frame with another payload byte and the old CRC is dropped
        device.send(deviceInfo.replace("424d43", "434d43"));
        device.send(SUMMARY);
        device.send(PRESSURES);
        String map = (String) call("getMap");
        assertTrue(map.contains("\"a55a81900042\":\"" + deviceInfo + "\""));
        assertTrue(map.contains("\"a55a8848004905000000\":\"" + SUMMARY + "\""));
        assertTrue(map.contains("\"4a34120100" + "0a0000\":\"" + PRESSURES + "\""));
        assertFalse(map.contains("a55a86"));
        // a notification that ends two bytes into the next frame, before its length
        String first = frame("bf", "42", "010203040506070809");
        device.send(first + frame("81", "44", zeros(32)));
        map = (String) call("getMap");
        assertTrue(map.contains("\"a55abf090042\":\"" + first + "\""));
        assertTrue(map.contains("\"a55a81200044\":\"" + frame("81", "44", zeros(32)) + "\""));
        // frames arriving on the radio's own thread while the Dart side reads the cache
        Thread radio = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                device.send(frame("88", "4a", String.format("%04x", i) + "0100" + "0a000000" + "10f0183c"));
            }
        });
        radio.start();
        while (radio.isAlive()) {
            call("getMap");
        }
        assertTrue(((String) call("getMap")).contains("\"4a07cf01000a0000\""));
    }

    @Test
    public void statusAndDisconnectFramesGiveEvents() {
        connect();
        device.send(frame("82", "44", zeros(4) + "01" + zeros(28)));
        assertTrue(((String) events.get(1)).contains("\"TreatFlag\":\"1\""));
        device.send(frame("be", "00", "00"));
        assertEquals(List.of("6", "4", "3"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void readDataDecodesEachCachedFrame() {
        connect();
        assertEquals("empty", call("readData", "type", "getConfig", "flag", "1"));
        assertEquals("", call("readData", "type", "sceondRow", "flag", "1"));
        device.send(frame("81", "41", ascii("CPAP-MINI") + zeros(119)));
        device.send(frame("81", "42", ascii("BMC-MINI") + ascii("SN1") + zeros(21) + ascii("V1.2.3.4") + zeros(104)));
        device.send(frame("81", "44", zeros(4) + "01" + zeros(17) + "2c01" + zeros(8)));
        device.send(frame("bf", "42", "0105"));
        device.send(frame("81", "43", DEFAULT_SETUP));
        device.send(frame("81", "49", "03000000"));
        device.send(frame("bf", "41", zeros(50) + "1e01" + "14" + zeros(11)));
        device.send(SUMMARY);
        device.send(PRESSURES);
        device.send(frame("87", "4a", "07000000"));
        assertEquals(frame("81", "43", DEFAULT_SETUP), call("readData", "type", "getConfig", "flag", "0"));
        assertTrue(((String) call("readData", "type", "getConfig", "flag", "1")).contains("\"uMachineType\":\"CPAP-MINI\\u0000\\u0000\\u0000\""));
        assertTrue(((String) call("readData", "type", "getSysFlag", "flag", "1")).contains("\"chVer\":\"V1.2.3.4\""));
        assertTrue(((String) call("readData", "type", "getSysStatus", "flag", "1")).contains("\"TreatFlag\":\"1\",\"MaskTestFlag\""));
        assertTrue(((String) call("readData", "type", "getSysStatus", "flag", "1")).contains("\"RunTime\":\"0300\""));
        assertEquals(zeros(4) + "01" + zeros(17) + "2c01" + zeros(8), call("readData", "type", "getSysStatusCode", "flag", "1"));
        assertEquals("0105", call("readData", "type", "maskTest", "flag", "1"));
        assertEquals(DEFAULT_SETUP, call("readData", "type", "getSystemSetUp", "flag", "1"));
        assertTrue(((String) call("readData", "type", "systemSetUp", "flag", "1")).contains("\\\"uRamp\\\":\\\"128\\\""));
        assertEquals("[\"0003\",\"03000000\"]", call("readData", "type", "getSummaryCount", "flag", "1"));
        assertEquals("{\"pressuresData\":[\"" + PRESSURES + "\"],\"summaryData\":[\"" + SUMMARY + "\"]}",
                call("readData", "type", "summaryList", "flag", "1"));
        String history = (String) call("readData", "type", "summaryHistory", "flag", "1");
        assertTrue(history.contains("uTreatMinutes\\\\\\\":\\\\\\\"0300"));
        assertTrue(history.contains(",\"5\",\"05000000\",\"" + SUMMARY + "\","));
        assertTrue(history.contains("4a20261216\\\":\\\"[\\\\\\\"" + PRESSURES));
        assertTrue(((String) call("readData", "type", "summaryDetail", "flag", "1")).contains("uRecordNo"));
        assertTrue(((String) call("readData", "type", "sceondRow", "flag", "1")).contains("\"RampTime\":\"0000000010000010\""));
        assertEquals(SUMMARY, call("getCompareData", "dataBaseCountCode", "05000000"));
        assertEquals(7, call("getNum"));
        call("setDefault");
        assertEquals("", call("readData", "type", "remaveSetUp", "flag", "1"));
        assertFalse(((String) call("getMap")).contains("a55a82510043"));
    }
}
