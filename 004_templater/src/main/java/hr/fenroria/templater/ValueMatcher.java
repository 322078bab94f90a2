/*
 * Contract for testing a value against a method call and its full method path, given the
 * templater.
 */
package hr.fenroria.templater;

interface ValueMatcher {
	public boolean matches(Object value, String fullMethodPath, String methodCall, ITemplater templater);

}
