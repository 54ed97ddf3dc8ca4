/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, using the one key and IV
 * held in the fields, and converts between bytes and lowercase hex. encrypt takes a UTF-8 string
 * and returns raw cipher bytes, while decrypt takes the cipher bytes as a hex string, so encrypt's
 * output goes through bytesToHex before it can be decrypted. Both methods re-initialise the one
 * shared Cipher on each call, so an instance must not be used by two threads at once.
 */
package com.pelnozo.meyete;

import android.util.Xml;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    private Cipher cipher;
    private SecretKeySpec key = new SecretKeySpec("REPLACE_WITH_KEY".getBytes(), "AES");
    private IvParameterSpec iv = new IvParameterSpec("baccbe9573513218".getBytes());
    public CryptoHelper(){
        try {
            // If the provider lacks this transformation, the exception is only printed and cipher
            // stays null. A later encrypt or decrypt then hits a NullPointerException inside its
            // try, which is rethrown as a plain Exception.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static String bytesToHex(byte[] bArr) {
        if (bArr == null) {
            return null;
        }
        String hex = "";
        for (byte b : bArr) {
            // Bytes are masked to 0–255 so negative values print unsigned, and values below 16 get
            // a leading zero to keep two digits per byte. For example, 0x0A gives "0a" and -1
            // gives "ff".
            if ((b & 255) < 16) {
                hex = hex + "0" + Integer.toHexString(b & 255);
            } else {
                hex = hex + Integer.toHexString(b & 255);
            }
        }
        return hex;
    }

    public static byte[] hexToBytes(String sHexString) {
        byte[] bArr = null;
        // Null input and strings shorter than two characters return null. A trailing odd character
        // is dropped because length/2 rounds down, so "abc" gives the single byte 0xab. A pair
        // that is not hex throws NumberFormatException.
        if (!(sHexString == null || sHexString.length() < 2)) {
            bArr = new byte[(sHexString.length() / 2)];
            for (int i = 0; i < bArr.length; i++) {
                bArr[i] = (byte) Integer.parseInt(sHexString.substring(i * 2, (i * 2) + 2), 16);
            }
        }
        return bArr;
    }
    public byte[] encrypt(String sText) throws Exception {
        if (sText == null || sText.length() == 0) {
            throw new Exception();
        }
        try {
            // Initialising before every doFinal resets the cipher to the fixed IV for each
            // message. Null or empty text is rejected first with an Exception that has no message.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
            return this.cipher.doFinal(sText.getBytes(Xml.Encoding.UTF_8.name()));
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

    }
    public byte[] decrypt(String bytes) throws Exception {
        if (bytes == null || bytes.length() == 0) {
            throw new Exception();
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
            // The argument is parsed as hex, not as text. Any failure, including a null from
            // hexToBytes on a one-character string, is rethrown as a plain Exception that keeps
            // only the original message.
            return cipher.doFinal(hexToBytes(bytes));
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

}
