/*
 * Handles one tag for a scope object within the given limit and reports the outcome as a Handled
 * value.
 */
package hr.fenroria.templater;

interface Handler {

  Handled handle(final Object scope, final String name, final String tag, final int limit, final Templater templater);

}
