/*
 * Encrypts a string's UTF-8 bytes under the key and IV held in the constants and returns the
 * result as single-line Base64; every failure reaches the caller as a checked exception.
 */
package com.bradavan.romantoothbrush.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding 加密，输出 Base64 文本。KEY 与 IV 是占位值，真实值归服务器所有。
 */
public class AES256Cipher {
    /**
     * Its UTF-8 bytes are the key, so a 32-byte string gives AES-256; a length other than 16, 24
     * or 32 bytes makes init throw InvalidKeyException.
     */
    public static final String KEY = "YOUR_AES_KEY_0123456789ABCDEFGHI"; // 32 字节
    /**
     * Must be 16 bytes, one AES block, or init throws InvalidAlgorithmParameterException. Because
     * the IV is fixed, equal inputs always give equal outputs.
     */
    public static final String IV = "YOUR_AES_IV_0123"; // 16 字节

    public static String AES_Encode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // A new Cipher is made on each call, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        // NO_WRAP keeps the Base64 text on one line, with no newline added.
        return Base64.encodeToString(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
