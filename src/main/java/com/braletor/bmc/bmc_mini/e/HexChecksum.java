package com.braletor.bmc.bmc_mini.e;

/**
 * CRC-16/XMODEM (poly 0x1021, init 0, not reflected, no final xor) over the bytes a hex string
 * spells.
 */
public class HexChecksum {

    public static int compute(String hex) {
        int crc = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }

    /**
     * Unpadded, so callers pad to four characters.
     */
    public static String toHex(int crc) {
        return Integer.toHexString(crc);
    }

    /**
     * Whether a device frame's last two bytes, low byte first, are the CRC of the rest.
     */
    public static boolean isValid(String frame) {
        int end = frame.length() - 4;
        int crc = Integer.parseInt(frame.substring(end + 2) + frame.substring(end, end + 2), 16);
        return crc == compute(frame.substring(0, end));
    }
}
