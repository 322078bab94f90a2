package hr.fenroria.templater;

import org.w3c.dom.Attr;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Scala callback that writes each string it receives into the captured attribute, replacing its
 * value.
 */
final class AttributeValueWriter extends AbstractFunction1<String, BoxedUnit> implements Serializable {
    private final Attr attr;

    @Override
    public final BoxedUnit apply(String v1) {
        // A non-String argument fails here with ClassCastException.
        this.attr.setValue(v1);
        return BoxedUnit.UNIT;
    }

    public AttributeValueWriter(Attr attr2) {
        this.attr = attr2;
    }
}
