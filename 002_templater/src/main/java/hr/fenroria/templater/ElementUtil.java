/*
 * Static helpers for DOM elements, mostly null tests and pass-through returns, plus the hash and
 * equality used by ElementKey. One instance is made when the class loads and is reachable through
 * INSTANCE.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Option;
import scala.Option$;

final class ElementUtil {

    private ElementUtil() {
        // The static block runs this constructor once, so INSTANCE is set before any caller can
        // read it.
        INSTANCE = this;
        placeholder = null;
    }

    public static ElementUtil INSTANCE;

    static {
        new ElementUtil();
    }

    public static Element identity(Element element) {
        Element same;
        same = element;
        return same;
    }

    public static boolean isPresent(Element element) {
        return element != null;
    }

    public static boolean isAbsent(Element element) {
        return element == null;
    }

    public static Element same(Element element) {
        Element same;
        same = element;
        return same;
    }

    public static Element orElse(Element element,
                                 Function0<Element> alt) {
        // alt is evaluated only when element is null, so any work it does is skipped for a present
        // element.
        return element == null ? alt.apply() : element;
    }

    public static Option<Element> toOption(Element element) {
        // Option.apply turns null into None and anything else into Some.
        return Option$.MODULE$.apply(element);
    }

    public static Element passThrough(Element element) {
        return identity(element);
    }

    private final Element placeholder;

    public static int hashOf(Element element) {
        // A null element makes this throw NullPointerException.
        return element.hashCode();
    }

    // Equal when the other object is an ElementKey wrapping an equal element.
    public static boolean sameElement(Element element, Object that) {
        boolean result = false;
        boolean isKey = that instanceof ElementKey;
        if (isKey) {
            Element self = element;
            Element other = that == null ? null : ((ElementKey) that).element;
            // Null-tolerant comparison: two null elements match, and otherwise the element's own
            // equals decides.
            if (self == null ? other == null : self.equals(other)) {
                result = true;
            }
        }
        return result;
    }
}
