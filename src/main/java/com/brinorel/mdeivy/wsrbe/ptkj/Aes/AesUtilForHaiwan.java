/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. Both methods build the key straight from the key string's bytes and
 * use the same fixed IV, so decryptAES undoes encryptAES only when it is given the same key
 * string. No state is kept between calls.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.Aes;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtilForHaiwan {

    /**
     * 16 ASCII characters give 16 bytes, the AES block size that CBC needs for its IV.
     */
    private static final String IV_STRING = "itmustbe16bytes!";

    public static String encryptAES(String content, String key)
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            UnsupportedEncodingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {
        byte[] byteContent = content.getBytes(StandardCharsets.UTF_8);

        // key 直接使用字符串的原始字节
        byte[] enCodeFormat = key.getBytes();
        // The key string must yield 16, 24 or 32 bytes, or cipher.init throws InvalidKeyException;
        // getBytes() uses the platform default charset, so keys outside ASCII may give different
        // bytes on different platforms.
        SecretKeySpec secretKeySpec = new SecretKeySpec(enCodeFormat, "AES");

        byte[] initParam = IV_STRING.getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of content give 16 bytes of
        // ciphertext and 16 bytes give 32.
        byte[] encryptedBytes = cipher.doFinal(byteContent);
        // 同样对加密后数据进行 base64 编码
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    public static String decryptAES(String content, String key)
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException {
        // base64 解码
        byte[] encryptedBytes = Base64.decode(content, Base64.DEFAULT);

        byte[] enCodeFormat = key.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(enCodeFormat, "AES");

        byte[] initParam = IV_STRING.getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // A wrong key or altered data usually fails here with BadPaddingException.
        byte[] result = cipher.doFinal(encryptedBytes);
        return new String(result, StandardCharsets.UTF_8);
    }
}
