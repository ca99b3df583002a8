/*
 * A Base64-like text encoding using its own alphabet of a-z, A-Z, 0-9, '_' and '-'. encode takes
 * the low 7 bits of each byte and emits 6-bit symbols through encodeSymbol. decode maps symbols
 * back through decodeSymbol, ORs them into a zeroed byte buffer, and trims the resulting string.
 */
package com.solsatra.android.ANMP.GloftDT2A.common;

public class Base64Variant {
    private static byte encodeSymbol(byte idx) {
        if (idx < 26) {
            return (byte) (idx + 'a');
        } else if (idx < 52) {
            return (byte) (idx - 26 + 'A');
        } else if (idx < 62) {
            return (byte) (idx - 52 + '0');
        } else if (idx == 62) {
            return '_';
        } else {
            return '-';
        }
    }

    public static String encode(String in) {
        byte[] inBytes = in.getBytes();
        // The buffer holds the 6-bit symbol count for 8 bits per char, plus 1 or 2 spare. For
        // example, 3 chars give 24/6 = 4, plus 1 = 5. Only outPos symbols are returned.
        int len = in.length() * 8 / 6;
        if (in.length() * 8 % 6 != 0) {
            len += 2;
        } else {
            len++;
        }

        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = 0;
        }

        int bitPos = 8;
        int inPos = 0;
        int outPos = 0;
        while (inPos < in.length()) {
            // Only the low 7 bits of each byte are used. Shifting by 8-bitPos drops bits already
            // emitted, and when fewer than 6 remain, the next byte is ORed in above them.
            byte curByte = (byte) ((byte) (inBytes[inPos] & 127) >> 8 - bitPos);
            if (bitPos < 6) {
                inPos++;
                if (inPos < in.length()) {
                    curByte |= inBytes[inPos] << bitPos;
                    bitPos += 2;
                }
            } else {
                bitPos -= 6;
            }

            // Each symbol is the low 6 bits of the assembled value.
            out[outPos] = encodeSymbol((byte) (curByte & 63));
            outPos++;
        }

        return new String(out, 0, outPos);
    }

    /**
     * Inverse of encodeSymbol on ASCII codes: '-' (45) gives 63 and '_' (95) gives 62. Digits add
     * 4, upper case subtracts 39, and lower case subtracts 97.
     */
    private static byte decodeSymbol(byte sym) {
        if (sym == 45) {
            return '?';
        } else if (sym == 95) {
            return '>';
        } else if (sym < 58) {
            return (byte) (sym + 4);
        } else if (sym < 91) {
            return (byte) (sym - 39);
        } else {
            return (byte) (sym - 97);
        }
    }

    public static String decode(String b64) {
        if (b64 == null) {
            return null;
        } else {
            byte[] inBytes = b64.getBytes();
            // Allows one byte more than 6 bits per symbol needs. For example, 8 symbols give
            // 48/8+1 = 7.
            int len = b64.length() * 6 / 8 + 1;
            byte[] out = new byte[len];
            for (int i = 0; i < len; i++) {
                out[i] = 0;
            }

            int bitPos = 8;
            int outPos = 0;
            for (int i = 0; i < b64.length(); i++) {
                byte nextSymbol = decodeSymbol(inBytes[i]);
                out[outPos] |= nextSymbol << 8 - bitPos;
                if (bitPos > 6) {
                    bitPos -= 6;
                } else if (outPos < len - 2) {
                    outPos++;
                    out[outPos] = (byte) (nextSymbol >> bitPos | out[outPos]);
                    bitPos += 2;
                }
            }

            // All len bytes are converted, and trim removes leading and trailing characters up to
            // space, including the zero bytes left at the end.
            return new String(out, 0, len).trim();
        }
    }
}
