/*
 * Supplier that never returns: get throws IllegalArgumentException with "Can't find header "
 * followed by the name given at construction.
 */
package hr.fenroria.templater;

final class MissingHeaderSupplier extends Supplier<Value> implements Mapper {
    private final String headerName;

    @Override
    public final Value get() {
        throw new IllegalArgumentException(new StringAppender().append("Can't find header ").append(this.headerName).toString());
    }

    public MissingHeaderSupplier(String headerName) {
        this.headerName = headerName;
    }
}
