/*
 * Renumbers list definitions in a WordprocessingML-style numbering part so that paragraphs brought
 * in from other parts keep distinct numbering. The constructor indexes the optional source's num
 * and abstractNum elements, recording the highest ids and the last element of each kind.
 * indexElements then gives each distinct paragraph label a cloned num, and for body content a
 * cloned abstractNum with a fresh hex nsid. It rewrites each paragraph's numId to the new value.
 * Counters, anchors and maps are mutable instance state shared across calls, so calls must run in
 * document order on one instance; appendIndex separately adds a style fragment to the first source
 * once.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.MatchError;
import scala.None$;
import scala.Option;
import scala.Some;
import scala.Tuple2;
import scala.Tuple4;
import scala.collection.TraversableLike;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class NumberingMerger {
  /**
   * Used only by appendIndex to parse the style fragment bytes.
   */
  private final OpcPackage context;
  /**
   * When empty, no indexing happens in the constructor and indexElements does nothing.
   */
  private final Option<TemplateSource> source;
  private final ArrayList<TemplateSource> sources;
  /**
   * Looked up by paragraph style value in refersToKnownPage, lookupPageNumber and lookupPageName.
   */
  public final HashMap<String, PageEntry> pageEntries;
  public final HashMap<String, ItemRef> itemRefs;
  public final HashMap<String, SectionRef> sectionRefs;
  final HashSet<String> usedIds;
  /**
   * Highest numId seen or assigned; each new clone takes maxItemNumber + 1, so ids stay unique
   * across calls.
   */
  public int maxItemNumber;
  public int maxSectionNumber;
  /**
   * Anchor for inserting cloned num elements; each clone becomes the new anchor so later clones
   * are placed next to it.
   */
  public Element lastItem;
  public Element lastSection;
  /**
   * Last value used for generated nsid ids, seeded from the last non-empty nsid in the source and
   * advanced before each new id.
   */
  long idCounter;
  boolean fragmentAppended;

  public NumberingMerger(OpcPackage context, Option<TemplateSource> source, ArrayList<TemplateSource> sources) {
    this.context = context;
    this.source = source;
    this.sources = sources;

    pageEntries = new HashMap<String, PageEntry>();
    itemRefs = new HashMap<String, ItemRef>();
    sectionRefs = new HashMap<String, SectionRef>();
    usedIds = new HashSet<String>();
    maxItemNumber = 0;
    maxSectionNumber = 0;
    idCounter = 0;
    fragmentAppended = false;

    // ListStyleCollector receives this merger and each source in turn, before the source's own
    // numbering is indexed.
    RichList.ListOps.forEach(TextUtil.identityList(sources), new ListStyleCollector(this));

    if (source.isDefined()) {
      ArrayList<Element> items = XmlUtil.INSTANCE.getElementsByName(source.get().getRootElement(), WordXmlNames.INSTANCE.num);
      for (Element item : items) {
        ItemRef ref = new ItemRef(item);
        // A num without a numId attribute is not indexed, but it still becomes lastItem, so it can
        // anchor clones.
        if (ref.id.length() != 0) {
          itemRefs.put(ref.id, ref);
          if (ref.getId() > maxItemNumber) {
            maxItemNumber = ref.getId();
          }
        }
        lastItem = item;
      }
      // Same pass for abstractNum elements, keyed by their abstractNumId attribute; the last keyed
      // element with a non-empty nsid seeds idCounter.
      ArrayList<Element> sections = XmlUtil.INSTANCE.getElementsByName(source.get().getRootElement(), WordXmlNames.INSTANCE.abstractNum);
      String idCounterHex = "";
      for (Element section : sections) {
        SectionRef ref = new SectionRef(section);
        if (ref.key.length() != 0) {
          sectionRefs.put(ref.key, ref);
          if (ref.getNumber() > maxSectionNumber) {
            maxSectionNumber = ref.getNumber();
          }
          if (ref.getName().length() != 0) {
            idCounterHex = ref.getName();
          }
        }
        // Each level child of every abstract numbering element is handed to LevelStyleRecorder, whether
        // or not the element has a key.
        RichList.ListOps.forEach(TextUtil.identityList(RichNode.NodeOps.childrenNamed(XmlUtil.asNode((Node) section), WordXmlNames.INSTANCE.level)), new LevelStyleRecorder(this));
        lastSection = section;
      }
      // The nsid is read as base 16, e.g. "0A1B2C3D" gives 169552957; if parsing throws, idCounter
      // keeps its value of 0.
      if (idCounterHex.length() != 0) {
        try {
          idCounter = Long.parseLong(idCounterHex, 16);
        } catch (Throwable ignore) {
        }
      }
    }

  }

  /**
   * False for an absent element; otherwise defers to refersToKnownPage.
   */
  public final boolean isPageRef(Element fld) {
    if (ElementUtil.isAbsent(fld)) {
      return false;
    }
    return refersToKnownPage(ElementUtil.same(fld));
  }

  /**
   * True when the paragraph properties carry numbering properties, or when the paragraph style
   * value is a key of pageEntries; false without paragraph properties.
   */
  public final boolean refersToKnownPage(Element fld) {
    Element pPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) fld), WordXmlNames.INSTANCE.paragraphProps);
    if (ElementUtil.isPresent(pPr)) {
      Element numPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(pPr)), WordXmlNames.INSTANCE.numberingProps);
      if (ElementUtil.isPresent(numPr)) {
        return true;
      } else {
        Element style = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(pPr)), WordXmlNames.INSTANCE.paragraphStyle);
        if (ElementUtil.isPresent(style) && pageEntries.containsKey(ElementUtil.same(style).getAttribute(WordXmlNames.INSTANCE.value))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the level index value when numbering properties have a level child whose value parses
   * to a number. A value that parses to -1 gives None rather than falling back to the style.
   * Without numbering properties or a level child, the result comes from the paragraph style's
   * page entry.
   */
  public final Option<Object> findItemNumber(Element fld) {
    if (ElementUtil.isAbsent(fld)) {
      return (Option) None$.MODULE$;
    }
    Element pPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(fld)), WordXmlNames.INSTANCE.paragraphProps);
    if (ElementUtil.isPresent(pPr)) {
      Element numPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(pPr)), WordXmlNames.INSTANCE.numberingProps);
      if (ElementUtil.isPresent(numPr)) {
        Element level = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(numPr)), WordXmlNames.INSTANCE.levelIndex);
        if (ElementUtil.isPresent(level)) {
          String val = ElementUtil.same(level).getAttribute(WordXmlNames.INSTANCE.value);
          int parsed = DocxUtils.parseDigitsInRange(0, val, val.length());
          if (parsed == -1) {
            return (Option) None$.MODULE$;
          } else {
            return new Some<Object>(parsed);
          }
        } else {
          return lookupPageNumber(ElementUtil.same(pPr));
        }
      } else {
        return lookupPageNumber(ElementUtil.same(pPr));
      }
    }
    return (Option) None$.MODULE$;
  }

  /**
   * Yields the page entry's number for the paragraph style value, or None when there is no style
   * or no entry.
   */
  private Option<Object> lookupPageNumber(Element pPr) {
    Element style = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) pPr), WordXmlNames.INSTANCE.paragraphStyle);
    if (ElementUtil.isAbsent(style)) {
      return (Option) None$.MODULE$;
    }
    PageEntry ref = pageEntries.get(ElementUtil.same(style).getAttribute(WordXmlNames.INSTANCE.value));
    if (ref != null) {
      return ref.number;
    }
    return (Option) None$.MODULE$;
  }

  /**
   * Like lookupPageNumber but yields the entry's name, with "" for no style or no entry.
   */
  private String lookupPageName(Element pPr) {
    Element style = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) pPr), WordXmlNames.INSTANCE.paragraphStyle);
    if (ElementUtil.isAbsent(style)) {
      return "";
    }
    PageEntry ref = pageEntries.get(ElementUtil.same(style).getAttribute(WordXmlNames.INSTANCE.value));
    if (ref != null) {
      return ref.name;
    }
    return "";
  }

  /**
   * Prefers the numId value inside numbering properties and otherwise uses the style's page entry
   * name. The properties child is fetched with requireChild, unlike readPageName, which returns ""
   * when properties are missing.
   */
  public final String resolveName(Element paragraph) {
    String name = "";
    Element pPr = RichNode.NodeOps.requireChild(XmlUtil.asNode((Node) paragraph), WordXmlNames.INSTANCE.paragraphProps);
    Element numPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) pPr), WordXmlNames.INSTANCE.numberingProps);
    if (ElementUtil.isPresent(numPr)) {
      Element numId = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(numPr)), WordXmlNames.INSTANCE.numId);
      if (ElementUtil.isPresent(numId)) {
        name = ElementUtil.same(numId).getAttribute(WordXmlNames.INSTANCE.value);
      } else {
        name = lookupPageName(pPr);
      }
    } else {
      name = lookupPageName(pPr);
    }
    return name;
  }

  /**
   * Only reads the numId value; it never consults page entries, so style-only paragraphs yield "".
   */
  public static String readPageName(Element paragraph) {
    String name = "";
    Element pPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) paragraph), WordXmlNames.INSTANCE.paragraphProps);
    if (ElementUtil.isPresent(pPr)) {
      Element numPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(pPr)), WordXmlNames.INSTANCE.numberingProps);
      if (ElementUtil.isPresent(numPr)) {
        Element numId = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(numPr)), WordXmlNames.INSTANCE.numId);
        if (ElementUtil.isPresent(numId)) {
          name = ElementUtil.same(numId).getAttribute(WordXmlNames.INSTANCE.value);
        }
      }
    }
    return name;
  }

  /**
   * Per-call state: numbersByLabel and the lazily built numbersBySection map are fresh on each
   * call. A label repeated in a later call therefore gets another clone and number.
   */
  public final void indexElements(ArrayList<Element> list, final boolean isBody) {
    final VolatileByteRef numbersBySection$lzy = VolatileByteRef.create((byte) 0);
    boolean isDefined = source.isDefined();
    if (isDefined) {
      ArrayList<Element> paras = new ArrayList<Element>();
      // Collects paragraph elements under the given elements, then keeps only those
      // refersToKnownPage accepts.
      XmlUtil.INSTANCE.collectByName(list, WordXmlNames.INSTANCE.paragraph, paras);
      paras = RichList.ListOps.filter(TextUtil.identityList(paras), new AbstractFunction1<Element, Object>() {
        public Object apply(Element p) {
          return refersToKnownPage(p);
        }
      });
      if (!paras.isEmpty()) {
        final ObjectRef numbersBySection = ObjectRef.zero();
        final HashMap<String, Integer> numbersByLabel = new HashMap<String, Integer>();
        // The pipeline pairs each paragraph with its resolved name, keeps those KnownItemRefFilter
        // accepts, and pairs them with an ItemRef. ItemRefHasContentFilter filters again,
        // SectionRefPairer adds an optional SectionRef, and the nested tuples are flattened into
        // (paragraph, name, item, section).
        ArrayBuffer entries = (ArrayBuffer) ((TraversableLike) ((TraversableLike) ((TraversableLike) RichList.ListOps
            .toArrayBuffer(TextUtil.identityList(paras))
            .map(new AbstractFunction1<Element, Tuple2<Element, String>>() {
              public Tuple2<Element, String> apply(Element paragraph) {
                String n = resolveName(paragraph);
                return new Tuple2<Element, String>(paragraph, n);
              }
            }, ArrayBuffer$.MODULE$.canBuildFrom()))
            .withFilter(new KnownItemRefFilter(this))
            .map(new ItemRefPairer(this), ArrayBuffer$.MODULE$.canBuildFrom()))
            .withFilter(new ItemRefHasContentFilter())
            .map(new SectionRefPairer(this, isBody), ArrayBuffer$.MODULE$.canBuildFrom()))
            .map(new AbstractFunction1<Tuple2<Tuple2<Tuple2<Element, String>, ItemRef>, Option<SectionRef>>, Tuple4<Element, String, ItemRef, Option<SectionRef>>>() {
              @Override
              public Tuple4<Element, String, ItemRef, Option<SectionRef>> apply(
                  Tuple2<Tuple2<Tuple2<Element, String>, ItemRef>, Option<SectionRef>> items) {
                // A malformed tuple throws MatchError instead of producing a partial entry.
                if (items != null && items._1() != null && items._1()._1() != null) {
                  return new Tuple4<Element, String, ItemRef, Option<SectionRef>>(items._1()._1()._1(), items._1()._1()._2(), items._1()._2(), items._2());
                }
                throw new MatchError(items);
              }
            }, ArrayBuffer$.MODULE$.canBuildFrom());
        entries
            .foreach(new AbstractFunction1<Tuple4<Element, String, ItemRef, Option<SectionRef>>, BoxedUnit>() {
              @Override
              public BoxedUnit apply(Tuple4<Element, String, ItemRef, Option<SectionRef>> arg0) {
                if (arg0 == null) {
                  throw new MatchError(arg0);
                }
                int itemNumber;
                // Paragraphs sharing a name share one clone. E.g. with maxItemNumber 5 and names
                // "3", "3", "7", both "3" paragraphs get 6 and "7" gets 7.
                if (numbersByLabel.containsKey(arg0._2())) {
                  itemNumber = numbersByLabel.get(arg0._2());
                } else {
                  maxItemNumber++;
                  itemNumber = maxItemNumber;
                  numbersByLabel.put(arg0._2(), itemNumber);
                  // The deep clone copies the matched num, including its abstractNumId child; only
                  // the numId attribute is changed here.
                  Element item = RichNode.NodeOps.asElement(XmlUtil.asNode(arg0._3().element.cloneNode(true)));
                  RichNode.NodeOps.insertElementBefore(XmlUtil.asNode((Node) lastItem), item);
                  lastItem = item;
                  item.setAttribute(WordXmlNames.INSTANCE.numId, Integer.valueOf(itemNumber).toString());
                  // Abstract definitions are cloned only for body content with a paired
                  // SectionRef; otherwise the clone keeps pointing at the original abstract
                  // number.
                  if (isBody && arg0._4().isDefined()) {
                    SectionRef origSection = arg0._4().get();
                    int abstractNumber;
                    // One abstractNum clone per source key within this call, numbered from
                    // maxSectionNumber + 1.
                    if (getMap(numbersBySection, numbersBySection$lzy).containsKey(origSection.key)) {
                      abstractNumber = BoxesRunTime.unboxToInt(getMap(numbersBySection, numbersBySection$lzy).get(origSection.key));
                    } else {
                      abstractNumber = maxSectionNumber + 1;
                      maxSectionNumber = abstractNumber;
                      getMap(numbersBySection, numbersBySection$lzy).put(origSection.key, abstractNumber);
                      Element section = RichNode.NodeOps.asElement(XmlUtil.asNode(origSection.element.cloneNode(true)));
                      RichNode.NodeOps.insertElementBefore(XmlUtil.asNode((Node) lastSection), section);
                      lastSection = section;
                      section.setAttribute(WordXmlNames.INSTANCE.abstractNumId, Integer.valueOf(abstractNumber).toString());
                      // Only abstractNums that had an nsid get a new one, so the copy does not
                      // repeat the source's id.
                      if (origSection.getName().length() != 0) {
                        // next eight-digit hex id not yet in use
                        String idHex;
                        do {
                          idCounter += 1;
                          // Zero-padding then keeping the last eight characters gives a fixed
                          // width. E.g. idCounter 0x1b builds "00000001b" and keeps "0000001b";
                          // values above eight hex digits keep only their low eight digits.
                          String tmpHex = new StringBuilder().append("0000000").append(Long.toHexString(idCounter)).toString();
                          idHex = tmpHex.substring(tmpHex.length() - 8, tmpHex.length() - 0);
                        } while (usedIds.contains(idHex));

                        Element nsid = RichNode.NodeOps.requireChild(XmlUtil.asNode((Node) section), WordXmlNames.INSTANCE.nsid);
                        nsid.setAttribute(WordXmlNames.INSTANCE.value, idHex);
                      }
                      // Built after the abstractNumId attribute is set, so the new SectionRef is
                      // keyed by the new number.
                      SectionRef ref = new SectionRef(section);
                      sectionRefs.put(ref.key, ref);
                    }
                    // lastItem is now the num cloned above, so this points its abstractNumId child
                    // at the new abstract number.
                    RichNode.NodeOps.requireChild(XmlUtil.asNode((Node) lastItem), WordXmlNames.INSTANCE.abstractNumId).setAttribute(WordXmlNames.INSTANCE.value, Integer.valueOf(abstractNumber).toString());
                  }
                  // The numId attribute was set above, so this entry is registered under the new
                  // id.
                  ItemRef ref = new ItemRef(item);
                  itemRefs.put(ref.id, ref);
                }
                // Runs for every entry, new or repeated, rewriting the paragraph's own numId value
                // when present.
                Element fld = arg0._1();
                Element pPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) fld), WordXmlNames.INSTANCE.paragraphProps);
                if (ElementUtil.isPresent(pPr)) {
                  Element numPr = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(pPr)),
                      WordXmlNames.INSTANCE.numberingProps);
                  if (ElementUtil.isPresent(numPr)) {
                    Element numId = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) ElementUtil.same(numPr)),
                        WordXmlNames.INSTANCE.numId);
                    if (ElementUtil.isPresent(numId)) {
                      ElementUtil.same(numId).setAttribute(WordXmlNames.INSTANCE.value, Integer.valueOf(itemNumber).toString());
                    }
                  }
                }
                return BoxedUnit.UNIT;
              }
            });
      }
    }
  }

  /**
   * Runs at most once per instance and does nothing while sources is empty. It parses the style
   * bytes, deep-imports the root into the first source's document and appends it to that
   * document's root.
   */
  public final void appendIndex() {
    if (!fragmentAppended && !sources.isEmpty()) {
      TemplateSource sink = (TemplateSource) RichList.ListOps.head(TextUtil.identityList(sources));
      Document document = sink.getDocument();
      Document frag = context.parseXml(HyperlinkStyle.INSTANCE.styleBytes);
      org.w3c.dom.Node imported = document.importNode(frag.getDocumentElement(), true);
      document.getDocumentElement().appendChild(imported);
      fragmentAppended = true;
    }
  }

  /**
   * Bit 1 of state records creation; the check inside the lock keeps concurrent first callers from
   * each creating a map.
   */
  private final HashMap createMap(ObjectRef ref, VolatileByteRef state) {
    synchronized (this) {
      if ((byte) (state.elem & 1) == 0) {
        ref.elem = new HashMap<>();
        state.elem |= 1;
      }
    }
    return (HashMap) ref.elem;
  }

  // lazily created map from source abstract numbering keys to their new numbers
  public final HashMap getMap(ObjectRef ref, VolatileByteRef state) {
    // Fast path skips the lock once bit 1 is set.
    if ((byte) (state.elem & 1) == 0) {
      return createMap(ref, state);
    }
    return (HashMap) ref.elem;
  }

  /**
   * number and name are returned by the page lookups; fixed is only stored here.
   */
  public static final class PageEntry {
    final Option<Object> number;
    final java.lang.String name;
    final boolean fixed;

    public PageEntry(Option<Object> number, String name, boolean fixed) {
      this.number = number;
      this.name = name;
      this.fixed = fixed;
    }
  }

  /**
   * Wraps a num element; id is its raw numId attribute, "" when absent.
   */
  public static final class ItemRef {
    final Element element;
    final String id;
    private int id$lzy;
    String label;
    /**
     * Bit 1 marks id$lzy as parsed, bit 2 marks label as loaded.
     */
    volatile byte bitmap$0;

    public ItemRef(Element element) {
      this.element = element;
      this.id = element.getAttribute(WordXmlNames.INSTANCE.numId);
    }

    /**
     * Parses id once under the lock with DocxUtils.parseInt and caches the result.
     */
    private int parseId() {
      if ((bitmap$0 & 1) == 0) {
        synchronized (this) {
          if ((bitmap$0 & 1) == 0) {
            int obj = DocxUtils.parseInt(id);
            id$lzy = obj;
            bitmap$0 = (byte) (bitmap$0 | 1);
          }
        }
      }
      return id$lzy;
    }

    public final int getId() {
      if ((bitmap$0 & 1) == 0) {
        return parseId();
      } else {
        return id$lzy;
      }
    }

    /**
     * Reads the value of the element's abstractNumId child once and caches it, "" when that child
     * is absent.
     */
    final String getLabel() {
      if ((bitmap$0 & 2) == 0) {
        synchronized (this) {
          if ((bitmap$0 & 2) == 0) {
            Element abstractNumId = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) element), WordXmlNames.INSTANCE.abstractNumId);
            String obj = ElementUtil.isPresent(abstractNumId) ? ElementUtil.same(abstractNumId).getAttribute(WordXmlNames.INSTANCE.value) : "";
            label = obj;
            bitmap$0 = (byte) (bitmap$0 | 2);
          }
        }
      }
      return label;
    }

  }

  /**
   * Wraps an abstractNum element; key is its abstractNumId attribute, "" when absent.
   */
  public static final class SectionRef {
    final Element element;
    final String key;
    private int cachedNumber;
    /**
     * Bit 1 marks cachedNumber as set, bit 2 marks name as loaded.
     */
    private volatile byte cacheFlags;
    private String name;

    public SectionRef(Element element) {
      this.element = element;
      this.key = element.getAttribute(WordXmlNames.INSTANCE.abstractNumId);
    }

    /**
     * Parses key once with DocxUtils.parseInt; getNumber drives maxSectionNumber in the
     * constructor.
     */
    private int parseNumber() {
      if ((cacheFlags & 1) == 0) {
        synchronized (this) {
          if ((cacheFlags & 1) == 0) {
            int parsed = DocxUtils.parseInt(key);
            cachedNumber = parsed;
            cacheFlags = (byte) (cacheFlags | 1);
          }
        }
      }
      return cachedNumber;
    }

    public final int getNumber() {
      if ((cacheFlags & 1) == 0) {
        return parseNumber();
      } else {
        return cachedNumber;
      }
    }

    /**
     * Caches the nsid child's value, or "" when there is no nsid; the constructor and
     * indexElements check it for emptiness.
     */
    private String loadName() {
      if ((cacheFlags & 2) == 0) {
        synchronized (this) {
          if ((cacheFlags & 2) == 0) {
            Element nsid = RichNode.NodeOps.firstChildNamed(XmlUtil.asNode((Node) element), WordXmlNames.INSTANCE.nsid);
            String loaded = ElementUtil.isPresent(nsid)
                ? ElementUtil.same(nsid).getAttribute(WordXmlNames.INSTANCE.value)
                : "";
            name = loaded;
            cacheFlags = (byte) (cacheFlags | 2);
          }
        }
      }
      return name;
    }

    public final String getName() {
      if ((cacheFlags & 2) == 0) {
        return loadName();
      } else {
        return name;
      }
    }

  }
}
