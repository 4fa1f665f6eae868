/*
 * Converts between device data formats. It turns hex-encoded frames into string maps serialized as
 * JSON, computes session statistics from pressure, leak and event hex strings, and encodes a
 * comma-separated decimal record back into hex. Each public decode method drops a fixed number of
 * leading and trailing hex characters and turns the rest into unsigned decimal byte strings with
 * hexToByteStrings. A private parse method then reads fixed byte offsets through joinHexRange,
 * joinAsciiRange, readHexWord and readHexDword, and Gson serializes the result under "str".
 * Multi-byte numbers are read and written low byte first, and no state is shared between calls.
 */
package com.braletor.bmc.bmc_mini.e;

import com.google.gson.Gson;

import io.flutter.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Holds only static methods with no fields, so every call depends only on its arguments.
 */
public class RecordParser {

    // Reads the decimal digits of the argument as binary digits.
    public static int fromBinaryDigits(int digits) {
        // Each decimal digit is weighted by a power of two, low digit first: 1101 gives 1 + 0 + 4
        // + 8 = 13. Digits other than 0 and 1 are weighted too, so 12 gives 2 + 2 = 4.
        int index = 0;
        int result = 0;
        while (digits != 0) {
            int bit = digits % 10;
            result = (int) (result + bit * Math.pow(2.0d, index));
            digits /= 10;
            index++;
        }
        return result;
    }

    /**
     * Encodes a bracketed list of decimal fields as one continuous lowercase hex string. Each
     * field becomes at least one byte, some fields get a special layout chosen by their position,
     * and the pieces are appended in field order.
     */
    public static String toHexRecord(String record) {
        String hexRecord = "";
        // Drops the first character and everything from the last comma onward, then removes spaces
        // before splitting. For example, "[1, 2, 3,]" yields the fields 1, 2 and 3.
        String[] itemStringList = record.substring(1, record.lastIndexOf(",")).replaceAll(" ", "").split(",");
        List<Integer> doubleBytesIndex = new ArrayList<>();
        // Fields 48 through 56 are written as two bytes, low byte first, as handled further down.
        doubleBytesIndex.add(0, 48);
        doubleBytesIndex.add(1, 49);
        doubleBytesIndex.add(2, 50);
        doubleBytesIndex.add(3, 51);
        doubleBytesIndex.add(4, 52);
        doubleBytesIndex.add(5, 53);
        doubleBytesIndex.add(6, 54);
        doubleBytesIndex.add(7, 55);
        doubleBytesIndex.add(8, 56);
        for (int index = 0; index < itemStringList.length; index++) {
            String hex;
            // Field 27 is read as a decimal HHMMSS number and written as three bytes in reverse
            // order. For example, 93015 is padded to "093015", split into 09, 30 and 15, which
            // give "09", "1e" and "0f", so the output is "0f1e09".
            if (index == 27) {
                String time = itemStringList[index];
                while (time.length() < 6) {
                    time = "0" + time;
                }
                String hhHex = Integer.toHexString(Integer.parseInt(time.substring(0, 2)));
                String mmHex = Integer.toHexString(Integer.parseInt(time.substring(2, 4)));
                String ssHex = Integer.toHexString(Integer.parseInt(time.substring(4, 6)));
                if (hhHex.length() < 2) {
                    hhHex = "0" + hhHex;
                }
                if (mmHex.length() < 2) {
                    mmHex = "0" + mmHex;
                }
                if (ssHex.length() < 2) {
                    ssHex = "0" + ssHex;
                }
                hex = ssHex + mmHex + hhHex;
            } else if (index == 5 || index == 8 || index == 32 || index == 35 || index == 7 || index == 13 || index == 17 || index == 30) {
                hex = Integer.toHexString(fromBinaryDigits(Integer.parseInt(itemStringList[index])));
            } else {
                hex = Integer.toHexString(Integer.parseInt(itemStringList[index]));
            }
            // Every field is written as at least one full byte; the value 5 gives "5" and then
            // "05".
            if (hex.length() < 2) {
                hex = "0" + hex;
            }
            // Pads to four hex characters and swaps the two bytes. For example, 300 gives "12c",
            // then "012c", and is written as "2c01".
            if (doubleBytesIndex.contains(Integer.valueOf(index))) {
                while (hex.length() < 4) {
                    hex = "0" + hex;
                }
                hex = hex.substring(2, 4) + hex.substring(0, 2);
            }
            // Field 46 is padded to 22 hex characters, which is 11 bytes.
            if (index == 46) {
                while (hex.length() < 22) {
                    hex = "0" + hex;
                }
            }
            // The result has no separators, so a decoder has to know each field's width from its
            // position.
            hexRecord = hexRecord + hex;
        }
        return hexRecord;
    }

    /**
     * Only adds zeros on the left and never shortens a string that is already long enough;
     * padLeft("3", 2) returns "03".
     */
    public static String padLeft(String hex, int length) {
        String hexTmp = hex;
        while (hexTmp.length() < length) {
            hexTmp = "0" + hexTmp;
        }
        return hexTmp;
    }

    /**
     * Joins the items with no separator, so the decimal strings "1" and "23" give "123".
     */
    public static String concat(String[] list) {
        StringBuffer stringBuffer = new StringBuffer();
        for (String str : list) {
            stringBuffer.append(str);
        }
        return stringBuffer.toString();
    }


    // Little-endian 16-bit value as a decimal string padded to at least four digits.
    private static String readHexWord(String[] items, int startIndex) {
        // The items are decimal byte strings. Each is converted to two hex characters and joined
        // high byte first, then parsed back as a number. For example, "52" and "7" give "34" and
        // "07", then "0734", which is 1844.
        String xx1 = intToHex(Integer.parseInt(items[startIndex]));
        if (xx1.length() < 2) {
            xx1 = "0" + xx1;
        }
        String xx2 = intToHex(Integer.parseInt(items[startIndex + 1]));
        if (xx2.length() < 2) {
            xx2 = "0" + xx2;
        }
        // The result is a decimal string, not hex, and values under 1000 are left-padded with
        // zeros, so 5 becomes "0005".
        String res = String.valueOf(Integer.parseInt(xx2 + xx1, 16));
        while (res.length() < 4) {
            res = "0" + res;
        }
        return res;
    }


    /**
     * Treats each decimal item in the inclusive range as a character code; for example, "65" and
     * "66" give "AB".
     */
    public static String joinAsciiRange(String[] items, int start, int end) {
        int i = start;
        StringBuffer result = new StringBuffer();
        while (i <= end) {
            result.append((char) Integer.parseInt(items[i]));
            i++;
        }
        return result.toString();
    }

    /**
     * Derives nightly statistics from hex strings. Pressure parts are grouped into (pressure byte,
     * minutes byte) pairs and give days, treatment time, average pressure and the 95th-percentile
     * pressure. Each event string gives a count at six hex characters per event, and the leak
     * string gives leak totals, averages and the 95th-percentile leak. Numeric outputs are strings
     * rounded to one decimal with HALF_UP.
     */
    public static Map<String, String> parseSessionStats(String recordParts, String hypopneaRecord, String leakRecord, String apneaRecord, String centralApneaRecord, boolean daysOnly) {
        Map<String, String> chartInfoResult = new LinkedHashMap<>();
        int sleepTime = 0;
        StringBuilder pressureHex = new StringBuilder();
        for (String part : recordParts.split(",")) {
            int sumTime = 0;
            // Each comma-separated part needs more than eight characters to count; the first eight
            // are skipped and the rest must be whole (pressure, minutes) byte pairs.
            if (part.length() > 8) {
                pressureHex.append(part.substring(8));
                String[] partHexList = splitHexBytes(part.substring(8));
                for (int i = 0; i < partHexList.length; i = i + 2) {
                    int hex = Integer.parseInt(partHexList[i], 16);
                    // Only pressure bytes whose half, with integer division, lies in 4 to 20
                    // count, so bytes 8 to 41 are kept. For example, 0x10 is 16, whose half is 8,
                    // so it is kept.
                    if ((hex / 2) >= 4 && (hex / 2) <= 20) {
                        sumTime += Integer.parseInt(partHexList[i + 1], 16);
                    }
                }
                // A part counts as one day only when its kept minutes exceed 240; exactly 240 does
                // not count.
                if (sumTime > 240) {
                    sleepTime++;
                }
            }
        }
        // All parts are joined before splitting, so the statistics below cover every part,
        // including those that were not counted as days.
        String[] pressureHexList = splitHexBytes(pressureHex.toString());
        chartInfoResult.put("days", String.valueOf(sleepTime));

        // When daysOnly is set, the result holds only "days".
        if (daysOnly) {
            return chartInfoResult;
        }
        // Keys are the halved pressure, so the bytes 16 and 17 share the key 8. Values are
        // comma-led lists of minutes in arrival order.
        Map<Integer, String> treatAdjustTimeMap = new HashMap<>();
        int treatTimeSum = 0;
        double treatPressureSum = 0.0d;
        for (int i = 0; i < pressureHexList.length; i = i + 2) {
            int pressureValue = Integer.parseInt(pressureHexList[i], 16);
            if ((pressureValue / 2) >= 4 && (pressureValue / 2) <= 20) {
                // Appending ",minutes" to an empty start gives a list such as ",30,45"; the
                // leading comma is dropped when the list is read back.
                String timeStrTmp = treatAdjustTimeMap.get(pressureValue / 2) == null ? "" : treatAdjustTimeMap.get(pressureValue / 2);
                treatAdjustTimeMap.put(pressureValue / 2, timeStrTmp + "," + Integer.parseInt(pressureHexList[i + 1], 16));
                if (Integer.parseInt(pressureHexList[i + 1], 16) != 0) {
                    double minutes = Integer.parseInt(pressureHexList[i + 1], 16);
                    double pressureTmp = Integer.parseInt(pressureHexList[i], 16);
                    // Weights each pair by minutes times pressure byte over two, without integer
                    // division, so the byte 17 counts as 8.5.
                    treatPressureSum += minutes * pressureTmp / 2.0d;
                }
                treatTimeSum += Integer.parseInt(pressureHexList[i + 1], 16);
            }
        }
        BigDecimal avgPressure;
        if (treatTimeSum != 0) {
            // For example, 100 minutes at 0x10 and 100 minutes at 0x14 give (800 + 1000) / 200, so
            // avgP is 9.0. With no kept minutes, avgP is "0.0".
            avgPressure = new BigDecimal(treatPressureSum / treatTimeSum);
        } else {
            avgPressure = new BigDecimal(0);
        }
        chartInfoResult.put("treatTime", String.valueOf(treatTimeSum));
        // HALF_UP applies to the exact binary value of the double.
        chartInfoResult.put("avgP", avgPressure.setScale(1, RoundingMode.HALF_UP).toString());
        // The p95 pressure is the lowest key at which the running minute total reaches 95% of
        // treatment time. It stays 0 when there are no kept minutes.
        int flagIs95Pressure = 0;
        double treatTime = treatTimeSum;
        double treatTmp = treatTime * 0.95d;
        // In the example above, the target is 190: after key 8 it is 90 and still positive; after
        // key 10 it is -10, so p95 is 10. The outer condition stops the scan once a key is found.
        for (int pressure = 4; pressure <= 20 && flagIs95Pressure == 0; pressure++) {
            if (treatAdjustTimeMap.get(pressure) != null) {
                for (String time : treatAdjustTimeMap.get(pressure).substring(1).split(",")) {
                    treatTmp -= Integer.parseInt(time);
                    if (treatTmp <= 0.0d) {
                        flagIs95Pressure = pressure;
                    }
                }
            }
        }
        chartInfoResult.put("p95", String.valueOf(flagIs95Pressure));
        // Each event is six hex characters, and integer division drops any partial event, so 20
        // characters count as 3 events.
        double hypopneaCount = hypopneaRecord.length() / 6;
        double apneaCount = apneaRecord.length() / 6;
        double centralApneaCount = centralApneaRecord.length() / 6;
        if (treatTimeSum != 0) {
            // Gives events per hour of treatment; 12 events over 240 minutes give 12 × 60 / 240 =
            // 3.0.
            double ahi = (hypopneaCount + apneaCount + centralApneaCount) * 60.0d / treatTime;
            Log.e("AHI", new BigDecimal(ahi).setScale(1, RoundingMode.HALF_UP).toString());
            chartInfoResult.put("ahi", new BigDecimal(ahi).setScale(1, RoundingMode.HALF_UP).toString());
            // "ai" counts the apnea and central apnea events, and "hi" the hypopnea events.
            chartInfoResult.put("ai", new BigDecimal((apneaCount + centralApneaCount) / treatTime * 60.0d).setScale(1, RoundingMode.HALF_UP).toString());
            chartInfoResult.put("hi", new BigDecimal(hypopneaCount / treatTime * 60.0d).setScale(1, RoundingMode.HALF_UP).toString());
            chartInfoResult.put("cai", new BigDecimal(centralApneaCount / treatTime * 60.0d).setScale(1, RoundingMode.HALF_UP).toString());
        } else {
            chartInfoResult.put("ahi", "0.0");
            chartInfoResult.put("ai", "0.0");
            chartInfoResult.put("hi", "0.0");
            chartInfoResult.put("cai", "0.0");
        }
        // Every 8-character block contributes its second half (leak value and minutes).
        int init = 0;
        StringBuilder leakStr = new StringBuilder();
        // The leak string is read in 8-character blocks and must be a multiple of 8 long, because
        // substring would throw on a short final block.
        while (init < leakRecord.length()) {
            int start = init + 4;
            init += 8;
            leakStr.append(leakRecord.substring(start, init));
        }
        String[] leakHexList = splitHexBytes(leakStr.toString());
        Map<Integer, String> treatAdjustTimeMap2 = new HashMap<>();
        int bigLeakTimeSum = 0;
        double leakTimeSum = 0.0d;
        double bigLeakSum = 0.0d;
        // The joined halves form (leak byte, minutes byte) pairs, read two items at a time.
        for (int j = 0; j < leakHexList.length; j = j + 2) {
            int leak = Integer.parseInt(leakHexList[j], 16);
            String timeStrTmp2 = treatAdjustTimeMap2.get(leak) == null ? "" : treatAdjustTimeMap2.get(leak);
            // Pairs with a leak of 0 are left out of every leak total, average and percentile.
            if (leak > 0) {
                treatAdjustTimeMap2.put(leak, timeStrTmp2 + "," + Integer.parseInt(leakHexList[j + 1], 16));
                double leakMinutes = Integer.parseInt(leakHexList[j + 1], 16);
                leakTimeSum += leakMinutes;
                bigLeakSum += Integer.parseInt(leakHexList[j + 1], 16) * Integer.parseInt(leakHexList[j], 16);
                // Only minutes with a leak byte above 90 count as big-leak time.
                if (leak > 90) {
                    bigLeakTimeSum += Integer.parseInt(leakHexList[j + 1], 16);
                }
            }
        }
        // The sum of leak times minutes, cut to an int; for example, 30 minutes at 10 and 10
        // minutes at 100 give 1300.
        chartInfoResult.put("allLeak", String.valueOf((int) bigLeakSum));
        if (leakTimeSum > 0.0d) {
            // The average is weighted by the minutes of the leak pairs themselves.
            chartInfoResult.put("avgL", new BigDecimal(bigLeakSum / leakTimeSum).setScale(1, RoundingMode.HALF_UP).toString());
            chartInfoResult.put("bigLeakTime", String.valueOf((bigLeakTimeSum)));
            double bigLeakTime = bigLeakTimeSum;
            // A fraction from 0 to 1, not a percentage; in the example above, 10 / 40 = 0.25,
            // which HALF_UP rounds to 0.3.
            chartInfoResult.put("bigLeakTimeP", new BigDecimal(bigLeakTime / leakTimeSum).setScale(1, RoundingMode.HALF_UP).toString());
            double treatTmp2 = leakTimeSum * 0.95d;
            int leak95 = 0;
            // Scans leak values 0 to 120 in rising order, subtracting minutes until 95% is used
            // up. In the example, the target is 38: after 10 it is 8, and after 100 it is -2, so
            // l95 is 100. If the target is not reached by 120, l95 stays 0.
            for (int leak = 0; leak <= 120 && leak95 == 0; leak++) {
                if (treatAdjustTimeMap2.get(leak) != null) {
                    for (String item : treatAdjustTimeMap2.get(leak).substring(1).split(",")) {
                        treatTmp2 -= Integer.parseInt(item);
                        if (treatTmp2 <= 0.0d) {
                            Log.e("p95", String.valueOf(leak));
                            leak95 = leak;
                            break;
                        }
                    }
                }
            }
            chartInfoResult.put("l95", String.valueOf(leak95));
        } else {
            // With no leak minutes, these four keys get fixed strings instead of computed values.
            chartInfoResult.put("avgL", "0.0");
            chartInfoResult.put("bigLeakTime", "0.0");
            chartInfoResult.put("bigLeakTimeP", "0.0");
            chartInfoResult.put("l95", "0.0");
        }
        return chartInfoResult;
    }


    /**
     * Maps a status payload of at least 72 decimal byte strings to named fields at fixed offsets.
     * It adds dateStr, built from the year, month and day fields, and the caller's record code.
     */
    private static Map<String, String> parseStatusFields(String[] recordInfo, String code) {
        Map<String, String> statusInfo = new LinkedHashMap<>();
        statusInfo.put("uYear", readHexWord(recordInfo, 0));
        // Month and day are padded to two digits, so "3" becomes "03"; the hour, minute and second
        // fields are not padded.
        statusInfo.put("uMonth", padLeft(joinHexRange(recordInfo, 2, 2), 2));
        statusInfo.put("uDay", padLeft(joinHexRange(recordInfo, 3, 3), 2));
        statusInfo.put("uHour", joinHexRange(recordInfo, 4, 4));
        statusInfo.put("uMinute", joinHexRange(recordInfo, 5, 5));
        statusInfo.put("uSecond", joinHexRange(recordInfo, 6, 6));
        statusInfo.put("uWeekday", joinHexRange(recordInfo, 7, 7));
        statusInfo.put("uStructSize", readHexWord(recordInfo, 8));
        statusInfo.put("uDate", readHexWord(recordInfo, 10));
        statusInfo.put("uFlag", joinHexRange(recordInfo, 12, 12));
        // These single-byte fields are stored in half units, so the byte 21 becomes "10.5".
        statusInfo.put("uInitP", String.valueOf(Integer.parseInt(joinHexRange(recordInfo, 13, 13)) / 2.0d));
        statusInfo.put("uAvgTreatP", String.valueOf(Integer.parseInt(joinHexRange(recordInfo, 14, 14)) / 2.0d));
        statusInfo.put("uP95", String.valueOf(Integer.parseInt(joinHexRange(recordInfo, 15, 15)) / 2.0d));
        statusInfo.put("uLeakMinutes", readHexWord(recordInfo, 16));
        statusInfo.put("uTreatMinutes", readHexWord(recordInfo, 18));
        statusInfo.put("uAvgPR", joinHexRange(recordInfo, 20, 20));
        statusInfo.put("uEIP", String.valueOf(Integer.parseInt(joinHexRange(recordInfo, 21, 21)) / 2.0d));
        statusInfo.put("uMinSpO2", joinHexRange(recordInfo, 22, 22));
        statusInfo.put("uAvgSpO2", joinHexRange(recordInfo, 23, 23));
        // Two-byte fields stored in tenths; the word 123 becomes "12.3".
        statusInfo.put("uODI", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 24)) / 10.0d));
        statusInfo.put("uSNI", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 26)) / 10.0d));
        // Bytes 28 to 31 are read as one four-byte number, low byte first.
        statusInfo.put("uRecordNo", readHexDword(recordInfo, 28));
        Log.e("uRecordNo", readHexDword(recordInfo, 28));
        statusInfo.put("uAHI", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 32)) / 10.0d));
        statusInfo.put("uSpO2Minutes", readHexWord(recordInfo, 34));
        statusInfo.put("uTotalComplMinute", readHexDword(recordInfo, 36));
        statusInfo.put("uMaxResRate", joinHexRange(recordInfo, 40, 40));
        statusInfo.put("uAvgResRate", joinHexRange(recordInfo, 41, 41));
        statusInfo.put("uSpontaneousInspRatio", joinHexRange(recordInfo, 42, 42));
        statusInfo.put("uSpontaneousExpRatio", joinHexRange(recordInfo, 43, 43));
        statusInfo.put("uMaxTidalVolume", readHexWord(recordInfo, 44));
        statusInfo.put("uAvgTidalVolume", readHexWord(recordInfo, 46));
        statusInfo.put("uMaxMinuteVent", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 48)) / 10.0d));
        statusInfo.put("uAvgMinuteVent", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 50)) / 10.0d));
        statusInfo.put("uAvgLeakVent", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 52)) / 10.0d));
        statusInfo.put("uCAI", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 54)) / 10.0d));
        statusInfo.put("uVt_95", readHexWord(recordInfo, 56));
        statusInfo.put("uMV_95", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 58)) / 10.0d));
        statusInfo.put("uRR_95", joinHexRange(recordInfo, 60, 60));
        statusInfo.put("uEI_Min", String.valueOf(Integer.parseInt(joinHexRange(recordInfo, 61, 61)) / 10.0d));
        statusInfo.put("uEI_5", String.valueOf(Integer.parseInt(joinHexRange(recordInfo, 62, 62)) / 10.0d));
        statusInfo.put("uEI_Median", String.valueOf(Integer.parseInt(joinHexRange(recordInfo, 63, 63)) / 10.0d));
        statusInfo.put("uAI", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 64)) / 10.0d));
        statusInfo.put("uLeak95", String.valueOf(Integer.parseInt(readHexWord(recordInfo, 66)) / 10.0d));
        String reservedLow = joinHexRange(recordInfo, 68, 68);
        String reservedMid = joinHexRange(recordInfo, 69, 69);
        // The three bytes are joined from highest offset to lowest, as decimal strings with no
        // separator.
        statusInfo.put("uReserved", joinHexRange(recordInfo, 70, 70) + reservedMid + reservedLow);
        statusInfo.put("uCheckSum", joinHexRange(recordInfo, 71, 71));
        // Joins the four-digit padded year with the two-digit month and day, so it depends on the
        // padding applied above.
        String dateStr = statusInfo.get("uYear") + statusInfo.get("uMonth") + statusInfo.get("uDay");
        statusInfo.put("dateStr", dateStr);
        statusInfo.put("recordCode", code);
        return statusInfo;
    }

    /**
     * Sums the minutes of (pressure, minutes) byte pairs using the same pressure window as
     * parseSessionStats. It returns -1 for null or empty input, which is different from a real
     * total of 0.
     */
    public static int sumTreatmentMinutes(String record) {
        if (record == null || record.equals("")) {
            return -1;
        }
        int sumTime = 0;
        for (int i = 0; i < splitHexBytes(record).length; i = i + 2) {
            int hex = Integer.parseInt(splitHexBytes(record)[i], 16);
            if ((hex / 2) >= 4 && (hex / 2) <= 20) {
                sumTime += Integer.parseInt(splitHexBytes(record)[i + 1], 16);
            }
        }
        return sumTime;
    }

    /**
     * Gives no leading zeros, so callers that need eight or sixteen bits pad the result
     * themselves.
     */
    public static String toBinary(int decimal) {
        return Integer.toBinaryString(decimal);
    }

    // Little-endian 32-bit value as a decimal string padded to at least four digits.
    private static String readHexDword(String[] items, int startIndex) {
        // Joins four bytes high to low; for example, "1", "0", "1" and "0" give "00010001", which
        // is 65537. Values under 1000 are left-padded to four digits.
        String xx1 = intToHex(Integer.parseInt(items[startIndex]));
        if (xx1.length() < 2) {
            xx1 = "0" + xx1;
        }
        String xx2 = intToHex(Integer.parseInt(items[startIndex + 1]));
        if (xx2.length() < 2) {
            xx2 = "0" + xx2;
        }
        String xx3 = intToHex(Integer.parseInt(items[startIndex + 2]));
        if (xx3.length() < 2) {
            xx3 = "0" + xx3;
        }
        String xx4 = intToHex(Integer.parseInt(items[startIndex + 3]));
        if (xx4.length() < 2) {
            xx4 = "0" + xx4;
        }
        String result = String.valueOf(Integer.parseInt(xx4 + xx3 + xx2 + xx1, 16));
        while (result.length() < 4) {
            result = "0" + result;
        }
        return result;
    }


    /**
     * Concatenates decimal strings with no separator; for a single index it returns that item
     * unchanged, such as "200".
     */
    public static String joinHexRange(String[] items, int start, int end) {
        int i = start;
        StringBuffer result = new StringBuffer();
        while (i <= end) {
            result.append(items[i]);
            i++;
        }
        return result.toString();
    }


    /**
     * Maps at least 78 decimal byte strings to device fields; text fields use ASCII over inclusive
     * ranges, and numbers are one-, two- or four-byte values.
     */
    private static Map<String, String> parseDeviceInfo(String[] infoFields) {
        Map<String, String> deviceInfo = new LinkedHashMap<>();
        deviceInfo.put("chLogo", joinAsciiRange(infoFields, 0, 7));
        deviceInfo.put("chID", joinAsciiRange(infoFields, 8, 30));
        deviceInfo.put("chVer", joinAsciiRange(infoFields, 32, 39));
        deviceInfo.put("uType", joinHexRange(infoFields, 40, 40));
        deviceInfo.put("uYear", joinHexRange(infoFields, 41, 41));
        deviceInfo.put("uMonth", joinHexRange(infoFields, 42, 42));
        deviceInfo.put("uDate", joinHexRange(infoFields, 43, 43));
        deviceInfo.put("uMainVer", joinHexRange(infoFields, 44, 44));
        deviceInfo.put("uSubVer", joinHexRange(infoFields, 45, 45));
        deviceInfo.put("uSerial1", readHexWord(infoFields, 46));
        deviceInfo.put("uSerial2", readHexDword(infoFields, 48));
        deviceInfo.put("uManufacture", readHexWord(infoFields, 52));
        deviceInfo.put("uSimpleManu", readHexWord(infoFields, 54));
        deviceInfo.put("uWorker1", readHexWord(infoFields, 56));
        deviceInfo.put("uWorker2", readHexWord(infoFields, 58));
        deviceInfo.put("uWorker3", readHexWord(infoFields, 60));
        deviceInfo.put("uWorker4", readHexWord(infoFields, 62));
        deviceInfo.put("nT1_C", readHexWord(infoFields, 64));
        deviceInfo.put("nT1", readHexWord(infoFields, 66));
        deviceInfo.put("nT2", readHexWord(infoFields, 68));
        deviceInfo.put("nP1_0", readHexWord(infoFields, 70));
        deviceInfo.put("nP1_20", readHexWord(infoFields, 72));
        deviceInfo.put("nP2_0", readHexWord(infoFields, 74));
        deviceInfo.put("nT_Alarm", readHexWord(infoFields, 76));
        return deviceInfo;
    }

    /**
     * Builds lowercase hex from the low four bits upward. It returns "0" for zero, and for
     * negative input the unsigned shift stops after eight digits.
     */
    public static String intToHex(int decimal) {
        char[] chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String hex = "";
        if (decimal == 0) {
            return "0";
        }
        while (decimal != 0) {
            hex = chars[decimal & 15] + hex;
            decimal >>>= 4;
        }
        // A result of one digit from 0 to 9 gets a leading zero ("5" becomes "05"); a single
        // letter such as "a" is returned as is, and callers pad it.
        if (!isDigits(hex) || Integer.parseInt(hex) >= 10) {
            return hex;
        }
        return "0" + hex;
    }

    /**
     * Reads 64 decimal byte strings: 50 flow bytes joined as one string, a ramp value from bytes
     * 50 and 51, a pressure byte, and 11 bytes under "Reverse".
     */
    private static Map<String, String> parseFlowSettings(String[] settingFields) {
        Map<String, String> flowSettings = new LinkedHashMap<>();
        flowSettings.put("Flow", joinHexRange(settingFields, 0, 49));
        String min = joinHexRange(settingFields, 51, 51);
        while (min.length() < 2) {
            min = "0" + min;
        }
        String sec = joinHexRange(settingFields, 50, 50);
        while (sec.length() < 2) {
            sec = "0" + sec;
        }
        // Minute and second are glued as decimal text, not as bits. For example, min "5" and sec
        // "30" give "0530", which is 530 and binary "1000010010", padded to sixteen characters.
        String RampTime = toBinary(Integer.parseInt(min + sec));
        while (RampTime.length() < 16) {
            RampTime = "0" + RampTime;
        }
        flowSettings.put("RampTime", RampTime);
        flowSettings.put("sec", joinHexRange(settingFields, 50, 50));
        flowSettings.put("min", joinHexRange(settingFields, 51, 51));
        flowSettings.put("Pressure", joinHexRange(settingFields, 52, 52));
        flowSettings.put("Reverse", joinHexRange(settingFields, 53, 63));
        // "auto" is "1" only when the glued number is at least 32768, so that its binary string
        // does not start with "0".
        if (flowSettings.get("RampTime").startsWith("0")) {
            flowSettings.put("auto", "0");
        } else {
            flowSettings.put("auto", "1");
        }
        return flowSettings;
    }

    /**
     * Each pair of hex characters becomes an unsigned decimal string from 0 to 255; "ff0a" gives
     * "255" and "10". Empty input returns null, and the input is expected to have even length.
     */
    public static String[] hexToByteStrings(String input) {
        if (input.length() < 1) {
            return null;
        }
        // Each pair is parsed as hex and stored as a signed byte, so values above 127 become
        // negative here.
        byte[] bytes = new byte[(input.length() / 2)];
        int index = 0;
        int length = 0;
        while (index < input.length()) {
            bytes[length] = (byte) Integer.parseInt(input.substring(index, index + 2), 16);
            index += 2;
            length++;
        }
        String[] result = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = String.valueOf(bytes[i]);
            // Adding 256 turns the negative bytes back into 128 to 255, so each output string is
            // unsigned.
            if (bytes[i] < 0) {
                result[i] = String.valueOf(bytes[i] + 256);
            }
        }
        return result;
    }

    /**
     * Maps at least 80 decimal byte strings to settings fields. Several flag bytes are rendered as
     * bit strings padded to eight characters, and the consumable fields are read as two-byte
     * values.
     */
    private static Map<String, String> parseDeviceSettings(String[] settingFields) {
        String uFlags;
        String uFlex;
        Map<String, String> deviceSettings = new LinkedHashMap<>();
        deviceSettings.put("uInitP", joinHexRange(settingFields, 0, 0));
        deviceSettings.put("uTreatP", joinHexRange(settingFields, 1, 1));
        deviceSettings.put("uRamp", joinHexRange(settingFields, 2, 2));
        deviceSettings.put("uAltitude_MaskP", joinHexRange(settingFields, 3, 3));
        deviceSettings.put("uManualStep", joinHexRange(settingFields, 4, 4));
        deviceSettings.put("uSTAlarmSet1", toBinary(Integer.parseInt(joinHexRange(settingFields, 5, 5)) < 0 ? Integer.parseInt(joinHexRange(settingFields, 5, 5)) + 256 : Integer.parseInt(joinHexRange(settingFields, 5, 5))));
        deviceSettings.put("uHeat", joinHexRange(settingFields, 6, 6));
        // Both branches pad uFlags to eight bits, so the byte 5 becomes "00000101"; uSTAlarmSet1
        // and uFormat are left unpadded.
        if (Integer.parseInt(joinHexRange(settingFields, 7, 7)) < 0) {
            uFlags = toBinary(Integer.parseInt(joinHexRange(settingFields, 7, 7)) + 256);
            while (uFlags.length() < 8) {
                uFlags = "0" + uFlags;
            }
        } else {
            uFlags = toBinary(Integer.parseInt(joinHexRange(settingFields, 7, 7)));
            while (uFlags.length() < 8) {
                uFlags = "0" + uFlags;
            }
        }
        deviceSettings.put("uFlags", uFlags);
        uFlex = toBinary(Integer.parseInt(joinHexRange(settingFields, 8, 8)) < 0 ? Integer.parseInt(joinHexRange(settingFields, 8, 8)) + 256 : Integer.parseInt(joinHexRange(settingFields, 8, 8)));
        while (uFlex.length() < 8) {
            uFlex = "0" + uFlex;
        }
        deviceSettings.put("uFlex", uFlex);
        deviceSettings.put("uExFlag", joinHexRange(settingFields, 9, 9));
        deviceSettings.put("uSTAlarmSet2", joinHexRange(settingFields, 10, 10));
        deviceSettings.put("uiCodeMode", joinHexRange(settingFields, 11, 11));
        deviceSettings.put("uMaxAPAP", joinHexRange(settingFields, 12, 12));
        String uAutoMode = toBinary(Integer.parseInt(joinHexRange(settingFields, 13, 13)));
        while (uAutoMode.length() < 8) {
            uAutoMode = "0" + uAutoMode;
        }
        deviceSettings.put("uAutoMode", uAutoMode);
        deviceSettings.put("uResRate", joinHexRange(settingFields, 14, 14));
        deviceSettings.put("uIE_Rate", joinHexRange(settingFields, 15, 15));
        deviceSettings.put("uRampMax", joinHexRange(settingFields, 16, 16));
        deviceSettings.put("uFormat", toBinary(Integer.parseInt(joinHexRange(settingFields, 17, 17))));
        deviceSettings.put("uTiMin", joinHexRange(settingFields, 18, 18));
        deviceSettings.put("uTiMax", joinHexRange(settingFields, 19, 19));
        deviceSettings.put("uTi", joinHexRange(settingFields, 20, 20));
        deviceSettings.put("uSTAlarmSet3", joinHexRange(settingFields, 21, 21));
        deviceSettings.put("uSTAlarmSet4", joinHexRange(settingFields, 22, 22));
        deviceSettings.put("uPeriode", joinHexRange(settingFields, 23, 23));
        deviceSettings.put("uLowRate", joinHexRange(settingFields, 24, 24));
        deviceSettings.put("uLowSpO2", joinHexRange(settingFields, 25, 25));
        deviceSettings.put("uDeFormat", joinHexRange(settingFields, 26, 26));
        String macSetupLow = joinHexRange(settingFields, 27, 27);
        String macSetupMid = joinHexRange(settingFields, 28, 28);
        // Bytes 29, 28 and 27 are joined in that order as decimal text with no separator.
        deviceSettings.put("uMacSetup", joinHexRange(settingFields, 29, 29) + macSetupMid + macSetupLow);
        deviceSettings.put("uPriority", joinHexRange(settingFields, 30, 30));
        deviceSettings.put("uLanguage", joinHexRange(settingFields, 31, 31));
        String uMaskType = toBinary(Integer.parseInt(joinHexRange(settingFields, 32, 32)));
        while (uMaskType.length() < 8) {
            uMaskType = "0" + uMaskType;
        }
        deviceSettings.put("uMaskType", uMaskType);
        deviceSettings.put("uAimVt", joinHexRange(settingFields, 33, 33));
        // uPipeType is padded to eight bits in the same way as the flag fields above, using a
        // StringBuilder.
        StringBuilder toBinary = new StringBuilder(toBinary(Integer.parseInt(joinHexRange(settingFields, 34, 34))));
        while (toBinary.length() < 8) {
            toBinary.insert(0, "0");
        }
        deviceSettings.put("uPipeType", toBinary.toString());
        deviceSettings.put("uReserved3", joinHexRange(settingFields, 35, 35));
        deviceSettings.put("uHeatTubeLevel", joinHexRange(settingFields, 36, 36));
        String uFlags2 = toBinary(Integer.parseInt(joinHexRange(settingFields, 37, 37)));
        while (uFlags2.length() < 8) {
            uFlags2 = "0" + uFlags2;
        }
        deviceSettings.put("uFlags2", uFlags2);
        deviceSettings.put("uFlagASV", joinHexRange(settingFields, 38, 38));
        deviceSettings.put("uASVMaxEPAP", joinHexRange(settingFields, 39, 39));
        deviceSettings.put("ResLexDoctor", joinHexRange(settingFields, 40, 40));
        deviceSettings.put("ResLexDoctorLevel", joinHexRange(settingFields, 41, 41));
        deviceSettings.put("ResLexPatientLevel", joinHexRange(settingFields, 42, 42));
        deviceSettings.put("HMEType", joinHexRange(settingFields, 43, 43));
        deviceSettings.put("Cpap_Display_TreatP", joinHexRange(settingFields, 44, 44));
        deviceSettings.put("Auto_Display_MinTreatP", joinHexRange(settingFields, 45, 45));
        deviceSettings.put("Auto_Display_MaxTreatP", joinHexRange(settingFields, 46, 46));
        deviceSettings.put("Auto_Display_TreatP", joinHexRange(settingFields, 47, 47));
        deviceSettings.put("uReserved2", joinHexRange(settingFields, 48, 58));
        // The stored item is already from 0 to 255, so the value normally comes out as the item
        // string itself.
        deviceSettings.put("uIntegralityFlag", Integer.parseInt(joinHexRange(settingFields, 59, 59)) < 0 ? String.valueOf(Integer.parseInt(joinHexRange(settingFields, 59, 59)) + 256) : joinHexRange(settingFields, 59, 59));
        // Each count is a two-byte value, low byte first, as a decimal string of at least four
        // digits.
        deviceSettings.put("uConsumablesCount1", readHexWord(settingFields, 60));
        deviceSettings.put("uConsumablesCount2", readHexWord(settingFields, 62));
        deviceSettings.put("uConsumablesCount3", readHexWord(settingFields, 64));
        deviceSettings.put("uConsumablesCount4", readHexWord(settingFields, 66));
        deviceSettings.put("uConsumablesCount5", readHexWord(settingFields, 68));
        deviceSettings.put("uConsumablesSet1", readHexWord(settingFields, 70));
        deviceSettings.put("uConsumablesSet2", readHexWord(settingFields, 72));
        deviceSettings.put("uConsumablesSet3", readHexWord(settingFields, 74));
        deviceSettings.put("uConsumablesSet5", readHexWord(settingFields, 76));
        deviceSettings.put("uConsumablesSet4", joinHexRange(settingFields, 78, 78));
        deviceSettings.put("uIntegralityFlagc", Integer.parseInt(joinHexRange(settingFields, 79, 79)) < 0 ? String.valueOf(Integer.parseInt(joinHexRange(settingFields, 79, 79)) + 256) : joinHexRange(settingFields, 79, 79));
        return deviceSettings;
    }

    /**
     * True only when every character is an ASCII digit from 0 to 9.
     */
    public static boolean isDigits(String strNum) {
        if (!Pattern.compile("[0-9]*").matcher(strNum).matches()) {
            return false;
        }
        return true;
    }


    /**
     * Decodes a flow-settings frame and returns its fields as JSON under "str".
     */
    public static Map<String, String> decodeRecordMap(String record) {
        Map<String, String> result = new HashMap<>();
        // Drops the first 12 and last 4 hex characters; the remainder must supply at least 64
        // bytes for parseFlowSettings.
        Map<String, String> infoData = parseFlowSettings(hexToByteStrings(record.substring(12, record.length() - 4)));
        result.put("str", new Gson().toJson(infoData));
        return result;
    }

    /**
     * Maps 32 decimal byte strings to service flags, two run-time counters and a bit string of
     * extra alert flags.
     */
    private static Map<String, String> parseServiceFields(String[] serviceFields) {
        Map<String, String> serviceInfo = new LinkedHashMap<>();
        serviceInfo.put("ServiceNum", joinHexRange(serviceFields, 0, 0));
        serviceInfo.put("Reverse", joinHexRange(serviceFields, 1, 3));
        serviceInfo.put("TreatFlag", joinHexRange(serviceFields, 4, 4));
        serviceInfo.put("MaskTestFlag", joinHexRange(serviceFields, 5, 5));
        serviceInfo.put("UpLoadFlag", joinHexRange(serviceFields, 6, 6));
        serviceInfo.put("AlertFlag", joinHexRange(serviceFields, 7, 7));
        serviceInfo.put("MaskFitTestFlag", joinHexRange(serviceFields, 8, 8));
        serviceInfo.put("Reverse2", joinHexRange(serviceFields, 9, 11));
        serviceInfo.put("UpdateFlag", joinHexRange(serviceFields, 12, 12));
        serviceInfo.put("AirFilterAlertFlag", joinHexRange(serviceFields, 13, 13));
        serviceInfo.put("MaskAlertFlag", joinHexRange(serviceFields, 14, 14));
        serviceInfo.put("TubingAlertFlag", joinHexRange(serviceFields, 15, 15));
        serviceInfo.put("HMEAlertFlag", joinHexRange(serviceFields, 16, 16));
        serviceInfo.put("CleanAlertFlag", joinHexRange(serviceFields, 17, 17));
        serviceInfo.put("LeakAlertFlag", joinHexRange(serviceFields, 18, 18));
        serviceInfo.put("PowerFaultFlag", joinHexRange(serviceFields, 19, 19));
        serviceInfo.put("DeviceFaultFlag", joinHexRange(serviceFields, 20, 20));
        serviceInfo.put("VoltageLowFlag", joinHexRange(serviceFields, 21, 21));
        serviceInfo.put("RunTime", readHexWord(serviceFields, 22));
        serviceInfo.put("UseTime", readHexWord(serviceFields, 24));
        // Unlike the settings flags, this bit string is not padded, so the byte 5 gives "101".
        serviceInfo.put("AddAlertFlag", toBinary(Integer.parseInt(joinHexRange(serviceFields, 26, 26))));
        serviceInfo.put("Reverse3", joinHexRange(serviceFields, 27, 31));
        return serviceInfo;
    }

    /**
     * Splits a hex string into two-character pieces without converting them, unlike
     * hexToByteStrings; "0a1e" gives "0a" and "1e".
     */
    private static String[] splitHexBytes(String record) {
        String[] temList = new String[(record.length() / 2)];
        for (int i = 0; i < record.length(); i += 2) {
            temList[i / 2] = record.substring(i, i + 2);
        }
        return temList;
    }

    /**
     * Drops the first 12 and last 4 hex characters and reads 128 bytes of machine information,
     * then returns them as JSON under "str".
     */
    public static Map<String, String> decodeMachineInfo(String record) {
        Map<String, String> result = new HashMap<>();
        String[] infoList = hexToByteStrings(record.substring(12, record.length() - 4));
        Map<String, String> machineInfo = new LinkedHashMap<>();
        machineInfo.put("uMachineType", joinAsciiRange(infoList, 0, 11));
        machineInfo.put("uHideType", joinAsciiRange(infoList, 12, 19));
        machineInfo.put("uMainVer", joinHexRange(infoList, 20, 20));
        machineInfo.put("uSubVer", joinHexRange(infoList, 21, 21));
        // Multi-byte fields such as uConfigSize are joined as decimal text, not combined into one
        // number; bytes 1 and 2 give "12".
        machineInfo.put("uConfigSize", joinHexRange(infoList, 22, 23));
        machineInfo.put("u_ScreenSize", joinHexRange(infoList, 24, 24));
        machineInfo.put("uUseXFlash", joinHexRange(infoList, 25, 25));
        machineInfo.put("uDiaplaySpO2", joinHexRange(infoList, 26, 26));
        machineInfo.put("uDisplayType", joinHexRange(infoList, 27, 27));
        machineInfo.put("uHighestPree", joinHexRange(infoList, 28, 28));
        machineInfo.put("uLowestPree", joinHexRange(infoList, 29, 29));
        machineInfo.put("uSustainMode", joinHexRange(infoList, 30, 31));
        machineInfo.put("uThreeType", joinHexRange(infoList, 32, 32));
        machineInfo.put("uMotorType", joinHexRange(infoList, 33, 33));
        machineInfo.put("uSensorType", joinHexRange(infoList, 34, 34));
        machineInfo.put("uReslexEnable", joinHexRange(infoList, 35, 35));
        machineInfo.put("uSdSetPar", joinHexRange(infoList, 36, 36));
        machineInfo.put("uBackUpRate", joinHexRange(infoList, 37, 37));
        machineInfo.put("uAim_VTE", joinHexRange(infoList, 38, 38));
        machineInfo.put("uWatch_VTE", joinHexRange(infoList, 39, 39));
        machineInfo.put("uMachineNum", joinAsciiRange(infoList, 40, 45));
        machineInfo.put("uLanguage", joinHexRange(infoList, 46, 46));
        machineInfo.put("uRev1", joinHexRange(infoList, 47, 47));
        machineInfo.put("uCustom", joinHexRange(infoList, 48, 48));
        machineInfo.put("uHard2d03", joinHexRange(infoList, 49, 49));
        machineInfo.put("uExpModule", joinHexRange(infoList, 50, 50));
        machineInfo.put("uRev2", joinHexRange(infoList, 51, 61));
        machineInfo.put("uNetPortNum", joinHexRange(infoList, 62, 63));
        machineInfo.put("uNetAddress", joinAsciiRange(infoList, 64, 95));
        machineInfo.put("PIN", joinAsciiRange(infoList, 96, 103));
        machineInfo.put("uReserved", joinHexRange(infoList, 104, 125));
        machineInfo.put("uMotorCheckType", joinHexRange(infoList, 126, 126));
        machineInfo.put("uCheckSum", joinHexRange(infoList, 127, 127));
        result.put("str", new Gson().toJson(machineInfo));
        return result;

    }

    /**
     * Drops 12 hex characters from each end before reading the device information fields.
     */
    public static Map<String, String> decodeConfigInfo(String record) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> infoData = parseDeviceInfo(hexToByteStrings(record.substring(12, record.length() - 12)));
        result.put("str", new Gson().toJson(infoData));
        return result;
    }

    /**
     * Returns both the payload bytes joined as text under "code" and the parsed settings as JSON
     * under "str".
     */
    public static Map<String, String> decodeDataRecord(String record) {
        Map<String, String> result = new HashMap<>();
        // The amount cut from the end, 4 or 6 hex characters, depends on whether the record starts
        // with the given prefix.
        String payload = record.substring(12, record.startsWith("a55a81500043") ? record.length() - 4 : record.length() - 6);
        // An empty payload makes hexToByteStrings return null, so requireNonNull throws here
        // before parseDeviceSettings is reached.
        result.put("code", concat(Objects.requireNonNull(hexToByteStrings(payload))));
        result.put("str", new Gson().toJson(parseDeviceSettings(hexToByteStrings(payload))));
        return result;
    }

    /**
     * Uses the same pattern as decodeDataRecord: the trailing cut of 4 or 6 hex characters depends
     * on the record's prefix, and the result holds only "str".
     */
    public static Map<String, String> decodeServiceInfo(String record) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> infoData = parseServiceFields(hexToByteStrings(record.substring(12, record.startsWith("a55a812") ? record.length() - 4 : record.length() - 6)));
        result.put("str", new Gson().toJson(infoData));
        return result;
    }

    /**
     * Returns the joined payload bytes under "code" and the status fields as JSON under "str".
     */
    public static Map<String, String> decodeStatusRecord(String record) {
        Map<String, String> result = new HashMap<>();
        String payload = record.substring(12, record.length() - 4);
        // Characters 68 to 75 are payload bytes 28 to 31 in their raw hex form, the same bytes
        // that readHexDword reads as uRecordNo.
        String recordCode = record.substring(68, 76);
        result.put("code", concat(hexToByteStrings(payload)));
        result.put("str", new Gson().toJson(parseStatusFields(hexToByteStrings(payload), recordCode)));
        return result;
    }


    /**
     * Returns the payload hex as it is under "countCode", and under "count" its decimal byte
     * strings joined last byte first.
     */
    public static Map<String, String> decodeCountRecord(String record) {
        Map<String, String> result = new HashMap<>();
        String originalCode = record.substring(12, record.length() - 4);
        String[] itemList = hexToByteStrings(originalCode);
        String code = "";
        // Reversing the order reads the bytes from last to first, but the decimal pieces are not
        // padded; "0a01" gives "10" and "1", which join to "110".
        for (int i = itemList.length - 1; i >= 0; i--) {
            code = code + itemList[i];
        }
        result.put("count", code);

        result.put("countCode", originalCode);
        return result;
    }

}
