/*
 * Holds one shared set of marker strings, built once by the static initializer. contextLabel is
 * contextMarker followed by "ctx", and contextMarker also prefixes the per-line context parts
 * built in TemplaterImpl.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;

final class NameConstants implements Serializable {
    public static NameConstants instance;
    public final String contextMarker;
    public final String contextLabel;
    public final String noMissMarker;

    private NameConstants() {
        instance = this;
        contextMarker = "_ci:";
        contextLabel = new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"", "ctx"})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{contextMarker}));
        noMissMarker = "_cc:no-miss";
    }

    static {
        new NameConstants();
    }
}
