/*
 * Contract for calling something on a target, given a tag and string arguments.
 */
package hr.fenroria.templater;

interface MethodInvoker
{
  Object invoke(Object target, String tag, String[] arguments);
}
