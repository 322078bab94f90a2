/*
 * Supplies the Binder array that makes up a range's parts.
 */
package hr.fenroria.templater;

interface RangePartSource {
  Binder[] getParts();
}
