/*
 * Memberless class offering one shared INSTANCE; its public constructor allows more.
 */
package hr.fenroria.templater;

final class Marker {

	public static final Marker INSTANCE = new Marker();

	public Marker() {
	}
}
