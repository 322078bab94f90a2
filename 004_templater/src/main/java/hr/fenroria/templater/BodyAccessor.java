/*
 * Returns the parent name held in the scope of a TemplateWriter; the argument must be a
 * TemplateWriter.
 */
package hr.fenroria.templater;

final class BodyAccessor extends AbstractFunction1 implements Serializable {
    @Override
    public final Object apply(Object javaTemplate) {     return ((TemplateWriter) javaTemplate).scope.parentName;     }
}
