/*
 * Takes one paragraph element and works out, once and in the constructor, its ancestor chain, its
 * numbering, body and parent child elements, an optional frame sheet, whether it counts as a list
 * paragraph and at what level, and the names used to key it. ParagraphKind supplies the two kind
 * values, and the kind passed in chooses which list test applies. Every other field is derived
 * from the element and the two options, so the constructor's steps must keep their order: later
 * steps read fields set by earlier ones.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Enumeration;
import scala.None$;
import scala.Option;
import scala.Some;
import scala.Tuple2;
import scala.Tuple2$mcZI$sp;

final class ParagraphInfo {
    final Element element;
    final Enumeration.Value kind;
    /**
     * Holds Some only when frameOption wraps a ValuedPart whose value is a TemplateSheet. Any
     * other wrapper or value gives None.
     */
    final Option<TemplateSheet> frame;
    private Option<String[]> explicitNames;
    final boolean hasExplicitNames;
    /**
     * The list returned by ancestorElements, in reversed order. fourthChild reads index 3 of this
     * list.
     */
    final ArrayList<Element> children;

    final Element numberingElement;
    final Element bodyElement;
    /**
     * Null whenever bodyElement is absent. Otherwise it is the parent-named child of bodyElement,
     * which may itself be absent.
     */
    final Element parentElement;
    private final Tuple2<Object, Object> flags;
    final boolean isList;
    private final int level;

    /**
     * Some only when children has more than three entries. For example, four entries give
     * Some(children.get(3)).
     */
    final Option<Element> fourthChild;
    /**
     * The names that key this paragraph, chosen by the priority order in the last step of the
     * constructor.
     */
    final String[] texts;

    /**
     * An enumeration with two values. Value() numbers them in creation order, so first gets id 0
     * and second gets id 1.
     */
    public static final class ParagraphKind extends Enumeration {
        public static ParagraphKind INSTANCE;
        final Enumeration.Value first;
        final Enumeration.Value second;

        public ParagraphKind() {
            INSTANCE = this;
            this.first = Value();
            this.second = Value();
        }

        static {
            // Creating an instance when the class loads sets INSTANCE, so
            // ParagraphKind.INSTANCE.first can be read without explicit setup.
            new ParagraphKind();
        }
    }

    public ParagraphInfo(Element element, Option<String[]> explicitNames, Option<WrappedElement> frameOption, Enumeration.Value kind) {
        this.element = element;
        this.kind = kind;
        Option<TemplateSheet> initialFrame;
        if (frameOption.isEmpty()) {
            initialFrame = (Option) None$.MODULE$;
        } else {
            WrappedElement wrapper = frameOption.get();
            // A frame is taken only from a ValuedPart holding a TemplateSheet. Other
            // WrappedElement types yield no frame.
            if (wrapper instanceof ValuedPart) {
                Object value = ((ValuedPart<?>) wrapper).value;
                if (value instanceof TemplateSheet) {
                    TemplateSheet sheet = (TemplateSheet) value;
                    initialFrame = new Some<TemplateSheet>(sheet);
                } else {
                    initialFrame = (Option) None$.MODULE$;
                }
            } else {
                initialFrame = (Option) None$.MODULE$;
            }
        }
        this.frame = initialFrame;
        this.explicitNames = explicitNames;
        this.hasExplicitNames = explicitNames.isEmpty();
        this.children = ListUtil.reversed(TextUtil.identityList(Template.DomUtil.ancestorElements(DocxXmlUtils.asNode(element))));
        this.numberingElement = Template.DomUtil.selectChild(DocxXmlUtils.asNode(element), WordNames.names.numbering);
        this.bodyElement = Template.DomUtil.selectChild(DocxXmlUtils.asNode(element), WordNames.names.body);
        this.parentElement = ElementUtil.isPresent(this.bodyElement)
            ? Template.DomUtil.selectChild(DocxXmlUtils.asNode(ElementUtil.same(this.bodyElement)), WordNames.names.parent)
            : null;
        Tuple2<Object, Object> rawFlags;
        // List detection runs only when there is no body element, a numbering element exists, and
        // its parent has the numberingParent name. Any other case gives flags (false, 0).
        if (ElementUtil.isAbsent(this.bodyElement) && ElementUtil.isPresent(this.numberingElement)
                && ElementUtil.same(this.numberingElement).getParentNode().getNodeName().equals(WordNames.names.numberingParent)) {
            Element levelParent = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(this.numberingElement)), WordNames.names.level);
            Enumeration.Value first = ParagraphKind.INSTANCE.first;
            // The first kind inspects the grandparent of the numbering element. It follows the
            // frame, textBox and placeholder chain, and each step becomes null once an earlier
            // step is absent.
            if (kind == null ? first == null : kind.equals(first)) {
                Element lvlParent = Template.DomUtil.asElement(DocxXmlUtils.asNode(ElementUtil.same(this.numberingElement).getParentNode().getParentNode()));
                Element framePr = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(lvlParent), WordNames.names.frame);
                Element textBox = ElementUtil.isPresent(framePr)
                    ? Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(framePr)), WordNames.names.textBox)
                    : null;
                Element placeholder = ElementUtil.isPresent(textBox)
                    ? Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(textBox)), WordNames.names.placeholder)
                    : null;
                Attr typeAttr = ElementUtil.isPresent(placeholder) ? ElementUtil.same(placeholder).getAttributeNode("type") : null;
                Element lvlChild = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(this.numberingElement).getParentNode()), WordNames.names.level);
                // When no level child is present, the level defaults to 0. For example, lvl="2"
                // gives 2.
                int lvl = ElementUtil.isPresent(lvlChild) ? DocxUtils.parseInt(ElementUtil.same(lvlChild).getAttribute("lvl")) : 0;
                boolean matches = false;
                // Only a grandparent named sdt can match. It needs either a body-type placeholder
                // with no lvlChild under the level child, or no placeholder and no level child
                // while levelParent has a numFmt child.
                if (lvlParent.getNodeName().equals(WordNames.names.sdt)) {
                    // a placeholder without a type attribute counts as a body placeholder
                    boolean bodyType = ElementUtil.isPresent(placeholder) && (typeAttr == null || "body".equals(typeAttr.getValue()));
                    boolean noInlineLevel = ElementUtil.isAbsent(lvlChild) || ElementUtil.isAbsent(Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(lvlChild)), WordNames.names.lvlChild));
                    boolean noBullet = ElementUtil.isAbsent(placeholder);
                    boolean localBullet = ElementUtil.isAbsent(lvlChild);
                    matches = (bodyType && noInlineLevel)
                        || (noBullet && localBullet && ElementUtil.isPresent(levelParent)
                            && ElementUtil.isPresent(Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(levelParent)), WordNames.names.numFmt)));
                }
                rawFlags = new Tuple2<Object, Object>((Object) matches, (Object) lvl);
            } else {
                // For the other kind, the paragraph is a list when levelParent has a numFmt child,
                // and its level is always 0.
                boolean hasNumFmtOnly = ElementUtil.isPresent(levelParent)
                    && ElementUtil.isPresent(Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(levelParent)), WordNames.names.numFmt));
                rawFlags = new Tuple2<Object, Object>((Object) hasNumFmtOnly, (Object) 0);
            }
        } else {
            rawFlags = new Tuple2<Object, Object>((Object) false, (Object) 0);
        }
        // Copies the pair into a tuple with primitive fields, so isList and level are read without
        // unboxing.
        this.flags = new Tuple2$mcZI$sp(rawFlags._1$mcZ$sp(), rawFlags._2$mcI$sp());
        this.isList = flags._1$mcZ$sp();
        this.level = flags._2$mcI$sp();
        this.fourthChild = children.size() > 3 ? new Some<Element>(children.get(3)) : (Option) None$.MODULE$;
        String[] names;
        // Names are chosen in this order: explicit names, then the key of the frame element, then
        // the key of the body element when a parent element exists, then the key of the numbering
        // element for lists, and otherwise the shared empty names.
        if (explicitNames.isDefined()) {
            names = (String[]) explicitNames.get();
        } else if (frame.isDefined()) {
            names = new String[]{DocxXmlUtils.elementKey((Element) frameOption.get())};
        } else if (ElementUtil.isPresent(parentElement)) {
            names = new String[]{DocxXmlUtils.elementKey(ElementUtil.same(this.bodyElement))};
        } else if (isList) {
            names = new String[]{DocxXmlUtils.elementKey(ElementUtil.same(this.numberingElement))};
        } else {
            names = TextUtil.instance.emptyNames;
        }
        this.texts = names;
    }
}
