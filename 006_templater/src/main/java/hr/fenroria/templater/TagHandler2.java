/*
 * Contract for handling one tag method on a target, returning a Handled result.
 */
package hr.fenroria.templater;

interface TagHandler2
{
  Handled handle(Object target, String tag, String method, int counter, Templater templater);
}
