/*
 * Contract for deciding whether a named parameter's value matches, given the templater and an
 * optional context.
 */
package hr.fenroria.templater;

interface ParamMatcher {
	public boolean matches(String paramName, ITemplater templater, Object value, Optional<Object> context);

}
