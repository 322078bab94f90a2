/*
 * Function over DOM elements that wraps each element it receives in a ContentOverride. It appends
 * the wrapper to a list supplied by the caller and returns the boxed result of add.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CollectElements extends AbstractFunction1<Element, Object> implements Serializable {
    private final ArrayList results;

    @Override
    public final Object apply(Element e) {
        return BoxesRunTime.boxToBoolean(this.results.add(new OpenXmlPackage.ContentOverride(e)));
    }

    public CollectElements(ArrayList results) {
        this.results = results;
    }
}
