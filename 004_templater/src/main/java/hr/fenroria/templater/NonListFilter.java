/*
 * True for null or any value that is not a java.util.List.
 */
package hr.fenroria.templater;

import java.util.List;

final class NonListFilter extends AbstractFunction1<Object, Object> implements Serializable {
    @Override
    public final Object apply(Object value) {     return value == null || !(value instanceof List);     }
}
