/*
 * Gives each thread its own 32-char starting array, which TextUtils replaces with a larger one
 * when needed.
 */
package hr.fenroria.templater;

final class CharBufferLocal extends ThreadLocal<char[]> {
    @Override
    public final char[] initialValue() {
        return new char[32];
    }

    public CharBufferLocal() {
    }
}
