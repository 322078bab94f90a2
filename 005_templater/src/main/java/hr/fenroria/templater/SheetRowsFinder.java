/*
 * Maps a part to a buffer of its root's child elements that TypeAttributeMatcher accepts, each
 * mapped through ElementIdentity; SheetBundleLinker flat-maps it over an optional part to get the
 * elements it relinks.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1;

final class SheetRowsFinder extends AbstractFunction1<PackagePart, ArrayBuffer<Element>> implements Serializable {
    @Override
    public final ArrayBuffer<Element> apply(PackagePart part) {
        return (ArrayBuffer) ListOps.toArrayBuffer(TextUtils.asArrayList(XmlElements.childElementsWhere(DocxXmlUtils.asNode((Node) part.getRootElement()), new TypeAttributeMatcher()))).map(new ElementIdentity(), ArrayBuffer$.MODULE$.canBuildFrom());
    }

    public SheetRowsFinder() {
    }
}
