/*
 * Supplier that never returns a value: get always ends by throwing an IllegalArgumentException
 * that names the missing table.
 */
package hr.fenroria.templater;

final class MissingTableSupplier extends Supplier<NoResult> implements Function1 {
    private final String tableName;

    public final NoResult throwMissing() {
        // The message is built by interpolating the text pieces around tableName; for a table
        // named Sales it reads Can't find table Sales.
        throw new IllegalArgumentException(
            new StringContext(
                NumberChecks.toSeq((Object[]) new String[] { "Can't find table ", "" })
            ).s(NumberChecks.toGenericSeq((Object) new Object[] { this.tableName }))
        );
    }

    @Override
    public final Object get() {
        try {
            // throwMissing always throws, so the throw keyword here never runs. The catch rethrows
            // the exception unchanged.
            throw this.throwMissing();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public MissingTableSupplier(String tableName) {
        this.tableName = tableName;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the Throwable propagates as it is without being
        // declared.
        throw (T) thrown;
    }
}
