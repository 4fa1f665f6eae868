// Stand-in for the maker's data server: a TCP server on port 8080 of this machine that answers the
// frames MainActivity sends, and no others.
//
// Frame: 02 00 | length (2 bytes, big-endian: body + 2) | body | CRC-16/XMODEM of the body.
// Body: 01 00 00 <cmd> | 4 bytes of parameters | 00 01 00 01 | 4-byte sequence | payload.
// An answer has the same form; its first two parameter bytes are a status word: 0001 done,
// 0002 "known" (login) or "a setup is held" (setup, which then follows as the payload).
//
// It keeps, per device (named by the device information sent at login): whether it registered,
// its summary records by date, its pressure and event series, its latest date, and its setup.
// A setup is held once the device uploaded one (the first upload is stored), confirmed one, or
// when one was given at the start: args are <firmware folder> [setup as 120 hex characters], the
// setup then being held for every device. Firmware files are the folder's files, sorted by name
// and numbered from 1.
//
// Start: mvn -q test-compile exec:exec@server [-Dfirmware=<folder>]
package com.braletor.bmc.bmc_mini.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.braletor.bmc.bmc_mini.e.HexChecksum;

public class DataServer implements Closeable {

    /** What the server keeps of one device. */
    public static class Device {
        public boolean registered;
        public byte[] machineInfo;
        public final Map<String, byte[]> records = new HashMap<>();
        public final Map<String, byte[]> series = new HashMap<>();
        public String latest;
        public byte[] setup;
    }

    public final Map<String, Device> devices = new HashMap<>();
    private final File firmware;
    private final byte[] startSetup;
    private final ServerSocket serverSocket;
    private final Thread acceptor;

    public DataServer(File firmware, byte[] startSetup) throws IOException {
        this.firmware = firmware;
        this.startSetup = startSetup;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080));
        acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        new DataServer(new File(args.length > 0 ? args[0] : "firmware"), args.length > 1 ? hexBytes(args[1]) : null);
        System.out.println("data server on 127.0.0.1:8080");
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        // the port is free once the accepting thread has left accept()
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(Socket socket) {
        Device device = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                int length = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
                byte[] rest = new byte[length];
                in.readFully(rest);
                byte[] body = Arrays.copyOf(rest, length - 2);
                int crc = ((rest[length - 2] & 0xff) << 8) | (rest[length - 1] & 0xff);
                if (head[0] != 2 || length < 18 || crc != HexChecksum.compute(hex(body))) {
                    return;
                }
                int cmd = body[3] & 0xff;
                byte[] params = Arrays.copyOfRange(body, 4, 8);
                byte[] payload = Arrays.copyOfRange(body, 16, body.length);
                String date = hex(Arrays.copyOf(params, 2));
                byte[] answer = new byte[0];
                int status = 1;
                synchronized (this) {
                    if (cmd == 0x04) {
                        String key = hex(Arrays.copyOf(payload, Math.min(31, payload.length)));
                        device = devices.computeIfAbsent(key, k -> new Device());
                        if (device.setup == null) {
                            device.setup = startSetup;
                        }
                        status = device.registered ? 2 : 1;
                    } else if (device == null) {
                        return;
                    } else if (cmd == 0x12) {
                        device.registered = true;
                        device.machineInfo = payload;
                    } else if (cmd == 0x48) {
                        answer = ByteBuffer.allocate(4).putInt(device.records.size()).array();
                    } else if (cmd == 0x14) {
                        boolean confirm = params[1] == 1;
                        if (!confirm && device.setup != null) {
                            status = 2;
                            answer = device.setup;
                        } else {
                            device.setup = payload;
                        }
                    } else if (cmd == 0x28) {
                        device.records.put(date, payload);
                    } else if (cmd == 0x2a || cmd == 0x30 || cmd == 0x32 || cmd == 0x34 || cmd == 0x2e || cmd == 0x3a) {
                        device.series.put(String.format("%02x", cmd) + hex(params), payload);
                    } else if (cmd == 0x46) {
                        device.latest = date;
                    } else if (cmd == 0x56) {
                        answer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) firmwareFiles().size()).array();
                    } else if (cmd == 0x58) {
                        List<String> entries = new ArrayList<>();
                        List<File> files = firmwareFiles();
                        for (int i = 0; i < files.size(); i++) {
                            entries.add(files.get(i).getName() + ":" + (i + 1) + ":" + files.get(i).length());
                        }
                        answer = String.join(";", entries).getBytes(StandardCharsets.US_ASCII);
                    } else if (cmd == 0x5a) {
                        int number = ((params[0] & 0xff) << 8) | (params[1] & 0xff);
                        ByteBuffer request = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                        int offset = request.getInt();
                        int size = request.getInt();
                        byte[] file = Files.readAllBytes(firmwareFiles().get(number - 1).toPath());
                        byte[] chunk = Arrays.copyOfRange(file, Math.min(offset, file.length), Math.min(offset + size, file.length));
                        answer = ByteBuffer.allocate(4 + chunk.length).put(payload, 0, 4).put(chunk).array();
                    } else {
                        return;
                    }
                }
                byte[] reply = ByteBuffer.allocate(16 + answer.length)
                        .put(body, 0, 4).putShort((short) status).put(params, 2, 2)
                        .put(body, 8, 8).put(answer).array();
                try {
                    out.write(ByteBuffer.allocate(6 + reply.length).putShort((short) 0x0200)
                            .putShort((short) (reply.length + 2)).put(reply)
                            .putShort((short) HexChecksum.compute(hex(reply))).array());
                    out.flush();
                } catch (IOException e) {
                    // the app closes some connections without reading the answers: keep reading its frames
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private List<File> firmwareFiles() {
        File[] files = firmware.listFiles(File::isFile);
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
