/*
 * Holds one immutable pair of key and value strings.
 */
package hr.fenroria.templater;

final class Attribute2 {
	public final String key;
	public final String value;

	public Attribute2(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
