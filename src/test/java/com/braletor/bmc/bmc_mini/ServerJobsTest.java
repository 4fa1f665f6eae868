/*
 * Drives the jobs that reach the data server, with DataServer listening on loopback and a
 * connected CpapDevice. Before each test the device sends its info, machine info, setup and record
 * count, so the cache already holds what the uploads read. Tests then check the server's recorded
 * state (devices, records, series, setup, latest). silence swaps the server for a socket that
 * accepts and never answers, which exercises the jobs' no-answer paths, "{}" or null.
 */
package com.braletor.bmc.bmc_mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braletor.bmc.bmc_mini.stubs.DataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs that talk to the data server, with its stand-in on loopback and the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppHarness {

    /**
     * 9 ASCII bytes plus 119 zero bytes make a 128-byte payload.
     */
    static final String MACHINE_INFO = ascii("CPAP-MINI") + zeros(119);
    /**
     * These are the same 80 bytes that setDefault puts in, 160 hex characters.
     */
    static final String SETUP = DeviceJobsTest.DEFAULT_SETUP;
    // the setup as the app uploads it: byte 16 takes the pressure type from byte 2
    static final String UPLOADED_SETUP = SETUP.substring(0, 32) + SETUP.substring(4, 6) + SETUP.substring(34, 120);

    /**
     * The files placed here are what the update jobs download and count.
     */
    File firmware;
    DataServer server;
    /**
     * Set only by silence; stopServer closes it when present.
     */
    ServerSocket silent;

    @Before
    public void startServerAndDevice() throws Exception {
        firmware = Files.createTempDirectory("firmware").toFile();
        server = new DataServer(firmware, null);
        connect();
        // The seven-character version takes 105 padding bytes instead of 104, keeping the payload
        // at 144 bytes.
        device.send(frame("81", "42", ascii("BMC-MINI") + ascii("SN1") + zeros(21) + ascii("1.10.02") + zeros(105)));
        device.send(frame("81", "41", MACHINE_INFO));
        device.send(frame("81", "43", SETUP));
        device.send(frame("81", "49", "03000000"));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        if (silent != null) {
            silent.close();
        }
    }

    /** In the stand-in's place, a server that takes connections and never answers. */
    void silence() throws Exception {
        // Closing the server first frees port 8080; reuse-address lets the bind succeed while old
        // connections linger.
        server.close();
        silent = new ServerSocket();
        silent.setReuseAddress(true);
        silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080));
    }

    DataServer.Device serverDevice() {
        // Each test connects a single device, so the first entry is that device.
        return server.devices.values().iterator().next();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls of 50 ms, about 5 s, then the assertion fails instead of hanging.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The timeout turns a blocked socket read into a failure.
     */
    @Test(timeout = 60000)
    public void tcpCodeRegistersAnUnknownDeviceThenCountsItsRecords() throws Exception {
        assertEquals("{\"tcpCount\":\"0\",\"hexCount\":\"00000000\"}", call("tcpCode"));
        // The first count registers the unknown device and passes its machine info.
        assertTrue(serverDevice().registered);
        assertEquals(MACHINE_INFO, DataServer.hex(serverDevice().machineInfo));
        // Putting a record straight into the server makes the next count 1, shown both as decimal
        // and as eight hex digits.
        serverDevice().records.put("1234", new byte[64]);
        assertEquals("{\"tcpCount\":\"1\",\"hexCount\":\"00000001\"}", call("tcpCode"));
        silence();
        assertEquals("{}", call("tcpCode"));
    }

    @Test(timeout = 60000)
    public void uploadSetupStoresTheSetupThenWritesTheHeldOneToTheDevice() throws Exception {
        assertEquals("{\"uploadFlag\":\"1\"}", call("uploadSetup", "flag", "1"));
        assertEquals(UPLOADED_SETUP, DataServer.hex(serverDevice().setup));
        // The first upload only stores the setup on the server; nothing is written to the device
        // yet.
        assertTrue(device.received.stream().noneMatch(command -> command.startsWith("a55a02580043")));
        assertEquals("{\"uploadFlag\":\"2\"}", call("uploadSetup", "flag", "1"));
        // The payload is 60 uploaded bytes + the setup's last 20 + 8 zero bytes = 88 = 0x58, hence
        // the header a55a02580043.
        assertTrue(device.received.contains(frame("02", "43", UPLOADED_SETUP + SETUP.substring(120) + zeros(8))));
        assertEquals(UPLOADED_SETUP, DataServer.hex(serverDevice().setup));
        silence();
        assertEquals("{}", call("uploadSetup", "flag", "1"));
    }

    @Test
    public void uploadSummaryCountsAsksTheDeviceOrUploadsCachedRecords() throws Exception {
        assertEquals("{\"tcpCode\":\"00000000\"}", call("uploadSummary", "flag", "100"));
        // Flag 0 asks the device for its records, starting with number zero.
        assertEquals("{\"uploadFlag\":\"1\"}", call("uploadSummary", "flag", "0"));
        assertTrue(device.received.contains("a55a08040049000000003537"));
        device.send(DeviceJobsTest.SUMMARY);
        device.send(DeviceJobsTest.PRESSURES);
        device.send(frame("88", "50", "3412" + zeros(6)));
        // Flag 1 answers "{}" at once and uploads in the background, so the result is awaited.
        assertEquals("{}", call("uploadSummary", "flag", "1"));
        await(() -> "1234".equals(serverDevice().latest));
        // Offset 28 skips the 12-character header and the first 8 payload bytes; 156 − 28 = 128
        // hex characters, a 64-byte record.
        assertEquals(DeviceJobsTest.SUMMARY.substring(28, 156), DataServer.hex(serverDevice().records.get("1234")));
        assertEquals("10f0183c", DataServer.hex(serverDevice().series.get("2a12340100")));
        assertEquals("{\"tcpCode\":\"00000001\"}", call("uploadSummary", "flag", "100"));
    }

    @Test
    public void setSummaryThenSetTestValUploadsTheSummaryData() {
        call("setSummary", "context", "{\"summaryData\":[\"" + DeviceJobsTest.SUMMARY + "\"],\"pressuresData\":[\"" + DeviceJobsTest.PRESSURES + "\"]}");
        call("setTestVal");
        assertEquals(DeviceJobsTest.SUMMARY.substring(28, 156), DataServer.hex(serverDevice().records.get("1234")));
        // Unlike the cached upload, this series keeps the four bytes 0a000000 ahead of the
        // pressure pairs.
        assertEquals("0a00000010f0183c", DataServer.hex(serverDevice().series.get("2a12340100")));
        assertEquals("1234", serverDevice().latest);
    }

    @Test(timeout = 60000)
    public void updateChecksTheFirmwareFileCount() throws Exception {
        // "false2" answers null without checking any files.
        assertNull(call("update", "flag", "false2"));
        Files.write(new File(firmware, "a.bin").toPath(), new byte[128]);
        assertEquals("update", call("update", "flag", "false"));
        Files.write(new File(firmware, "b.bin").toPath(), new byte[128]);
        assertEquals("fileCountErr", call("update", "flag", "false"));
        silence();
        long start = System.currentTimeMillis();
        assertNull(call("update", "flag", "false"));
        // A silent server must give null well within 30 s, so the job stops waiting on its own.
        assertTrue(System.currentTimeMillis() - start < 30000);
    }

    @Test
    public void updateDownloadsTheFirmwareInChunksAndWriteUpdateCodeSendsItsPackets() throws Exception {
        // 1152 = 9 × 128 bytes; the i × 7 pattern makes every chunk's content distinct.
        byte[] file = new byte[1152];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        Files.write(new File(firmware, "mini.bin").toPath(), file);
        String hex = DataServer.hex(file);
        assertEquals("success9", call("update", "flag", "true"));
        assertTrue(((String) call("getMap")).contains("\"packetStr\":\"" + hex + "\""));
        // 09000000 is the chunk count, 9, low byte first.
        assertEquals("a55a070800490900000055aaaa553537", device.received.get(device.received.size() - 1));
        call("writeUpdateCode", "count", "0");
        // Length 0x84 = 132 bytes: a 4-byte chunk index followed by 128 data bytes (256 hex
        // characters).
        assertEquals("a55a0784004a00000000" + hex.substring(0, 256) + "3537", device.received.get(device.received.size() - 1));
        call("writeUpdateCode", "count", "8");
        // Chunk 8 starts at byte 1024, hex offset 2048, the last 128 bytes.
        assertEquals("a55a0784004a08000000" + hex.substring(2048) + "3537", device.received.get(device.received.size() - 1));
        // the call returns at once; the app reconnects 10 s later
        assertEquals(List.of("5"), events);
        // Advancing the main looper by 10 s runs the delayed reconnect, which emits 4 then 5 and
        // drops packetStr.
        idle(10000);
        assertEquals(List.of("5", "4", "5"), events);
        assertFalse(((String) call("getMap")).contains("packetStr"));
    }
}
