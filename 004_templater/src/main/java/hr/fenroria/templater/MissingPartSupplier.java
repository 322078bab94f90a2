/*
 * Supplier that never returns: get throws IllegalArgumentException with "Can't find part "
 * followed by the part name given at construction.
 */
package hr.fenroria.templater;

final class MissingPartSupplier extends Supplier<Value> implements Mapper {
    public final String partName;

    @Override
    public final Value get() {
        throw new IllegalArgumentException(new StringAppender().append("Can't find part ").append(this.partName).toString());
    }

    public MissingPartSupplier(String partName) {
        this.partName = partName;
    }
}
