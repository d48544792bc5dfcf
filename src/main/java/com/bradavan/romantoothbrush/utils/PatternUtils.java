/*
 * Checks a phone string against PHONE; null gives false.
 */
package com.bradavan.romantoothbrush.utils;

import java.util.regex.Pattern;

public class PatternUtils {
    /**
     * A 1, then a digit from 3 to 9, then nine digits: eleven in all.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 11 位大陆手机号
     */
    public static boolean isPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
