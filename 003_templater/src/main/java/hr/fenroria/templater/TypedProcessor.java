/*
 * Wraps a typed DocumentFactoryBuilder.Processor as a TagHandler, so it runs only on values of its
 * class or a subclass.
 */
package hr.fenroria.templater;

final class TypedProcessor<T> implements TagHandler {

    private final Class<T> type;
    private final DocumentFactoryBuilder.Processor<T> processor;

    TypedProcessor( Class<T> type, DocumentFactoryBuilder.Processor<T> processor ) {
        this.type = type;
        this.processor = processor;
    }

    @Override
    public final boolean process( String text, BindingContext context, Object value, Boolean canBind ) {
        // Null values and values of other types report false without calling the processor. After
        // this check, the unchecked cast below cannot fail.
        if (value == null || !this.type.isAssignableFrom(value.getClass())) {
            return false;
        }
        return this.processor.tryProcess( text, context, (T)value );
    }
}
