/*
 * Converts strings to bytes and bytes to hex text. A string starting with "#0x" in any case, with
 * an even number of digits after it, is parsed as hex. Any other non-empty string is padded with
 * NUL characters to a multiple of eight chars and then encoded, using the platform default charset
 * when no encoding is named.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class ByteEncodings {
    public static byte[] toBytes(String data) {
        try {
            // The checked exception cannot come from this call: a null encoding takes the
            // default-charset path.
            return toBytes(data, null);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("ByteEncodings: ASSERT");
        }
    }

    public static byte[] toBytes(String data, String encoding) throws UnsupportedEncodingException {
        // Null and empty input both return null rather than an empty array.
        if (data != null && data.length() != 0) {
            byte[] outBytes = null;
            if (data.toLowerCase().startsWith("#0x") && (data.length() + 1) % 2 == 0) {
                data = data.substring(3, data.length());
                // Hex digits must come in multiples of 16, that is, whole 8-byte blocks: "#0x"
                // followed by 16 digits gives 8 bytes, while 14 digits throws.
                if (data.length() % 16 != 0) {
                    throw new RuntimeException("Hex encoded byte data must be manually padded to 8 byte boundaries");
                }

                outBytes = new byte[data.length() / 2];

                try {
                    for(int i = 0; i < outBytes.length; ++i) {
                        byte b1 = Byte.parseByte(data.substring(2 * i, 2 * i + 1), 16);
                        byte b2 = Byte.parseByte(data.substring(2 * i + 1, 2 * i + 2), 16);
                        outBytes[i] = (byte)(b1 << 4 | b2);
                    }
                } catch (NumberFormatException e) {
                    throw new RuntimeException("Specified hex string '" + data + "' contains invalid hex chars");
                }
            } else {
                if (data.length() % 8 != 0) {
                    int newLength = (data.length() / 8 + 1) * 8;
                    StringBuffer sb = new StringBuffer(newLength);
                    sb.append(data);
                    sb.setLength(newLength);
                    data = sb.toString();
                }

                if (encoding == null) {
                    outBytes = data.getBytes();
                } else {
                    outBytes = data.getBytes(encoding);
                }
            }

            return outBytes;
        } else {
            return null;
        }
    }

    public static String toHex(byte[] data) {
        // Writes two lowercase digits per byte, high nibble first: byte -1 gives "ff" and byte 10
        // gives "0a".
        StringBuffer s = new StringBuffer(data.length * 2);

        for(int i = 0; i < data.length; ++i) {
            s.append(Integer.toHexString((data[i] & 240) >>> 4));
            s.append(Integer.toHexString(data[i] & 15));
        }

        return s.toString();
    }
}
