/*
 * Resolves a relationship element to the part whose value matches the file name in its Target
 * attribute. It returns zero or one parts as an Iterable, so flatMap drops targets that do not
 * resolve.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TargetLookup extends AbstractFunction1<Element, scala.collection.Iterable<DocumentPart>> implements Serializable {
    private final scala.collection.Iterable parts;

    @Override
    public final scala.collection.Iterable<DocumentPart> apply(Element r) {
        String target = DocxXmlUtils.fileName(r.getAttribute("Target"));
        return Option$.MODULE$.option2Iterable(parts.find(new ValueMatcher(target)));
    }

    public TargetLookup(scala.collection.Iterable parts) {
        this.parts = parts;
    }
}
