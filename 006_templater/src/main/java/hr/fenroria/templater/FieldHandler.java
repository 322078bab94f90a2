/*
 * Declares one callback that processes a path against a scoped templater and model.
 */
package hr.fenroria.templater;

interface FieldHandler {
    boolean handle(String path, ScopedTemplater scoped, Object targetModel, Boolean firstBinding);
}
