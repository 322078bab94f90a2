/*
 * Tests whether a string equals "header", ignoring case.
 */
package hr.fenroria.templater;

final class HeaderMatcher extends AbstractFunction1 implements Serializable {
    @Override
    public final Object apply(Object ch) {     return ((String) ch).equalsIgnoreCase("header");     }
}
