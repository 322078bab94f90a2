/*
 * Converts between byte arrays and standard base-64 text, reading and writing the text as UTF-8.
 * decode maps each character through decodeTable to a 6-bit value and packs four of them into
 * three bytes. encode does the reverse and pads a one- or two-byte tail with '='. Both methods
 * depend on the lookup tables that the static initializers at the bottom build from alphabet.
 */
package hr.fenroria.templater;

import java.nio.charset.Charset;
import java.util.Arrays;

/** An extremely lightweight base-64 utility */
abstract class Base64 {
    static byte[] decode(String base64)
    {
        byte[] src = base64.getBytes(charset);
        if (src.length == 0)
            return new byte[0];
        // Counts one or two trailing '=' padding characters; a single character throws an index
        // exception.
        int padding = (src[src.length - 1] == '=') ? ((src[src.length - 2] == '=') ? 2 : 1) : 0;
        // Six bits per character, rounded down to whole bytes, minus padding: "TWE=" gives
        // (4*6)>>3 = 3, less 1, so 2 bytes; the unpadded "TWE" also gives 2.
        int outLen = ((src.length * 6) >> 3) - padding;
        byte[] dstBuff = new byte[outLen];
        int j = 0, i = 0;
        // Only whole three-byte groups go through the fast loop; with outLen 2, fullLen is 0 and
        // every byte comes from the tail.
        int fullLen = outLen / 3 * 3;
        for(; j < fullLen; j += 3) {
            int v = (decodeTable[src[i++]] << 18) |
                    (decodeTable[src[i++]] << 12) |
                    (decodeTable[src[i++]] <<  6) |
                    (decodeTable[src[i++]]);
            dstBuff[j] = (byte) (v >> 16);
            dstBuff[j + 1] = (byte) (v >> 8);
            dstBuff[j + 2] = (byte) v;
        }
        if (j < outLen) {
            // trailing partial group
            int v = 0;
            int k = 0;
            // Padding characters are excluded, so each remaining character's 6 bits fill the
            // 24-bit word from the top down.
            while (i < src.length - padding) {
                v |= decodeTable[src[i++]] << (18 - k * 6);
                k++;
            }
            // One byte is taken from the top of the word for each output slot still open.
            int shift = 16;
            while (j < outLen) {
                dstBuff[j++] = (byte) (v >> shift);
                shift -= 8;
            }
        }
        return dstBuff;
    }

    static String encode(byte[] value)
    {
        final int len = value.length;
        // Each started group of 3 input bytes becomes 4 characters, so 5 bytes give (7/3)<<2 = 8.
        final int endLen = ((len + 2) / 3) << 2;
        final int end = len / 3;
        final byte[] src = value; final byte[] dst = new byte[endLen];
        int i = 0, j = 0;
        final int w = end * 3;
        while (i < w) {
            final int b = (src[i++] & 0xff) << 16 | (src[i++] & 0xff) << 8 | (src[i++] & 0xff);
            dst[j++] = alphabetBytes[b >>> 18 & 63];
            dst[j++] = alphabetBytes[b >>> 12 & 63];
            dst[j++] = alphabetBytes[b >>>  6 & 63];
            dst[j++] = alphabetBytes[b & 63];
        }
        int rest = len - w;
        if (rest > 0) {
            // The one or two leftover bytes form an 18-bit value that is cut into 6-bit chunks at
            // shifts 12, 6 and 0; with a single byte the last chunk is dropped and the group ends
            // in "==".
            int v = (((src[w] & 0xff) << 10) | (
                    (rest == 2) ? (src[len - 1] & 0xff) << 2 : 0));
            dst[endLen - 4] = alphabetBytes[v >>   12];
            dst[endLen - 3] = alphabetBytes[v >>>   6 & 63];
            dst[endLen - 2] = (rest == 2) ? alphabetBytes[v & 63] : (byte)'=';
            dst[endLen - 1] = (byte)'=';
        }
        return new String(dst, charset);
    }

    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Byte copy of the alphabet, so encode can fill its output array directly and convert it to a
     * String once.
     */
    private static final byte[] alphabetBytes; static { alphabetBytes = new byte[alphabet.length];
        for(int i = 0, ii = alphabet.length; i < ii; i++) alphabetBytes[i] = (byte)alphabet[i]; }
    private static final Charset charset = Charset.forName("UTF-8");
    private static final int[] decodeTable = new int[256]; static { Arrays.fill(decodeTable, -1);
        for(int i = 0, ii = alphabet.length; i < ii; i++) decodeTable[alphabet[i]] = i; decodeTable['='] = 0; }
}
