/*
 * Encrypts and decrypts strings with AES in ECB mode, using key text built once at class load and
 * Base64-decoded on every call. encrypt pads the text with spaces to a multiple of 16 characters,
 * encrypts it and returns Base64. decrypt undoes the Base64 and the cipher. Both swallow
 * exceptions and return null on any failure.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UdidEncoder {
    private UdidEncoder() {
    }

    /**
     * Builds the key text cumulatively: each byte is the previous one plus its offset, and the
     * first 24 bytes form the result.
     */
    private static String deriveKey() {
        byte[] keyData = new byte[25];
        byte[] offsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, 0, 0};
        keyData[0] = 'A';
        for (int i = 1; i < 24; i++) {
            keyData[i] = (byte) (keyData[i - 1] + offsets[i]);
        }
        return new String(keyData, 0, 24);
    }

    /**
     * Computed once at class load and shared by encrypt and decrypt.
     */
    private static String secretKey = deriveKey();

    public static String encrypt(String input) {
        byte[] encrypted = null;
        try {
            input = padToBlockSize(input);
            SecretKeySpec keySpec = new SecretKeySpec(
                    Base64.decodeIgnoringWhitespace(secretKey), "ECB");
            Cipher encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // After the space padding, PKCS5 always adds a full 16-byte block. For example, 20
            // ASCII chars become 32 chars and 48 encrypted bytes.
            encrypted = encryptCipher.doFinal(input.getBytes());
        } catch (Exception e) {
        }
        return encrypted == null ? null : new String(Base64.encodeBytes(encrypted));
    }

    public static String decrypt(String input) {
        byte[] decrypted = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(
                    Base64.decodeIgnoringWhitespace(secretKey), "ECB");
            Cipher decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
            // Whitespace in the input is stripped by the Base64 step. The space padding added by
            // encrypt remains in the returned text.
            decrypted = decryptCipher.doFinal(Base64.decodeIgnoringWhitespace(input));
        } catch (Exception e) {
        }
        return decrypted == null ? null : new String(decrypted);
    }

    public static String padToBlockSize(String input) {
        int mod = input.length() % 16;
        int padLen = 16 - mod;
        // Appends 16 - length%16 spaces unless the length is already a multiple of 16. In that
        // case mod 0 gives padLen 16, which this check excludes. For example, length 5 gets 11
        // spaces. The count is in chars, not encoded bytes.
        if (padLen > 0 && padLen < 16) {
            StringBuffer padded = new StringBuffer(padLen + input.length());
            padded.insert(0, input);
            for (int i = 16 - mod; i > 0; i--) {
                padded.append(" ");
            }
            return padded.toString();
        }
        return input;
    }
}
