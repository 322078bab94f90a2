/*
 * Predicate that accepts a DocumentSource whose systemId equals the stored key, with two nulls
 * counted as equal; the result is a boxed Boolean.
 */
package hr.fenroria.templater;

final class KeyEqualsPredicate extends AbstractFunction implements Mapper {
    private final String key;

    @Override
    public final Object apply(Object t) {
        DocumentSource source = (DocumentSource) t;
        KeyEqualsPredicate keyEqualsPredicate = this;
        String str = source.systemId;
        String str2 = keyEqualsPredicate.key;
        return str == null ? str2 == null : str.equals(str2);
    }

    public KeyEqualsPredicate(String key) {
        super();
        this.key = key;
    }
}
