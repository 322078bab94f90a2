/*
 * Decides whether a tag that carries a "collapse-to(" argument should collapse because its bound
 * value counts as empty. matches first extracts that argument; if the argument is missing, it
 * stops. It then tests the value against null or None, empty arrays, Java and Scala collections,
 * iterators, enumerations, enum types with no constants, empty strings and Boolean true. Only a
 * value judged empty reaches the templater, as a zero-size resize of the tag and its argument. Any
 * other value returns false and leaves the templater untouched.
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;

import scala.None$;
import scala.collection.Traversable;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class CollapseIfEmpty implements Matcher2 {
    /**
     * Set by the private constructor, which runs once in the static initializer.
     */
    public static CollapseIfEmpty instance;
    private final char[] collapseToChars;

    static {
        new CollapseIfEmpty();
    }

    @Override
    public final boolean matches(final Object o, final String text, final String var, final ITemplater templater) {
        try {
            final String s;
            // An empty extracted argument ends the match with false before the value is looked at.
            if ((s = TextUtil.extractArgument(text, collapseToChars)).isEmpty()) {
                return false;
            }

            final boolean resize;
            if (None$.MODULE$ == null ? o == null : ((Object) None$.MODULE$).equals(o) || o == null) {
                // The pair of tag name and argument goes to resize with size 0, and resize's own
                // result becomes the match result.
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (ScalaRunTime$.MODULE$.isArray(o, 1) && ScalaRunTime$.MODULE$.array_length(o) == 0) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (o instanceof Iterable && !((Iterable) o).iterator().hasNext()) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (o instanceof Iterator && !((Iterator) o).hasNext()) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (o instanceof Enumeration && !((Enumeration) o).hasMoreElements()) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (o instanceof Class && ((Class) o).getSuperclass() == Enum.class) {
                // an enum type without constants counts as empty
                resize = ((Object[]) ((Class) o).getMethod("values").invoke(null)).length == 0 ? templater.resize((String[]) new String[]{var, s}, 0) : false;
            } else if (o instanceof Traversable && ((Traversable) o).isEmpty()) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (o instanceof scala.Enumeration && ((scala.Enumeration) o).values().isEmpty()) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (o instanceof String && ((String) o).isEmpty()) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else if (o instanceof Boolean && BoxesRunTime.unboxToBoolean(o)) {
                resize = templater.resize((String[]) new String[]{var, s}, 0);
            } else {
                resize = false;
            }
            return resize;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private CollapseIfEmpty() {
        instance = this;
        collapseToChars = "collapse-to(".toCharArray();
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
