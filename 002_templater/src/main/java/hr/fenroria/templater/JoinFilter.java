/*
 * Joins the elements of a collection-like value into one string, using the text inside "join(...)"
 * as the separator. process recognises arrays, Java Iterables, Iterators and Enumerations, enum
 * classes, Scala Iterables and Scala Enumerations. It converts each to an Object array and hands
 * it to join, which renders the elements and concatenates them. Values of any other type, and tags
 * without a separator, come back unchanged.
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;

import scala.Array$;
import scala.None$;
import scala.Predef$;
import scala.Serializable;
import scala.collection.JavaConverters$;
import scala.collection.TraversableOnce;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.ScalaRunTime$;

final class JoinFilter implements Filter {
  public static JoinFilter INSTANCE = new JoinFilter();

  private final char[] keyword = "join(".toCharArray();

  private JoinFilter() {
  }

  /**
   * Each element becomes its toString, so [1, null, 3] joined with ", " gives "1, , 3", and an
   * empty array gives "".
   */
  private static String join(Object[] values, String separator) {
    Predef$ predef = Predef$.MODULE$;
    // null and None elements are written as empty strings
    final class ElementToString extends AbstractFunction1<Object, String> implements Serializable {
      @Override
      public final String apply(Object element) {
        if (element != null && !element.equals(None$.MODULE$)) {
          return element.toString();
        }
        return "";
      }
    }
    return predef.refArrayOps((Object[]) predef.refArrayOps(values)
        .map(new ElementToString(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)))).mkString(separator);
  }

  @Override
  public final Object process(Object value, String tag) {
    try {
      String arg = TemplateUtils.extractArgument(tag, keyword);
      Object ret;
      // The empty-argument case also covers "join()", so an empty separator cannot be requested.
      if (arg.isEmpty()) {
        ret = value;
      } else if (ScalaRunTime$.MODULE$.isArray(value, 1)) {
        // toObjectArray boxes arrays of primitives, which lets an int[] be joined too.
        ret = join(ScalaRunTime$.MODULE$.toObjectArray(value), arg);
      } else if (value instanceof Iterable<?>) {
        ret = join((Object[]) ((TraversableOnce) JavaConverters$.MODULE$.iterableAsScalaIterableConverter((Iterable<?>) value)
            .asScala()).toArray(ClassTag$.MODULE$.AnyRef()), arg);
      } else if (value instanceof Iterator<?>) {
        // The conversion drains Iterators and Enumerations, so the same instance cannot be read
        // again afterwards.
        ret = join((Object[]) ((TraversableOnce) JavaConverters$.MODULE$.asScalaIteratorConverter((Iterator<?>) value)
            .asScala()).toArray(ClassTag$.MODULE$.AnyRef()), arg);
      } else if (value instanceof Enumeration<?>) {
        ret = join((Object[]) ((TraversableOnce) JavaConverters$.MODULE$.enumerationAsScalaIteratorConverter((Enumeration<?>) value)
            .asScala()).toArray(ClassTag$.MODULE$.AnyRef()), arg);
      } else if ((value instanceof Class<?>) && ((Class<?>) value).getSuperclass() == Enum.class) {
        // The enum's values() lists its constants in declaration order, and each is rendered by
        // toString.
        ret = join((Object[]) ((Class<?>) value).getMethod("values").invoke(null), arg);
      } else if (value instanceof scala.collection.Iterable) {
        // Scala Maps are Iterables here, so their entries are joined as key-value tuples.
        ret = join((Object[]) ((scala.collection.Iterable) value).toArray(ClassTag$.MODULE$.apply(Object.class)), arg);
      } else if (value instanceof scala.Enumeration) {
        ret = join((Object[]) ((scala.Enumeration) value).values().toArray(ClassTag$.MODULE$.AnyRef()), arg);
      } else {
        // A java.util.Map is not Iterable, so it lands here unchanged.
        ret = value;
      }
      return ret;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // rethrows checked reflection exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
