/*
 * A callback that receives a tag, its templater, a start array and the bound value.
 */
package hr.fenroria.templater;

interface TagAction {

    void accept(String tag, Templater template, String[] start, Object value);
}
