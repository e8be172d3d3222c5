/*
 * STAND-IN, not product code: it stands in for an S6 unit (a device, which is not rebuilt here) so
 * that the app's session can run against something. It keeps a table PGN -> bytes loaded from a
 * file in Profile's format and answers the frames of the app's protocol from it: start/stop
 * communication, security access, tester present, PGN reads and writes, firmware steps (0x36) and
 * the commands written to PGN -2456 (their answers are read on -2445); its clock (-282) runs on
 * from the time last written. It reaches the app as a TCP client of the app's remote-connection
 * server on this machine (main), or in-process (answer).
 */
package com.zalretec.stubs;

import com.zalretec.Common;
import com.zalretec.data.MyConst;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;

public class UnitStandIn {
    private static final short PGN_PASSPORT = -2541;
    private static final short PGN_COMMAND = -2456;
    private static final short PGN_COMMAND_ANSWER = -2445;
    private static final short PGN_TIME = -282;

    private final HashMap<Short, byte[]> table = new HashMap<>();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** The address it answers on: byte 76 of its passport. */
    private final byte address;
    /** Between start (0x81) and stop (0x82) communication. */
    private boolean communicating;
    /** Its link to the app's remote-connection server. */
    private volatile Socket socket;
    /** The GSM networks in reach, as a scan lists them (MyType.AvailableGsmList). */
    private byte[] networks;
    /** When -282 was last written (System.currentTimeMillis); at first, when the file was loaded. */
    private long clockSet = System.currentTimeMillis();

    /** Lines "PGN_nnnnn=@ByteArray(\xhh...)" of a Profile-format file, and its line "Networks=@ByteArray(...)". */
    public UnitStandIn(String dataFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(dataFile))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.startsWith("PGN_") && !line.startsWith("Networks=")) continue;
                String[] hex = line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')).split("\\\\x");
                byte[] data = new byte[hex.length - 1];
                for (int i = 1; i < hex.length; i++)
                    data[i - 1] = (byte) Integer.parseInt(hex[i], 16);
                if (line.startsWith("Networks=")) networks = data;
                else table.put((short) Integer.parseInt(line.substring(4, 9)), data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        address = table.get(PGN_PASSPORT)[76];
    }

    public synchronized byte[] getPGN(short pgn) {
        return table.get(pgn);
    }

    public synchronized void setPGN(short pgn, byte[] data) {
        table.put(pgn, data);
        if (pgn == PGN_TIME) clockSet = System.currentTimeMillis();
    }

    public synchronized boolean isCommunicating() {
        return communicating;
    }

    /** The image received by the last firmware update (0x36 steps). */
    public synchronized byte[] getFirmware() {
        return firmware.toByteArray();
    }

    /**
     * Request frame [0x80, address, 0xF1, lenLo, lenHi, data..., crcLo, crcHi] -> response frame
     * [0x80, 0xF1, address, lenLo, lenHi, data..., crcLo, crcHi]; no answer (empty array) to a frame
     * for another address or with a wrong length or CRC.
     */
    public synchronized byte[] answer(byte[] request) {
        if (request.length < 8 || request[0] != (byte) 0x80 || request[1] != address
                || request[2] != MyConst.Const.SRC_ADDR || request.length != length(request) + 7
                || crc(Arrays.copyOf(request, request.length - 2)) != (short) ((request[request.length - 1] << 8) | (request[request.length - 2] & 0xFF)))
            return new byte[0];
        byte[] data = Arrays.copyOfRange(request, 5, request.length - 2);
        byte sid = data[0];
        switch (sid) {
            case (byte) 0x81:
                communicating = true;
                return frame(bytes(0xC1, 0xEA, 0x8F));
            case 0x27:
                if (data.length == 2) return frame(bytes(0x67, data[1]));
                break;
            case 0x3E:
                return frame(bytes(0x7E));
            case (byte) 0x82:
                communicating = false;
                return frame(bytes(0xC2));
            case 0x21:
                if (data.length == 4 && table.containsKey(pgn(data)))
                    return frame(join(bytes(0x61, 0xFA, data[2], data[3]), pgn(data) == PGN_TIME ? clock() : table.get(pgn(data))));
                break;
            case 0x3B:
                if (data.length > 4 && (table.containsKey(pgn(data)) || pgn(data) == PGN_COMMAND)) {
                    byte[] value = Arrays.copyOfRange(data, 4, data.length);
                    if (pgn(data) == PGN_COMMAND) runCommand(value);
                    // writes to the modem state (-2529) and AVL authorisation (-2437) set their counters only (the "clear"
                    // buttons write zeros); the states in byte 0 and the RSSI (-2529 byte 41) stay the unit's own
                    else if ((pgn(data) == (short) -2529 || pgn(data) == (short) -2437) && value.length == table.get(pgn(data)).length)
                        System.arraycopy(value, 1, table.get(pgn(data)), 1, value.length - (pgn(data) == (short) -2529 ? 2 : 1));
                    // writing 00 00 00 00 to the information events (-2480) clears them: the list then reads empty (FF FF FF FF)
                    else setPGN(pgn(data), pgn(data) == (short) -2480 && Arrays.equals(value, new byte[4]) ? bytes(0xFF, 0xFF, 0xFF, 0xFF) : value);
                    // the ATS reports the tank volume it was given (-2388 bytes 4-5) in its status (-2243 bytes 4-5)
                    if (pgn(data) == (short) -2388 && table.containsKey((short) -2243))
                        System.arraycopy(value, 4, table.get((short) -2243), 4, 2);
                    return frame(join(bytes(0x7B, 0xFA, data[2], data[3]), value));
                }
                break;
            case 0x36:
                if (data.length < 2) break;
                if (data[1] == MyConst.Const.FW_START) firmware.reset();
                else if (data[1] == MyConst.Const.FW_WRITE) firmware.write(data, 2, data.length - 2);
                else if (data[1] != MyConst.Const.FW_STOP) break;
                return frame(bytes(0x76, data[1]));
        }
        // refused: 7F, service, then the PGN bytes of a read/write and code 0x31 (out of range)
        return (sid == 0x3B || sid == 0x21) && data.length >= 4 ? frame(bytes(0x7F, sid, data[2], data[3], 0x31)) : frame(bytes(0x7F, sid, 0x31));
    }

    /** -2456 holds [cmd, lenLo, lenHi, data...]; the answer goes to -2445 as [cmd, status, lenLo, lenHi, payload...]. */
    private void runCommand(byte[] value) {
        byte[] payload = value.length >= 3 ? command(value[0], Arrays.copyOfRange(value, 3, value.length)) : null;
        byte status = payload != null ? MyConst.CommandStatus.CMD_STAT_SUCCESS : MyConst.CommandStatus.CMD_STAT_FAIL;
        if (payload == null) payload = new byte[0];
        table.put(PGN_COMMAND_ANSWER, join(new byte[]{value[0], status, (byte) payload.length, (byte) (payload.length >> 8)}, payload));
    }

    /**
     * Runs one command (MyConst.E_COMMAND) on the table and gives its answer payload, or null for
     * a command this unit does not know (status CMD_STAT_FAIL). Screen groups add their cases.
     */
    byte[] command(byte cmd, byte[] data) {
        switch (cmd) {
            // Sensor calibration (Fr_DUT on any unit, Fr_ATS on the ATS): the sensor's present frequency
            // (-2047 bytes 0-3) becomes its empty (0) or full (1) frequency in -2460; the ATS refuses
            // while its sensor is off (-2243 byte 6 bit 1).
            case MyConst.E_COMMAND.CMD_SET_EMPTY:
            case MyConst.E_COMMAND.CMD_SET_FULL:
                if (table.containsKey((short) -2243) && (table.get((short) -2243)[6] & 2) != 0) return null;
                System.arraycopy(table.get((short) -2047), 0, table.get((short) -2460), cmd * 4, 4);
                return new byte[0];
            // Fr_DUT, 2Bio units: the present 3rd-electrode frequency (-2047 bytes 4-7) becomes its empty
            // (0x2A) or full (0x2B) frequency in -2462, and for fuel types (0x28 / 0x29) the empty or full
            // calibration value of -2245 (bytes 45-48 / 49-52).
            case MyConst.E_COMMAND.CMD_SET_EMPTY_3RD:
            case MyConst.E_COMMAND.CMD_SET_FULL_3RD:
                if (!table.containsKey((short) -2462)) return null;
                System.arraycopy(table.get((short) -2047), 4, table.get((short) -2462), (cmd - MyConst.E_COMMAND.CMD_SET_EMPTY_3RD) * 4, 4);
                return new byte[0];
            case MyConst.E_COMMAND.CMD_SET_EMPTY_EP:
            case MyConst.E_COMMAND.CMD_SET_FULL_EP:
                if (!table.containsKey((short) -2245)) return null;
                System.arraycopy(table.get((short) -2047), 4, table.get((short) -2245), 45 + (cmd - MyConst.E_COMMAND.CMD_SET_EMPTY_EP) * 4, 4);
                return new byte[0];
            // ATS (stubs/ats.prf): -2243 byte 6 = status mask (bit 1 sensor off), byte 7 bits 0-1 = mode
            // (0 sensor setup, 1 tarring, 2 tarring stopped, 3 tarring finished), bits 2-3 = tar type.
            case MyConst.E_COMMAND.CMD_SET_DUT_LENGTH: // length in mm -> sensor settings -2507 bytes 4-5
                if ((table.get((short) -2243)[6] & 2) != 0 || data.length < 2) return null;
                System.arraycopy(data, 0, table.get((short) -2507), 4, 2);
                return new byte[0];
            case MyConst.E_COMMAND.CMD_SET_STATUS_PREPARE: // finish a stopped tarring (2 -> 3), prepare a finished one (3 -> 0)
                if ((table.get((short) -2243)[7] & 3) < 2) return null;
                table.get((short) -2243)[7] = (byte) ((table.get((short) -2243)[7] & 3) == 2 ? table.get((short) -2243)[7] | 3 : table.get((short) -2243)[7] & ~3);
                return new byte[0];
            case MyConst.E_COMMAND.CMD_SET_STATUS_WAIT: // start tarring (0 -> 1) with an empty ATS table
                if ((table.get((short) -2243)[7] & 3) != 0) return null;
                table.get((short) -2243)[7] |= 1;
                table.put((short) -2239, new byte[241]);
                return new byte[0];
            case MyConst.E_COMMAND.CMD_SAVE_TT: // the ATS table becomes the sensor's table
                if ((table.get((short) -2243)[6] & 2) != 0 || table.get((short) -2239)[0] < 2) return null;
                table.put((short) -2500, table.get((short) -2239).clone());
                return new byte[0];
            case MyConst.E_COMMAND.CMD_SAVE_TT_FILE: // the sent table (count, 60 x level, volume) becomes the sensor's table
                if ((table.get((short) -2243)[6] & 2) != 0 || data.length < 241 || data[0] < 2 || data[0] > 60) return null;
                table.put((short) -2500, Arrays.copyOf(data, 241));
                return new byte[0];
            case MyConst.E_COMMAND.CMD_RESET_VOLUME: // pumped volume (-2243 bytes 2-3) back to 0, in mode 0 only
                if ((table.get((short) -2243)[7] & 3) != 0) return null;
                table.get((short) -2243)[2] = 0;
                table.get((short) -2243)[3] = 0;
                return new byte[0];
            case MyConst.E_COMMAND.CMD_SET_TAR_TYPE: // 0 automatic, 1 semiautomatic -> -2243 byte 7 bits 2-3
                if ((table.get((short) -2243)[7] & 3) == 1 || data.length < 1 || data[0] < 0 || data[0] > 1) return null;
                table.get((short) -2243)[7] = (byte) ((table.get((short) -2243)[7] & ~0x0C) | (data[0] << 2));
                return new byte[0];
            case MyConst.E_COMMAND.CMD_ACC_CALIBR: // set zero (Fr_Accelerometer): X/Y acceleration (-2381) and both angles (-4077) become 0 (raw 32000)
                table.get((short) -2381)[0] = table.get((short) -2381)[2] = table.get((short) -4077)[0] = table.get((short) -4077)[2] = 0x00;
                table.get((short) -2381)[1] = table.get((short) -2381)[3] = table.get((short) -4077)[1] = table.get((short) -4077)[3] = 0x7D;
                return new byte[1];
            case MyConst.E_COMMAND.CMD_RESET_UNIT: // software reboot (Fr_SelfDiagnostic): the reset counter (-2542 bytes 8-11) counts it
                System.arraycopy(Common.toBytes(Common.fromByteArray(table.get((short) -2542), 8, 12) + 1, 4), 0, table.get((short) -2542), 8, 4);
                return new byte[0];
            // Fr_Communicator: scan for GSM networks -> MyType.AvailableGsmList (count, 12 x [status, 16-byte name,
            // 4-byte code LE]). The networks in reach are kept apart from the -2445 answer (the Networks line of the data
            // file), so every scan lists them, whatever command ran before.
            // The scan marks the SIM's home network (code = MCC+MNC, the first 5 IMSI digits of -2298) current (2) while
            // the modem is registered (-2529 byte 0 bits 2-3: 1 home, 3 roaming), otherwise available (1); a forbidden
            // network (3) stays forbidden.
            case MyConst.E_COMMAND.CMD_GET_NETWORKS_LIST: {
                if (networks == null) return null;
                byte[] list = networks.clone();
                long home = Long.parseLong(new String(table.get((short) -2298), 24, 5));
                int registration = (table.get((short) -2529)[0] >> 2) & 3;
                for (int i = 0, at = 1; i < list[0]; i++, at += 21) {
                    long code = Common.fromByteArray(list, at + 17, at + 21);
                    if (list[at] != 3) list[at] = (byte) (code == home && (registration == 1 || registration == 3) ? 2 : 1);
                }
                return list;
            }
            default:
                return null;
        }
    }

    /**
     * -282 (J1939 time and date, UTC) read now: the time last written, run on by the time since. Byte 0 seconds
     * x 4, 1 minutes, 2 hours, 3 month, 4 day x 4, 5 year - 1985; the local offsets (bytes 6-7) stay as written.
     */
    private byte[] clock() {
        byte[] t = table.get(PGN_TIME);
        LocalDateTime time = LocalDateTime.of(1985 + (t[5] & 0xFF), t[3], (t[4] & 0xFF) / 4, t[2], t[1])
                .plusNanos(((t[0] & 0xFF) * 250L + System.currentTimeMillis() - clockSet) * 1_000_000);
        return join(bytes(time.getSecond() * 4 + time.getNano() / 250_000_000, time.getMinute(), time.getHour(), time.getMonthValue(),
                time.getDayOfMonth() * 4, time.getYear() - 1985), Arrays.copyOfRange(t, 6, t.length));
    }

    public static void main(String[] args) {
        new UnitStandIn(args[1]).serve(Integer.parseInt(args[0]));
    }

    /** Serves the app's remote-connection server on 127.0.0.1:port from a background thread. */
    public void connectTcp(int port) {
        new Thread(() -> serve(port)).start();
    }

    /** Connects to 127.0.0.1:port (retrying for 10 s) and answers whole frames until the socket closes. */
    private void serve(int port) {
        try {
            for (int i = 0; socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", port);
                } catch (ConnectException e) {
                    if (i == 100) throw e;
                    Common.delay(100);
                }
            }
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] received = new byte[0];
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) > 0; ) {
                received = join(received, Arrays.copyOf(buffer, count));
                while (received.length >= 5 && received.length >= length(received) + 7) {
                    int size = length(received) + 7;
                    out.write(answer(Arrays.copyOf(received, size)));
                    out.flush();
                    received = Arrays.copyOfRange(received, size, received.length);
                }
            }
            socket.close();
        } catch (IOException e) {
            System.err.println("UnitStandIn: " + e);
        }
    }

    /** Closes the link to the app's server, as a unit that is switched off. */
    public void close() throws IOException {
        socket.close();
    }

    /** [0x80, 0xF1, address, lenLo, lenHi, data..., crcLo, crcHi] */
    private byte[] frame(byte[] data) {
        byte[] frame = join(new byte[]{(byte) 0x80, MyConst.Const.SRC_ADDR, address, (byte) data.length, (byte) (data.length >> 8)}, data);
        short crc = crc(frame);
        return join(frame, new byte[]{(byte) crc, (byte) (crc >> 8)});
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] join(byte[] head, byte[] tail) {
        byte[] joined = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, joined, head.length, tail.length);
        return joined;
    }

    private static short pgn(byte[] data) {
        return (short) ((data[2] & 0xFF) | (data[3] << 8));
    }

    private static int length(byte[] frame) {
        return (frame[3] & 0xFF) | ((frame[4] & 0xFF) << 8);
    }

    private static short crc(byte[] bytes) {
        return Common.Crc16(bytes, (short) 0xFFFF);
    }
}
