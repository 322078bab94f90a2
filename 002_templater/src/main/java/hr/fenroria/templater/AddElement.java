/*
 * Appends each element it receives to the caller's list, which is mutated in place, and returns
 * the boxed result of add.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AddElement extends AbstractFunction1<Element, Object> implements Serializable {
    private final ArrayList list;

    @Override
    public final Object apply(Element el) {
        return BoxesRunTime.boxToBoolean(this.list.add(el));
    }

    public AddElement(ArrayList list) {
        this.list = list;
    }
}
