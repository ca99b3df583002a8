/*
 * Standard Base64 with the A-Z, a-z, 0-9, '+', '/' alphabet and '=' padding. A static block fills
 * the encode table and its 128-entry reverse table, where -1 marks characters outside the
 * alphabet. Every encoder funnels into encodeRange and every decoder into decodeRange.
 * encodeChunked encodes line-sized pieces separately. decodeIgnoringWhitespace strips spaces, tabs
 * and line breaks before decoding. The String helpers convert with the platform default charset.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

public class Base64 {
    private static final char[] ENCODE_TABLE = new char[64];
    private static final byte[] DECODE_TABLE = new byte[128];
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    static {
        // Build encode table
        int idx = 0;
        for (char c = 'A'; c <= 'Z'; c = (char) (c + 1), idx++) {
            ENCODE_TABLE[idx] = c;
        }
        for (char c = 'a'; c <= 'z'; c = (char) (c + 1), idx++) {
            ENCODE_TABLE[idx] = c;
        }
        for (char c = '0'; c <= '9'; c = (char) (c + 1), idx++) {
            ENCODE_TABLE[idx] = c;
        }
        ENCODE_TABLE[idx++] = '+';
        ENCODE_TABLE[idx++] = '/';

        // Build decode table
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            // Every slot starts at -1, so any ASCII character not filled in by the next loop, such
            // as '=', is rejected when decoding.
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
        }
    }

    private Base64() {
    }

    public static String encodeString(String input) {
        return new String(encodeBytes(input.getBytes()));
    }

    public static String encodeLines(byte[] data) {
        return encodeChunked(data, 0, data.length, 76, LINE_SEPARATOR);
    }

    public static String encodeChunked(byte[] data, int offset, int length, int linelen, String nl) {
        // linelen*3/4 is the number of input bytes per line. For 76 it is 57, because 57 bytes
        // encode to exactly 76 characters. A linelen below 2 makes it zero, which would stop pos
        // from advancing, so it is rejected.
        if (linelen * 3 / 4 <= 0) {
            throw new IllegalArgumentException();
        }
        // Ceiling division giving the line count, used only to size the builder. For example, 100
        // bytes at 57 per line gives 2 lines.
        int lines = (length + (linelen * 3 / 4) - 1) / (linelen * 3 / 4);
        StringBuilder sb = new StringBuilder(
                (length + 2) / 3 * 4 + lines * nl.length()
        );

        int pos = 0;
        while (pos < length) {
            int chunkSize = Math.min(length - pos, linelen * 3 / 4);
            sb.append(encodeRange(data, offset + pos, chunkSize));
            // A separator follows every line, including the last. Non-empty input therefore always
            // ends with nl, and empty input yields an empty string.
            sb.append(nl);
            pos += chunkSize;
        }

        return sb.toString();
    }

    public static byte[] decodeChars(char[] input) {
        return decodeRange(input, 0, input.length);
    }

    public static byte[] decodeRange(char[] input, int start, int length) {
        // Length is checked before padding is stripped. Padded input such as "TQ==" passes, while
        // unpadded "TQ" is rejected.
        if (length % 4 != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }

        // Strip trailing padding characters
        while (length > 0 && input[start + length - 1] == '=') {
            length--;
        }

        // After stripping, each 4 symbols give 3 bytes, and a tail of 2 or 3 symbols gives 1 or 2
        // bytes. For example, "TQ==" leaves length 2, so 2*3/4 = 1 byte.
        byte[] output = new byte[length * 3 / 4];
        int end = start + length;
        int outPos = 0;

        while (start < end) {
            char c1 = input[start++];
            char c2 = input[start++];
            // Missing tail symbols are read as 'A' (value 0), and the outPos checks below drop the
            // bytes they would produce.
            char c3 = (start < end) ? input[start++] : 'A';
            char c4 = (start < end) ? input[start++] : 'A';

            if (c1 > 127 || c2 > 127 || c3 > 127 || c4 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            byte b4 = DECODE_TABLE[c4];

            // This rejects '=' inside the data and any other character outside the alphabet, since
            // both map to -1.
            if (b1 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }

            // Four 6-bit values become three bytes. The first byte is b1 plus the top 2 bits of
            // b2; the second is the low 4 bits of b2 plus the top 4 of b3; the third is the low 2
            // bits of b3 plus b4.
            int out2 = ((b2 & 0xf) << 4) | (b3 >>> 2);
            int out3 = ((b3 & 0x3) << 6) | b4;

            output[outPos++] = (byte) ((b1 << 2) | (b2 >>> 4));
            if (outPos < output.length) {
                output[outPos++] = (byte) out2;
            }
            if (outPos < output.length) {
                output[outPos++] = (byte) out3;
            }
        }

        return output;
    }

    public static char[] encodeLeading(byte[] data, int length) {
        return encodeRange(data, 0, length);
    }

    public static char[] encodeRange(byte[] data, int start, int length) {
        // Number of output characters that are not padding
        int dataLen = (length * 4 + 2) / 3;
        // Output is always whole 4-character groups, and dataLen counts the non-padding
        // characters. For example, 4 bytes give 8 slots with dataLen (16+2)/3 = 6, so the last two
        // are '='.
        char[] output = new char[(length + 2) / 3 * 4];
        int end = start + length;
        int outPos = 0;

        while (start < end) {
            int b0 = data[start++] & 0xff;
            // Missing bytes of the final group count as zero, and their symbols become '=' once
            // past dataLen.
            int b1 = (start < end) ? data[start++] & 0xff : 0;
            int b2 = (start < end) ? data[start++] & 0xff : 0;

            int c0 = b0 >>> 2;
            int c1 = ((b0 & 0x3) << 4) | (b1 >>> 4);
            int c2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
            int c3 = b2 & 0x3f;

            output[outPos++] = ENCODE_TABLE[c0];
            output[outPos++] = ENCODE_TABLE[c1];
            // Only the third and fourth symbols of a group can be padding, since one input byte
            // always fills the first two.
            output[outPos] = (outPos < dataLen) ? ENCODE_TABLE[c2] : '=';
            outPos++;
            output[outPos] = (outPos < dataLen) ? ENCODE_TABLE[c3] : '=';
            outPos++;
        }

        return output;
    }

    public static String decodeString(String input) {
        return new String(decodeToBytes(input));
    }

    public static char[] encodeBytes(byte[] binary) {
        return encodeRange(binary, 0, binary.length);
    }

    public static byte[] decodeIgnoringWhitespace(String input) {
        char[] clean = new char[input.length()];
        int pos = 0;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Only space, CR, LF and tab are removed; every other character goes on to be
            // validated by decodeRange.
            if (c != ' ' && c != '\r' && c != '\n' && c != '\t') {
                clean[pos++] = c;
            }
        }

        return decodeRange(clean, 0, pos);
    }

    public static byte[] decodeToBytes(String input) {
        return decodeChars(input.toCharArray());
    }
}
