/*
 * Value source that reads a row-major array of row arrays, shifting every row index by a fixed
 * offset.
 */
package hr.fenroria.templater;

import scala.runtime.ScalaRunTime$;

final class OffsetArrayValueSource implements RangeTextBuilder.ValueSource {
    private final Object[] array;
    private final int offset;

    @Override
    public final Object valueAt(int row, int column) {
        // Example: with offset 2, valueAt(0, 3) reads element 3 of array[2]; array_apply accepts
        // any JVM array type as the row and boxes primitive values.
        return ScalaRunTime$.MODULE$.array_apply(this.array[row + this.offset], column);
    }

    public OffsetArrayValueSource(Object[] array, int offset) {
        this.array = array;
        this.offset = offset;
    }
}
