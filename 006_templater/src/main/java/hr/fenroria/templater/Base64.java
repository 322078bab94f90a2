/*
 * Encodes and decodes standard padded Base64 through two lookup tables built once when the class
 * loads. The encoder turns every three bytes into four characters and pads the final group with
 * '='. The decoder reverses this, working out the output length from the input length and the
 * padding.
 */
package hr.fenroria.templater;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * General utility class simplifying encoding and decoding Base64 values.
 */
abstract class Base64 {
    
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final byte[] ENCODE_TABLE;
    private static final int[] DECODE_TABLE;
    static {
        // There is one entry for every byte value. Bytes outside the alphabet stay -1.
        DECODE_TABLE = new int[0x100];
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0, iS = ALPHABET.length; i < iS; i++)
            DECODE_TABLE[ALPHABET[i]] = i;
        // Padding decodes as zero bits, so the tail loop can treat it like any other character.
        DECODE_TABLE['='] = 0;
        
        ENCODE_TABLE = new byte[ALPHABET.length];
        for (int i = 0; i < ALPHABET.length; i++)
            ENCODE_TABLE[i] = (byte)ALPHABET[i];
    }

    /**
     * Decodes the specified Base64 encoded string.
     * @param s Base64 string
     * @return byte array
     */
    static byte[] decode(String s) {
        // The string is converted to UTF-8 bytes first, so it must hold only ASCII Base64
        // characters.
        return decode(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fast Base64 decoder implementation.
     * Decodes the specified Base64 encoded string to a byte array.
     * @param s Base64 string
     * @return byte array
     */
    static byte[] decode(final byte[] s) {
        if (s.length == 0)
            return new byte[0];
        // Counts the trailing '=' characters. The input must have at least two bytes because the
        // last two are read.
        int delta = s[s.length - 1] == '=' ? (s[s.length - 2] == '=' ? 2 : 1) : 0;
        // Six bits per character, minus one byte per pad. For example, "TWE=" gives 4*6>>3 = 3,
        // minus 1, which is 2 bytes.
        byte[] buffer = new byte[(s.length * 6 >> 3) - delta];
        int mod3 = buffer.length % 3;
        // Full three-byte groups are decoded in the loop, and any one or two leftover bytes are
        // handled in the tail.
        int max = buffer.length - mod3;
        
        int i = 0, t = 0;
        for (; t < max; t += 3) {
            // Four 6-bit values are packed into 24 bits and then split into three bytes.
            int n = DECODE_TABLE[s[i++]] << 18 |
                    DECODE_TABLE[s[i++]] << 12 |
                    DECODE_TABLE[s[i++]] <<  6 |
                    DECODE_TABLE[s[i++]];
            buffer[t]     = (byte)(n >> 16);
            buffer[t + 1] = (byte)(n >> 8);
            buffer[t + 2] = (byte)n;
        }
        
        if (t < buffer.length) {
            int n = 0;
            int c = 0;
            // Reads the remaining non-pad characters, placing them from the top bits down. For
            // "TWE=" it reads three characters, and bits 16 and 8 then yield two bytes.
            for (int maxC = s.length - delta; i < maxC;)
                n |= DECODE_TABLE[s[i++]] << 18 - c++ * 6;
            for (int b = 16; t < buffer.length; b-=8)
                buffer[t++] = (byte)(n >> b);
        }
        return buffer;
    }

    /**
     * Encodes the specified byte array into Base64 string.
     * @param data byte array
     * @return Base64 string
     */
    static String encode(byte[] data) {
        final int len = data.length;
        if (len == 0)
            return "";
        // bulkLen rounds len down to a multiple of three. Those whole groups are encoded in the
        // main loop.
        final int bulkLen = len / 3 * 3;
        // Four output characters for each started group of three. For example, len 2 gives
        // ((2-1)/3+1)<<2, which is 4.
        final byte[] buffer = new byte[(len - 1) / 3 + 1 << 2];
        
        int idxS = 0, idxT = 0;
        while (idxS < bulkLen) {
            int n = (data[idxS++] & 0xff) << 16 | (data[idxS++] & 0xff) << 8 | (data[idxS++] & 0xff);
            buffer[idxT++] = ENCODE_TABLE[n >>> 18 & 0x3f];
            buffer[idxT++] = ENCODE_TABLE[n >>> 12 & 0x3f];
            buffer[idxT++] = ENCODE_TABLE[n >>> 6  & 0x3f];
            buffer[idxT++] = ENCODE_TABLE[n        & 0x3f];
        }
        
        final int left = len - bulkLen;
        if (left > 0) {
            // Puts the one or two leftover bytes into an 18-bit value. For "Ma", n = 77<<10 |
            // 97<<2 = 79236, which yields indices 19, 22 and 4, giving "TWE=".
            final int n = ((data[bulkLen] & 0xff) << 10) | ((left == 2 ? (data[len - 1] & 0xff) << 2 : 0));
            buffer[buffer.length - 4] = ENCODE_TABLE[n >> 12];
            buffer[buffer.length - 3] = ENCODE_TABLE[n >>> 6 & 0x3f];
            // One leftover byte needs two characters and two '='. Two leftover bytes need three
            // characters and one '='.
            buffer[buffer.length - 2] = left == 2 ? ENCODE_TABLE[n & 0x3f] : (byte) '=';
            buffer[buffer.length - 1] = '=';
        }
        return new String(buffer, StandardCharsets.UTF_8);
    }
}
