/*
 * Resolves a property of a target within a scope, using the given format, to a value.
 */
package hr.fenroria.templater;

interface Evaluator {

  Object evaluate(final Object scope, final Object target, final String property, final String format);

}
