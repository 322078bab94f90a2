/*
 * Scans the w:style children of a template source's root and derives list-numbering entries for
 * paragraph styles, writing them into the owning document's pageEntries. A style qualifies when it
 * has a non-empty id, a w:pPr with a w:numPr inside, and a w:basedOn parent that is either already
 * in pageEntries or is ListParagraph. A qualifying style takes its parent's name and number, then
 * overrides them with its own numId and ilvl. Styles are handled in document order, so a parent is
 * inherited only if it was recorded earlier in this scan or before it began.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.Tuple3;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class ListStyleCollector extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
    private final DocxDocument owner;

    @Override
    public final BoxedUnit apply(TemplateSource v1) {
        TemplateSource source = v1;
        DocxDocument outer = owner;
        Template.DomUtil domUtil = Template.DomUtil.instance;
        DocxXmlUtils docxUtils = DocxXmlUtils.instance;
        // Only direct style children of the root are visited; the index is advanced before any
        // continue, so a skipped style cannot stall the loop.
        ArrayList styles = Template.DomUtil.childrenNamed(DocxXmlUtils.asNode(source.getRootElement()), WordXmlNames.instance.style);
        int index = 0;
        while (index < styles.size()) {
            Element element = (Element) styles.get(index);
            index++;
            String attribute;
            // Any style id containing Hyperlink sets fragmentAppended, regardless of the numbering
            // checks below; per the DOM API, getAttribute gives an empty id when the attribute is
            // missing.
            if ((attribute = element.getAttribute(WordXmlNames.instance.styleId)).contains("Hyperlink")) {
                outer.fragmentAppended = true;
            }
            Template.DomUtil domUtil2 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
            Tuple2 tuple = new Tuple2(new ElementKey(Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(element), WordXmlNames.instance.paragraphProps)), attribute);
            ElementUtil elementUtil = ElementUtil.instance;
            // Styles without a w:pPr, or with an empty id, are skipped, because the id becomes the
            // pageEntries key.
            if (ElementUtil.isPresent(((ElementKey) tuple._1()).element) && ((String) tuple._2()).length() > 0) {
                Template.DomUtil domUtil3 = Template.DomUtil.instance;
                DocxXmlUtils docxUtils3 = DocxXmlUtils.instance;
                ElementKey basedOnKey = new ElementKey(Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(element), WordXmlNames.instance.basedOn));
                Template.DomUtil domUtil4 = Template.DomUtil.instance;
                DocxXmlUtils docxUtils4 = DocxXmlUtils.instance;
                ElementUtil elementUtil2 = ElementUtil.instance;
                // The numbering properties are looked up under pPr, whereas basedOn is looked up
                // as a direct child of the style element.
                Tuple2 tuple1 = new Tuple2(basedOnKey, new ElementKey(Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(((ElementKey) tuple._1()).element)), WordXmlNames.instance.numberingProps)));
                ElementUtil elementUtil3 = ElementUtil.instance;
                // A style needs both a basedOn and a numPr; lacking either leaves pageEntries
                // unchanged.
                if (ElementUtil.isPresent(((ElementKey) tuple1._1()).element)) {
                    ElementUtil elementUtil4 = ElementUtil.instance;
                    if (ElementUtil.isPresent(((ElementKey) tuple1._2()).element)) {
                        ElementUtil elementUtil5 = ElementUtil.instance;
                        String attribute1 = ElementUtil.same(((ElementKey) tuple1._1()).element).getAttribute(WordXmlNames.instance.value);
                        DocxDocument.PageEntry entry;
                        // The parent's entry supplies the starting name and number. Without one,
                        // the defaults are an empty name and no number, and the style proceeds
                        // only if its parent is ListParagraph. For example, a style based on
                        // Heading1 with no recorded entry is skipped.
                        Tuple3 tuple2 = (entry = outer.pageEntries.get(attribute1)) == null ? new Tuple3("", None$.MODULE$, BoxesRunTime.boxToBoolean(attribute1 != null && attribute1.equals("ListParagraph"))) : new Tuple3(entry.name, entry.number, BoxesRunTime.boxToBoolean(true));
                        Tuple3 tuple3;
                        String s = (String) (tuple3 = new Tuple3(tuple2._1(), tuple2._2(), tuple2._3()))._1();
                        Option option = (Option) tuple3._2();
                        if (BoxesRunTime.unboxToBoolean(tuple3._3())) {
                            Template.DomUtil domUtil5 = Template.DomUtil.instance;
                            DocxXmlUtils docxUtils5 = DocxXmlUtils.instance;
                            ElementUtil elementUtil6 = ElementUtil.instance;
                            Element ilvlElement = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(((ElementKey) tuple1._2()).element)), WordXmlNames.instance.ilvl);
                            ElementUtil elementUtil7 = ElementUtil.instance;
                            // A missing ilvl, or one whose w:val does not parse to a non-negative
                            // value, keeps the inherited number.
                            if (ElementUtil.isPresent(ilvlElement)) {
                                ElementUtil elementUtil8 = ElementUtil.instance;
                                String attribute2 = ElementUtil.same(ilvlElement).getAttribute(WordXmlNames.instance.value);
                                int parsed;
                                if ((parsed = DocxUtils.parseDigitsInRange(0, attribute2, attribute2.length())) >= 0) {
                                    option = new Some(BoxesRunTime.boxToInteger(parsed));
                                    BoxedUnit unit = BoxedUnit.UNIT;
                                } else {
                                    BoxedUnit unit = BoxedUnit.UNIT;
                                }
                            } else {
                                BoxedUnit unit = BoxedUnit.UNIT;
                            }
                            Template.DomUtil domUtil6 = Template.DomUtil.instance;
                            DocxXmlUtils docxUtils6 = DocxXmlUtils.instance;
                            ElementUtil elementUtil9 = ElementUtil.instance;
                            Element numIdElement = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(((ElementKey) tuple1._2()).element)), WordXmlNames.instance.numId);
                            ElementUtil elementUtil10 = ElementUtil.instance;
                            // A present numId replaces the inherited name with its w:val, which is
                            // empty if that attribute is absent.
                            if (ElementUtil.isPresent(numIdElement)) {
                                ElementUtil elementUtil11 = ElementUtil.instance;
                                s = ElementUtil.same(numIdElement).getAttribute(WordXmlNames.instance.value);
                                BoxedUnit unit = BoxedUnit.UNIT;
                            } else {
                                BoxedUnit unit = BoxedUnit.UNIT;
                            }
                            // The entry is keyed by this style's own id and flagged true,
                            // overwriting any entry already stored for that id, such as one made
                            // by LevelStyleRecorder.
                            outer.pageEntries.put(tuple._2(), new DocxDocument.PageEntry(option, s, true));
                            continue;
                        }
                        BoxedUnit unit = BoxedUnit.UNIT;
                        continue;
                    }
                }
                BoxedUnit unit = BoxedUnit.UNIT;
                continue;
            }
            BoxedUnit unit = BoxedUnit.UNIT;
        }
        return BoxedUnit.UNIT;
    }

    public ListStyleCollector(DocxDocument outer) {
        super();
        owner = outer;
    }
}
