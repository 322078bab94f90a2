/*
 * Contract for resolving a named value against an object and a root.
 */
package hr.fenroria.templater;

interface ValueResolver
{
  Object resolve(Object root, Object obj, String name, String methodInfo);
}
