/*
 * Converts between byte arrays and standard Base64 text, using the A–Z, a–z, 0–9, '+' and '/'
 * alphabet with '=' padding. A static initializer fills two lookup tables once. ENCODE_TABLE maps
 * each 6-bit value to its character, and DECODE_TABLE maps each ASCII code back to its value, or
 * to -1 when the character is not in the alphabet. encode packs each 3 input bytes into 4
 * characters and pads a final 1- or 2-byte remainder. decode strips whitespace, reverses the
 * packing and returns null for malformed input instead of throwing.
 */
package live.game;

public final class Base64Codec {

    /**
     * Indexed by character code, so it covers only codes 0–127; -1 marks characters outside the
     * alphabet, including the pad '='.
     */
    private static final byte[] DECODE_TABLE = new byte[128];
    private static final char[] ENCODE_TABLE = new char[64];
    private static final char PAD_CHAR = '=';

    static {
        // Every slot starts at -1, so any character not set below is rejected by isBase64Char.
        for (int i = 0; i < DECODE_TABLE.length; i++)
            DECODE_TABLE[i] = -1;
        // Maps 'A'..'Z' to 0..25, 'a'..'z' to 26..51 and '0'..'9' to 52..61; for example 'T' (84)
        // gets 84 - 65 = 19.
        for (int j = 90; j >= 65; j--)
            DECODE_TABLE[j] = (byte)(j - 65);
        for (int k = 122; k >= 97; k--)
            DECODE_TABLE[k] = (byte)((k - 97) + 26);
        for (int l = 57; l >= 48; l--)
            DECODE_TABLE[l] = (byte)((l - 48) + 52);

        // '+' and '/' take the last two values, 62 and 63.
        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;

        // ENCODE_TABLE is the exact inverse: index 0..25 gives 'A'..'Z', 26..51 gives 'a'..'z',
        // 52..61 gives '0'..'9'.
        for (int i1 = 0; i1 <= 25; i1++)
            ENCODE_TABLE[i1] = (char)(i1 + 65);

        int j1 = 0;
        for (int k1 = 26; k1 <= 51; k1++ ) {
            ENCODE_TABLE[k1] = (char)(j1 + 97);
            j1++;
        }

        j1 = 0;
        for (int l1 = 52; l1 <= 61; l1++ ) {
            ENCODE_TABLE[l1] = (char)(j1 + 48);
            j1++;
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isBase64Char(char c)
    {
        // The range check must come first, because a char of 128 or more would index past
        // DECODE_TABLE.
        return (c < '\200') && (DECODE_TABLE[c] != -1);
    }

    public static String encode(byte[] binaryData)
    {
        // Null input yields null, and an empty array yields an empty string.
        if (binaryData == null)
            return null;

        int numBits = binaryData.length * 8;
        if (numBits == 0)
            return "";

        // Output is 4 characters per full 3-byte group, plus 4 more when 1 or 2 bytes remain; 4
        // input bytes are 32 bits, which is one group with a leftover of 8, so the output is 8
        // characters.
        int leftover = numBits % 24;
        int numGroups = numBits / 24;
        char[] encodedData = new char[(leftover != 0) ? 4 * (numGroups + 1) : 4 * numGroups];
        int binaryIndex = 0;
        int encodedIndex = 0;

        for (int group = 0; group < numGroups; group++) {
            byte data0 = binaryData[(binaryIndex++)];
            byte data1 = binaryData[(binaryIndex++)];
            byte data2 = binaryData[(binaryIndex++)];

            // Each 24-bit group splits into four 6-bit values: the top 6 bits of data0; its low 2
            // bits with the top 4 of data1; the low 4 of data1 with the top 2 of data2; and the
            // low 6 of data2. Bytes 77, 97, 110 give 19, 22, 5, 46, which is "TWFu".
            byte bits4_1 = (byte)(data1 & 0xF);
            byte bits2_0 = (byte)(data0 & 0x3);
            // Java bytes are signed and >> sign-extends, so for a negative byte the XOR clears the
            // copied sign bits; 0xFF shifted right by 2 is -1, and the XOR turns it into 63, a
            // valid table index.
            byte byte3_0 = ((data0 & 0xFFFFFF80) == 0) ? (byte)(data0 >> 2) : (byte)(data0 >> 2 ^ 0xC0);
            byte byte3_1 = ((data1 & 0xFFFFFF80) == 0) ? (byte)(data1 >> 4) : (byte)(data1 >> 4 ^ 0xF0);
            byte byte3_2 = ((data2 & 0xFFFFFF80) == 0) ? (byte)(data2 >> 6) : (byte)(data2 >> 6 ^ 0xFC);

            encodedData[(encodedIndex++)] = ENCODE_TABLE[byte3_0];
            encodedData[(encodedIndex++)] = ENCODE_TABLE[(byte3_1 | bits2_0 << 4)];
            encodedData[(encodedIndex++)] = ENCODE_TABLE[(bits4_1 << 2 | byte3_2)];
            encodedData[(encodedIndex++)] = ENCODE_TABLE[(data2 & 0x3F)];
        }

        // One leftover byte gives two characters and two '=' pads (61 is '='); byte 77 gives 19
        // and 1 << 4 = 16, so "TQ==".
        if (leftover == 8) {
            byte data0 = binaryData[binaryIndex];
            byte bits2_0 = (byte)(data0 & 0x3);
            byte byte3_0 = ((data0 & 0xFFFFFF80) == 0) ? (byte)(data0 >> 2) : (byte)(data0 >> 2 ^ 0xC0);
            encodedData[(encodedIndex++)] = ENCODE_TABLE[byte3_0];
            encodedData[(encodedIndex++)] = ENCODE_TABLE[(bits2_0 << 4)];
            encodedData[(encodedIndex++)] = 61;
            encodedData[(encodedIndex++)] = 61;
        } else if (leftover == 16) {
            byte data0 = binaryData[binaryIndex];
            byte data1 = binaryData[(binaryIndex + 1)];
            byte bits4_1 = (byte)(data1 & 0xF);
            byte bits2_0 = (byte)(data0 & 0x3);
            byte byte3_0 = ((data0 & 0xFFFFFF80) == 0) ? (byte)(data0 >> 2) : (byte)(data0 >> 2 ^ 0xC0);
            byte byte3_1 = ((data1 & 0xFFFFFF80) == 0) ? (byte)(data1 >> 4) : (byte)(data1 >> 4 ^ 0xF0);
            encodedData[(encodedIndex++)] = ENCODE_TABLE[byte3_0];
            encodedData[(encodedIndex++)] = ENCODE_TABLE[(byte3_1 | bits2_0 << 4)];
            encodedData[(encodedIndex++)] = ENCODE_TABLE[(bits4_1 << 2)];
            encodedData[(encodedIndex++)] = 61;
        }

        return new String(encodedData);
    }

    public static byte[] decode(String encodedString)
    {
        if (encodedString == null)
            return null;

        char[] encodedChars = encodedString.toCharArray();
        // Whitespace is removed in the fresh array from toCharArray, so the caller's string is
        // untouched and validLength counts only the kept characters.
        int validLength = stripWhitespace(encodedChars);

        // Counts that are not a multiple of 4 are rejected; an empty or whitespace-only string
        // reaches the empty array below.
        if (validLength % 4 != 0)
            return null;

        int numGroups = validLength / 4;
        if (numGroups == 0) {
            return new byte[0];
        }
        // Sized for full groups; the last group shrinks this below when it carries padding.
        byte[] decodedData = new byte[numGroups * 3];
        int decodedIndex = 0;
        int encodedIndex = 0;

        // All groups except the last one carry no padding.
        for (int group = 0; group < numGroups - 1; group++) {
            // Because isBase64Char rejects '=', a pad anywhere before the last group makes the
            // whole decode return null.
            char c0 = encodedChars[(encodedIndex++)];
            if (!isBase64Char(c0)) return null;
            char c1 = encodedChars[(encodedIndex++)];
            if (!isBase64Char(c1)) return null;
            char c2 = encodedChars[(encodedIndex++)];
            if (!isBase64Char(c2)) return null;
            char c3 = encodedChars[(encodedIndex++)];
            if (!isBase64Char(c3)) return null;
            byte value0 = DECODE_TABLE[c0];
            byte value1 = DECODE_TABLE[c1];
            byte value2 = DECODE_TABLE[c2];
            byte value3 = DECODE_TABLE[c3];
            // Reverses the encode split: four 6-bit values become three bytes, and the byte cast
            // drops the extra high bits of value2 << 6.
            decodedData[(decodedIndex++)] = (byte)(value0 << 2 | value1 >> 4);
            decodedData[(decodedIndex++)] = (byte)((value1 & 0xF) << 4 | value2 >> 2 & 0xF);
            decodedData[(decodedIndex++)] = (byte)(value2 << 6 | value3);
        }

        char lastC0 = encodedChars[(encodedIndex++)];
        if (!isBase64Char(lastC0)) return null;
        char lastC1 = encodedChars[(encodedIndex++)];
        if (!isBase64Char(lastC1)) return null;
        byte lastValue0 = DECODE_TABLE[lastC0];
        byte lastValue1 = DECODE_TABLE[lastC1];

        // The third and fourth characters are read without a check here, because either may be
        // '='; the branches below check them.
        char lastC2 = encodedChars[(encodedIndex++)];
        char lastC3 = encodedChars[(encodedIndex++)];

        if ((isBase64Char(lastC2)) && (isBase64Char(lastC3))) {
            byte lastValue2 = DECODE_TABLE[lastC2];
            byte lastValue3 = DECODE_TABLE[lastC3];
            decodedData[(decodedIndex++)] = (byte)(lastValue0 << 2 | lastValue1 >> 4);
            decodedData[(decodedIndex++)] = (byte)((lastValue1 & 0xF) << 4 | lastValue2 >> 2 & 0xF);
            decodedData[(decodedIndex++)] = (byte)(lastValue3 | lastValue2 << 6);
        } else if ((isPadChar(lastC2)) && (isPadChar(lastC3)))
        {
            // With two pads only one byte is encoded, so the low 4 bits of the second value must
            // be zero. "TQ==" passes (16 & 0xF is 0) and yields 19 << 2 | 16 >> 4 = 77, while
            // "TR==" is rejected.
            if ((lastValue1 & 0xF) != 0) {
                return null;
            }
            // decodedIndex equals (numGroups - 1) * 3 here, so the extra byte lands just after the
            // copied full groups.
            byte[] trimmedData = new byte[(numGroups - 1) * 3 + 1];
            System.arraycopy(decodedData, 0, trimmedData, 0, (numGroups - 1) * 3);
            trimmedData[(decodedIndex++)] = (byte)(lastValue0 << 2 | lastValue1 >> 4);
            decodedData = trimmedData;
        } else if ((isBase64Char(lastC2)) && (isPadChar(lastC3))) {
            byte lastValue2 = DECODE_TABLE[lastC2];
            // With one pad two bytes are encoded, so the low 2 bits of the third value must be
            // zero, or the input is rejected.
            if ((lastValue2 & 0x3) != 0) {
                return null;
            }
            byte[] trimmedData = new byte[(numGroups - 1) * 3 + 2];
            System.arraycopy(decodedData, 0, trimmedData, 0, (numGroups - 1) * 3);
            trimmedData[(decodedIndex++)] = (byte)(lastValue0 << 2 | lastValue1 >> 4);
            trimmedData[(decodedIndex++)] = (byte)((lastValue1 & 0xF) << 4 | lastValue2 >> 2 & 0xF);
            decodedData = trimmedData;
        } else {
            // Any other mix, such as a pad in third place followed by an alphabet character, is
            // malformed.
            return null;
        }

        return decodedData;
    }

    // Compacts the array in place, dropping whitespace; returns the remaining length.
    private static int stripWhitespace(char[] data)
    {
        if (data == null) {
            return 0;
        }
        int validCount = 0;
        for (int i = 0; i < data.length; i++) {
            if (!isWhitespace(data[i])) {
                data[(validCount++)] = data[i];
            }
        }
        return validCount;
    }

    /**
     * Only space, CR, LF and tab count as whitespace; other characters are kept, and decode
     * rejects them if they are not in the alphabet.
     */
    private static boolean isWhitespace(char c)
    {
        return (c == ' ') || (c == '\r') || (c == '\n') || (c == '\t');
    }

    private static boolean isPadChar(char c)
    {
        return c == '=';
    }
}
