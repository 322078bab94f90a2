/*
 * Returns its string argument unchanged through Predef.identity, null included. It acts as the
 * no-op choice among string mappings.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class IdentityStringMapper extends AbstractFunction1<String, String> implements Serializable
{
    @Override
    public final String apply(String v1) {
        String s = v1;
        return Predef$.MODULE$.identity(s);
    }

    public IdentityStringMapper() {
    }
}
