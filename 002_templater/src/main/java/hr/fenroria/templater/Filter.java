/*
 * Formats a value with a pattern string, returning any resulting object.
 */
package hr.fenroria.templater;

interface Filter {
    Object format(Object value, String pattern);
}
