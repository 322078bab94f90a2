/*
 * Contract for deciding whether a value matches a tag, given that tag's metadata and a templater.
 */
package hr.fenroria.templater;

interface Matcher2 {
    boolean matches(Object value, String tag, String metadata, ITemplater templater);
}
