/*
 * Decides whether a node buffer matches under a matching context.
 */
package hr.fenroria.templater;

interface NodeMatcher<T extends Positioned> {
  boolean matches(final MatchContext context, final NodeBuffer<T> node);
}
