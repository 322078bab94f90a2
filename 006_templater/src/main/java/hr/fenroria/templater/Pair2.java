/*
 * Immutable holder pairing one key string with one value string.
 */
package hr.fenroria.templater;

final class Pair2 {
	public final String key, value;
	public Pair2(String key, String value){
		this.key = key;
		this.value = value;
	}
}
