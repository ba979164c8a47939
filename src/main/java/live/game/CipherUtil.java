/*
 * Converts between hex text and bytes, two characters per byte and lower-case on output; toBytes
 * and toHex are aliases.
 */
package live.game;

/**
 * Hex text to bytes and back, for keys and ciphertext kept as text.
 */
public class CipherUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] hexToBytes(String hex) {
        // An odd trailing character is dropped. A pair that is not hex makes parseInt throw
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that the shift brings in, so byte 0xA5 gives 'a' then
            // '5'.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    public static String toHex(byte[] bytes) {
        return bytesToHex(bytes);
    }
}
