/*
 * Decodes standard Base64 text, given as ASCII bytes, into raw bytes. It uses a lookup table built
 * once in the static initializer. The table maps 'A'–'Z', 'a'–'z', '0'–'9', '+' and '/' to 0–63
 * and every other slot to -1. decode strips trailing '=' padding to size its output, then turns
 * each group of four characters into up to three bytes.
 */
package unnamed;

public class Base64 {
    private static byte[] decodeTable;
    private static byte[] encodeTable;

    /**
     * The output length is the input length without padding, minus one per quartet, because four
     * characters carry three bytes: "TWE=" gives 3 - 1 = 2 bytes. Input made only of '=' returns
     * an empty array.
     */
    public static byte[] decode(byte[] data) {
        if (data.length == 0) {
            return new byte[0];
        }

        int fullQuartets = data.length / 4;
        byte[] result = null;
        byte byte1Q1 = 0;
        byte byte2Q1 = 0;
        byte char3 = 0;
        byte char4 = 0;
        byte byte3Q3 = 0;
        byte byte4Q3 = 0;
        int resultIndex = 0;
        int dataLength = data.length;

        // Skip trailing '=' padding
        while (data[dataLength - 1] == '=') {
            if (--dataLength == 0) {
                return new byte[0];
            }
        }

        result = new byte[dataLength - fullQuartets];

        for (int i = 0; i < fullQuartets; ++i) {
            byte1Q1 = data[i * 4];
            byte2Q1 = data[i * 4 + 1];
            char3 = data[i * 4 + 2];
            char4 = data[i * 4 + 3];
            byte1Q1 = decodeTable[byte1Q1];
            byte2Q1 = decodeTable[byte2Q1];
            byte3Q3 = decodeTable[char3];
            byte4Q3 = decodeTable[char4];

            // The padding test uses the raw characters, not the decoded values. A
            // quartet with '=' in place 3 yields one byte, with '=' only in place 4 yields two.
            if (char3 != '=' && char4 != '=') {
                // Six bits from each character are packed together: 'T' decodes to 19 and 'W' to
                // 22, so 19 << 2 | 22 >> 4 = 76 | 1 = 77, the first byte of "Man" from "TWFu".
                result[resultIndex] = (byte)(byte1Q1 << 2 | byte2Q1 >> 4);
                result[resultIndex + 1] = (byte)((byte2Q1 & 15) << 4 | byte3Q3 >> 2 & 15);
                result[resultIndex + 2] = (byte)(byte3Q3 << 6 | byte4Q3);
            } else if (char3 == '=') {
                result[resultIndex] = (byte)(byte1Q1 << 2 | byte2Q1 >> 4);
            } else if (char4 == '=') {
                result[resultIndex] = (byte)(byte1Q1 << 2 | byte2Q1 >> 4);
                result[resultIndex + 1] = (byte)((byte2Q1 & 15) << 4 | byte3Q3 >> 2 & 15);
            }

            resultIndex += 3;
        }

        return result;
    }

    static {
        decodeTable = new byte[255];
        encodeTable = new byte[64];

        int i;
        for (i = 0; i < 255; ++i) {
            decodeTable[i] = -1;
        }

        for (i = 90; i >= 65; --i) {
            decodeTable[i] = (byte)(i - 65);
        }

        for (i = 122; i >= 97; --i) {
            decodeTable[i] = (byte)(i - 97 + 26);
        }

        for (i = 57; i >= 48; --i) {
            decodeTable[i] = (byte)(i - 48 + 52);
        }

        decodeTable[43] = 62;
        decodeTable[47] = 63;

        // encodeTable holds the reverse mapping, from each value 0–63 back to its character code.
        for (i = 0; i <= 25; ++i) {
            encodeTable[i] = (byte)(65 + i);
        }

        i = 0;

        int j;
        for (j = 26; i <= 25; ++j) {
            encodeTable[j] = (byte)(97 + i);
            ++i;
        }

        i = 0;

        for (j = 52; i <= 9; ++j) {
            encodeTable[j] = (byte)(48 + i);
            ++i;
        }

        encodeTable[62] = 43;
        encodeTable[63] = 47;
    }
}
