/*
 * Works out the class to treat as an array's element type: the declared component type, or, for
 * Object arrays, the runtime class of the first non-null element.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Predef$;
import scala.Some;

final class ArrayElementClass {

    public static ArrayElementClass instance;

    static {
        new ArrayElementClass();
    }

    /**
     * An Object[] {null, "a"} yields String.class. An empty or all-null Object[] keeps
     * Object.class, and a typed array such as String[] keeps its component type.
     */
    public static Class<?> elementClass(Object[] array) {
        Class<?> erasureElementClass = array.getClass().getComponentType();
        Class<?> elementClass = erasureElementClass;
        if (erasureElementClass != null && erasureElementClass.equals(Object.class) && Predef$.MODULE$.refArrayOps(array).nonEmpty()) {
            Object first = array[0];
            if (first == null) {
                Option<Object> option = Predef$.MODULE$.refArrayOps(array).find(new TemplateArgExpander.NonNullFunction());
                if (option instanceof Some) {
                    Some some = (Some) option;
                    Object el = some.x();
                    elementClass = el.getClass();
                } 
            } else {
                elementClass = first.getClass();
            }
        }
        return elementClass;
    }

    private ArrayElementClass() {
        instance = this;        
        new TemplateArgExpander.ToArrayFunction();
    }

}
