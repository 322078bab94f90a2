package hr.fenroria.templater;

/**
 * Contract that produces a result object from a source object and a string key.
 */
interface Resolver {
	Object resolve(Object source, String key);
}
