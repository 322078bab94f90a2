/*
 * Invokes a named operation on an instance with string arguments and returns its result.
 */
package hr.fenroria.templater;

interface Invoker {

  Object invoke(final Object instance, final String name, final String[] args);

}
