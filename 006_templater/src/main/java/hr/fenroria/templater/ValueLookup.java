/*
 * Single-method interface resolving a dotted path against a source object.
 */
package hr.fenroria.templater;

/**
 * Looks up a value by path in a source object.
 */
interface ValueLookup {
	Object lookup(Object map, String dottedPath);
}
