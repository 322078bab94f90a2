/*
 * Supplier that never returns: get throws IllegalArgumentException with "Can't find footer "
 * followed by the name given at construction.
 */
package hr.fenroria.templater;

final class MissingFooterSupplier extends Supplier<Value> implements Mapper {
    private final String footerName;

    @Override
    public final Value get() {
        throw new IllegalArgumentException(new StringAppender().append("Can't find footer ").append(this.footerName).toString());
    }

    public MissingFooterSupplier(String footerName) {
        this.footerName = footerName;
    }
}
