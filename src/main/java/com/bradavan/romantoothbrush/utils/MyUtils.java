/*
 * Helpers that turn values read from the brush into the app's strings and back: zero-padded byte
 * fields, dates joined from two-digit parts, seconds to minutes, time to fractional hours, decimal
 * to hex, and the CRC-16/MODBUS checksum.
 */
package com.bradavan.romantoothbrush.utils;

import android.net.Uri;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyUtils {

    /**
     * 字节值转两位十进制字符串，7 -> "07"
     */
    public static String int2String(byte b) {
        // The mask reads the byte as 0 to 255, so (byte) 200 gives "200"; values above 99 give
        // three digits.
        return String.format(Locale.US, "%02d", b & 0xFF);
    }

    /**
     * 两位年份(26 即 2026)拼成 yyyyMMddHHmm；时、分为 null 时为 yyyyMMdd
     */
    public static String getDate(String year, String month, String day, String hour, String minute) {
        // Each part must already be two digits; year "YY" with month MM and day dd gives
        // "20YYMMdd".
        String date = "20" + year + month + day;
        return hour == null || minute == null ? date : date + hour + minute;
    }

    /**
     * yyyyMMddHHmm -> 秒级时间戳
     */
    public static String getTimeStampbyDate(String date) {
        try {
            // Parsed in the default time zone, and the division drops the milliseconds. The parse
            // is lenient by default, so month 13 rolls into the next year; unparsable text throws
            // IllegalArgumentException.
            return String.valueOf(new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(date).getTime() / 1000);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 秒 -> 分钟，两位小数
     */
    public static String getcoverminute(int seconds) {
        // 90 seconds gives "1.50".
        return String.format(Locale.US, "%.2f", seconds / 60f);
    }

    public static String getcoverminute(String seconds) {
        // Text that is not an integer throws NumberFormatException.
        return getcoverminute(Integer.parseInt(seconds));
    }

    /**
     * 时间 -> 一天中的小时数，7:30 -> 7.5
     */
    public static float getcoverhour(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // 7:45 gives 7 + 45/60 = 7.75; seconds are ignored.
        return calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60f;
    }

    /**
     * 十进制字符串 -> 两位十六进制，"26" -> "1A"
     */
    public static String string2byteString(String decimal) {
        // The mask keeps two digits for 0 to 255, and larger or negative values wrap: "256" gives
        // "00" and "-1" gives "FF".
        return String.format("%02X", Integer.parseInt(decimal) & 0xFF);
    }

    /**
     * CRC-16/MODBUS，返回 [0] 低字节，[1] 高字节
     */
    public static byte[] getCrc(byte[] data) {
        // Starts at 0xFFFF and uses the reflected polynomial 0xA001, shifting right once per bit.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // The low byte comes first, the order MODBUS frames carry it.
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }

    public static Uri getUri(String path) {
        return Uri.fromFile(new File(path));
    }
}
