/*
 * Returns a writer's context node through ElementOps.toSource when its scope has no shared table,
 * and None when one is set.
 */
package hr.fenroria.templater;

final class ModuleValueSupplier extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object value) {
        TemplateWriter writer;
        if ((writer = (TemplateWriter) value).scope.sharedTable.isEmpty()) {
            return ElementOps.toSource(writer.scope.contextNode);
        }
        return None.INSTANCE;
    }

    public ModuleValueSupplier() {}
}
