/*
 * Predicate that decides whether an Indexed item is accepted.
 */
package hr.fenroria.templater;

interface TemplateFilter<T extends Indexed> {
    boolean accepts(T indexed);
}
