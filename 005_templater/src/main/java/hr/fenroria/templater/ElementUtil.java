/*
 * Static helpers that treat a possibly-null Element like an optional value: defined checks,
 * fallbacks, and conversion to a Scala Option. They also supply ElementKey's hashCode and equals.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Option;
import scala.Option$;

final class ElementUtil {
    public static ElementUtil instance;

    static {
        new ElementUtil();
    }

    public static Element get(final Element element) {
        return element;
    }

    public static boolean isDefined(final Element element) {
        if (element == null) {
            return false;
        }
        return true;
    }

    public static boolean isEmpty(final Element element) {
        if (element == null) {
            return true;
        }
        return false;
    }

    public static Element orNull(final Element element) {
        return element;
    }

    /**
     * The fallback is only evaluated when the element is null, and its result is cast to Element.
     */
    public static Element getOrElse(final Element element, final Function0<Element> fallback) {
        if (element == null) {
            return (Element) fallback.apply();
        }
        return element;
    }

    public static Option<Element> toOption(final Element element) {
        // Option.apply maps null to None and any element to Some.
        return Option$.MODULE$.apply(element);
    }

    public static Element unwrap(final Element element) {
        return element;
    }

    public static int hashCodeOf(final Element element) {
        // A null element throws NullPointerException here, so an ElementKey that wraps null cannot
        // be hashed.
        return element.hashCode();
    }

    public static boolean equalsElement(final Element element, final Object other) {
        // Only another ElementKey can be equal; two keys that both wrap null are equal.
        return other instanceof ElementKey && (element == null ? ((ElementKey)other).element == null : ((Object)element).equals(((ElementKey)other).element));
    }

    private ElementUtil() {
        instance = this;
    }
}
