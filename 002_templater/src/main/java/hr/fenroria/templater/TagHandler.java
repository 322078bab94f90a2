/*
 * Contract for handling one tag with its value and position.
 */
package hr.fenroria.templater;

interface TagHandler {
    Handled handle(Object builder, String tag, String val, int pos, ITemplater t);
}
