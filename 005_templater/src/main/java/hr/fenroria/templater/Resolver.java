/*
 * Looks up the value for a name within a bindings object.
 */
package hr.fenroria.templater;

interface Resolver {
    Object resolve(Object bindings, String name);
}
