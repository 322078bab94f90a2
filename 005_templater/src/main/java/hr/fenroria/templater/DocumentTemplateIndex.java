/*
 * Indexes the numbering and style definitions of a DOM-backed document and clones numbering
 * definitions so that matched paragraphs get their own numbering ids. The constructor walks every
 * mainPart source to fill styles, then reads the num and abstractNum elements of parts into
 * paragraphEntries and anchorEntries, recording the highest ids, the last element of each kind and
 * the hex sequence seed. processElements then filters paragraphs through hasKnownStyle and
 * getEffectiveStyle, clones the matching entries after lastParagraph and lastAnchor, and rewrites
 * each paragraph's numId value. All of this state is shared, so the constructor must run before
 * processElements, and repeated calls keep raising the id counters.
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
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.Tuple3;
import scala.Tuple4;
import scala.collection.TraversableLike;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

/**
 * Holds mutable, unsynchronized index state. Every processElements call appends DOM nodes and
 * advances the counters, so the index stays valid only while the documents it wraps are not edited
 * elsewhere.
 */
final class DocumentTemplateIndex {
  /**
   * Optional source whose root holds the num and abstractNum elements. When it is empty, the
   * constructor reads no numbering and processElements does nothing.
   */
  private final Option<DocumentSource> parts;
  /**
   * Sources scanned for style elements. The head is also where appendStylesPart appends the
   * hyperlink style.
   */
  private final scala.collection.Iterable<DocumentSource> mainPart;
  /**
   * Maps a styleId to the numbering it inherits. A style is entered only when its basedOn target
   * was already entered or is "ListParagraph", and its paragraphProps has numberingProps.
   */
  final HashMap<String, StyleEntry> styles;
  /**
   * Keyed by each num element's numId attribute. The constructor fills it, and processElements
   * adds one entry for every clone it creates.
   */
  final HashMap<String, ParagraphEntry> paragraphEntries;
  /**
   * Keyed by each abstractNum element's abstractNumId attribute. processElements adds every anchor
   * clone under its newly assigned id.
   */
  final HashMap<String, AnchorEntry> anchorEntries;
  /**
   * Consulted when generating nsid values, so that a value listed here is never handed out.
   */
  final HashSet<String> usedIds;
  /**
   * Highest parsed numId seen or assigned. The next clone gets this value plus one.
   */
  int maxParagraphId;
  /**
   * Highest parsed abstractNumId seen or assigned. The next anchor clone gets this value plus one.
   */
  int maxAnchorId;
  /**
   * Insertion point for paragraph clones. Each clone becomes the new insertion point, so clones
   * stay in creation order.
   */
  Element lastParagraph;
  /**
   * Insertion point for anchor clones. It advances in the same way as lastParagraph.
   */
  Element lastAnchor;
  /**
   * Seeded from the last non-empty nsid value read as hex, then incremented for each generated
   * identifier.
   */
  long idSequence;
  /**
   * Set when a style id contains "Hyperlink" or once appendStylesPart has added the style. It
   * stops that style from being added twice.
   */
  boolean hasHyperlinks;

  /**
   * Null-guarded form of hasKnownStyle: a null element is never styled.
   */
  public final boolean isStyledElement(Element ee) {
    if (ElementUtil$.isNull(ee)) {
      return false;
    }
    return hasKnownStyle(ElementUtil$.toElement(ee));
  }

  /**
   * Returns true as soon as paragraphProps has a numberingProps child, whatever its content.
   * Otherwise the paragraphStyle val must be a key in styles. If paragraphProps is missing, the
   * result is false.
   */
  public final boolean hasKnownStyle(Element ee) {
    Element pse = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ee), XmlNames$.MODULE$.paragraphProps);

    if (ElementUtil$.isNotNull(pse)) {
      Element numElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(pse)), XmlNames$.MODULE$.numberingProps);
      if (ElementUtil$.isNotNull(numElement)) {
        return true;
      } else {
        Element val = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(pse)), XmlNames$.MODULE$.paragraphStyle);
        if (ElementUtil$.isNotNull(val)) {
          String styleName = ElementUtil$.toElement(val).getAttribute(XmlNames$.MODULE$.val);
          return styles.containsKey(styleName);
        } else {
          return false;
        }
      }
    } else {
      return false;
    }

  }

  /**
   * Checks a direct numberingLevel value under numberingProps first. If that value is missing, it
   * falls back to the numId stored for the paragraph's style. A parsed result of -1 becomes None;
   * for example, a val of "2" yields Some(2).
   */
  public final Option<Object> getNumberingId(Element ee) {
    if (ElementUtil$.isNull(ee)) {
      return (Option) None$.MODULE$;
    } else {
      Element pp = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(ee)), XmlNames$.MODULE$.paragraphProps);
      if (ElementUtil$.isNotNull(pp)) {
        Element numElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(pp)), XmlNames$.MODULE$.numberingProps);
        if (ElementUtil$.isNotNull(numElement)) {
          Element numIdElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(numElement)), XmlNames$.MODULE$.numberingLevel);
          if (ElementUtil$.isNotNull(numIdElement)) {
            int val;
            val = DocxXmlUtils$.parseDecimalPrefix(0, ElementUtil$.toElement(numIdElement).getAttribute(XmlNames$.MODULE$.val));
            return val == -1 ? (Option) None$.MODULE$ : new Some(BoxesRunTime.boxToInteger(val));
          }
          else {
            // No numberingLevel element here, so the style is the only remaining source of a
            // number.
            return getStyleNumId(ElementUtil$.toElement(pp));
          }
        }
        else {
          return getStyleNumId(ElementUtil$.toElement(pp));
        }
      }
      else {
        return (Option) None$.MODULE$;
      }
    }
  }

  /**
   * Returns None when there is no paragraphStyle child or its val is not in styles. Otherwise it
   * returns the stored StyleEntry.numId, which may itself be None.
   */
  private Option<Object> getStyleNumId(Element pp) {
    Element pse = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(pp), XmlNames$.MODULE$.paragraphStyle);
    if (ElementUtil$.isNull(pse)) {
      return (Option) None$.MODULE$;
    } else {
      StyleEntry st = (StyleEntry) styles.get(ElementUtil$.toElement(pse).getAttribute(XmlNames$.MODULE$.val));
      return st == null ? (Option) None$.MODULE$ : st.numId;
    }
  }

  /**
   * Mirrors getStyleNumId but yields the stored styleName, with "" for every missing case. An
   * empty result is what makes KnownParagraphFilter drop a paragraph.
   */
  private String getStyleName(Element pp) {
    Element pse = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(pp), XmlNames$.MODULE$.paragraphStyle);
    if (ElementUtil$.isNull(pse)) {
      return "";
    } else {
      StyleEntry st = (StyleEntry) styles.get(ElementUtil$.toElement(pse).getAttribute(XmlNames$.MODULE$.val));
      return st == null ? "" : st.styleName;
    }
  }

  /**
   * Reads the numId val directly under paragraphProps/numberingProps and ignores styles entirely.
   * Any missing level gives "".
   */
  public static String getNumberingStyle(Element ee) {
    Element pp = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ee), XmlNames$.MODULE$.paragraphProps);
    if (ElementUtil$.isNotNull(pp)) {
      Element numElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(pp)), XmlNames$.MODULE$.numberingProps);
      if (ElementUtil$.isNotNull(numElement)) {
        Element numElementId = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(numElement)), XmlNames$.MODULE$.numId);
        return ElementUtil$.isNotNull(numElementId) ? ElementUtil$.toElement(numElementId).getAttribute(XmlNames$.MODULE$.val) : "";
      } else {
        return "";
      }
    } else {
      return "";
    }
  }

  /**
   * Returns the paragraph's own numId val when numberingProps carries one, and otherwise the
   * styleName mapped from its paragraphStyle. processElements uses this result as the key into
   * paragraphEntries.
   */
  public final String getEffectiveStyle(Element ee) {
    // getChildNamed is used instead of findChildNamed. Paragraphs reach this method only after
    // hasKnownStyle has confirmed that a paragraphProps child exists.
    Element pp = XmlElements$.getChildNamed(DocxXmlUtils$.asNode(ee), XmlNames$.MODULE$.paragraphProps);
    Element numElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(pp), XmlNames$.MODULE$.numberingProps);
    if (ElementUtil$.isNotNull(numElement)) {
      Element numIdElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(numElement)), XmlNames$.MODULE$.numId);
      return ElementUtil$.isNotNull(numIdElement) ? ElementUtil$.toElement(numIdElement).getAttribute(XmlNames$.MODULE$.val) : getStyleName(pp);
    } else {
      return getStyleName(pp);
    }
  }

  /**
   * Pipeline: keep paragraph elements with a known style, pair each with its effective style, keep
   * those whose style is a paragraphEntries key with a non-empty element, optionally attach the
   * anchor, and then renumber. Each distinct style gets one new clone per call. With
   * maxParagraphId 5 and paragraphs styled "3", "3", "7", both "3" paragraphs get 6 and the "7"
   * paragraph gets 7.
   */
  public final void processElements(ArrayList<Element> elems, boolean readAnchors) {
    // Bit 1 marks that the anchor map below has been created. Both the flag and the map are local,
    // so anchor reuse lasts only for this call.
    VolatileByteRef anchorMapState = new VolatileByteRef((byte)0);
    if (this.parts.isDefined()) {
      ArrayList paragraphs = new ArrayList();
      // Only elements whose name matches paragraph are considered; other elements in elems are
      // ignored.
      DocxXmlUtils$.MODULE$.filterByName(elems, XmlNames$.MODULE$.paragraph, paragraphs);
      final class KnownStyleFilter extends AbstractFunction1<Element, Object> implements Serializable {
        @Override
        public final Object apply(Element ix) {
          return BoxesRunTime.boxToBoolean(hasKnownStyle(ix));
        }
      }
      // An empty filtered list skips the whole pipeline, so no clones or counter changes happen.
      Object filtered = ListOps$.filterList(TextUtils$.asArrayList(paragraphs), new KnownStyleFilter());
      if (!((ArrayList)filtered).isEmpty()) {
        // Holds the anchorKey-to-new-id map, which getLazyMap creates the first time an anchor is
        // cloned.
        ObjectRef anchorMapRef = new ObjectRef((Object)null);
        // Effective style to newly assigned numId. Later paragraphs with the same style reuse the
        // first clone instead of creating another.
        HashMap numIdByStyle = new HashMap();
        // Attaches getEffectiveStyle's result so the later steps can key on it.
        final class StyleNamePairer extends AbstractFunction1<Element, Tuple2<Element, String>> implements Serializable {
          @Override
          public final Tuple2<Element, String> apply(Element ix) {
            String styleName = getEffectiveStyle(ix);
            return new Tuple2(ix, styleName);
          }
        }
        // Drops paragraphs whose effective style is empty or names no num entry.
        final class KnownParagraphFilter extends AbstractFunction1<Tuple2<Element, String>, Object> implements Serializable {
          @Override
          public final Object apply(Tuple2<Element, String> tuple) {
             if (tuple != null) {
               Tuple2 pair = new Tuple2(tuple, tuple._2());
               return BoxesRunTime.boxToBoolean(((String)pair._2()).length() != 0 && paragraphEntries.containsKey(pair._2()));
             } else {
               throw new MatchError(tuple);
             }
          }
        }
        // Looks up the entry. This cannot miss, because the previous filter checked containsKey.
        final class ParagraphEntryPairer extends AbstractFunction1<Tuple2<Element, String>, Tuple2<Tuple2<Element, String>, ParagraphEntry>> implements Serializable {
          @Override
          public final Tuple2<Tuple2<Element, String>, ParagraphEntry> apply(Tuple2<Element, String> tuple) {
            if (tuple != null) {
              return new Tuple2(tuple, paragraphEntries.get(tuple._2()));
            } else {
              throw new MatchError(tuple);
            }
          }
        }
        // Skips entries whose num element has no child nodes. Cloning such an element would carry
        // no numbering content.
        final class NonEmptyEntryFilter extends AbstractFunction1<Tuple2<Tuple2<Element, String>, ParagraphEntry>, Object> implements Serializable {
          @Override
          public final Object apply(Tuple2<Tuple2<Element, String>, ParagraphEntry> tuple) {
             if (tuple != null && tuple._1() != null) {
               return BoxesRunTime.boxToBoolean(tuple._2().element.hasChildNodes());
             } else {
               throw new MatchError(tuple);
             }
          }
        }
        // With readAnchors set, the anchor comes from the entry's abstractNumId child value.
        // Option$.apply turns a missing map entry into None.
        final class AnchorEntryPairer extends AbstractFunction1<Tuple2<Tuple2<Element, String>, ParagraphEntry>, Tuple2<Tuple2<Tuple2<Element, String>, ParagraphEntry>, Option<AnchorEntry>>> implements Serializable {
          @Override
          public final Tuple2<Tuple2<Tuple2<Element, String>, ParagraphEntry>, Option<AnchorEntry>> apply(Tuple2<Tuple2<Element, String>, ParagraphEntry> tuple) {
            if (tuple != null && tuple._1() != null) {
              Option anchor;
              if (readAnchors) {
                ParagraphEntry entry = tuple._2();
                // Reads anchorNameCache directly when bit 2 shows it is already cached. Otherwise
                // getAnchorName computes and caches it.
                AnchorEntry found = anchorEntries.get((byte)(entry.initState & 2) == 0 ? entry.getAnchorName() : entry.anchorNameCache);
                anchor = Option$.MODULE$.apply(found);
              } else {
                anchor = (Option) None$.MODULE$;
              }

              return new Tuple2(tuple, anchor);
            } else {
              throw new MatchError(tuple);
            }
          }
        }
        // Flattens the nested pairs into (paragraph, style, entry, anchor) for the rewriting step.
        final class TupleFlattener extends AbstractFunction1<Tuple2<Tuple2<Tuple2<Element, String>, ParagraphEntry>, Option<AnchorEntry>>, Tuple4<Element, String, ParagraphEntry, Option<AnchorEntry>>> implements Serializable {
          @Override
          public final Tuple4<Element, String, ParagraphEntry, Option<AnchorEntry>> apply(Tuple2<Tuple2<Tuple2<Element, String>, ParagraphEntry>, Option<AnchorEntry>> tuple) {
            if (tuple != null && tuple._1() != null && tuple._1()._1() != null) {
              Tuple2 pair = new Tuple2(tuple._1(), tuple._2());
              return new Tuple4(((Tuple2)((Tuple2)pair._1())._1())._1(), ((Tuple2)((Tuple2)pair._1())._1())._2(), ((Tuple2)pair._1())._2(), pair._2());
            } else {
              throw new MatchError(tuple);
            }
          }
        }
        // Performs all DOM changes: cloning num and abstractNum elements, registering them, and
        // pointing the source paragraph at the new numId.
        final class NumberingRewriter extends AbstractFunction1<Tuple4<Element, String, ParagraphEntry, Option<AnchorEntry>>, BoxedUnit> implements Serializable {
          @Override
          public final BoxedUnit apply(Tuple4<Element, String, ParagraphEntry, Option<AnchorEntry>> tuple) {
             if (tuple != null) {
               Tuple4 values = new Tuple4(tuple._1(), tuple._2(), tuple._3(), tuple._4());
               int assignedId;
               // Only the first paragraph of each effective style triggers cloning.
               if (numIdByStyle.containsKey(values._2())) {
                 assignedId = BoxesRunTime.unboxToInt(numIdByStyle.get(values._2()));
               } else {
                 // Incrementing before assignment means existing ids are never reused. With
                 // maxParagraphId 5, the id assigned is 6.
                 ++maxParagraphId;
                 assignedId = maxParagraphId;
                 numIdByStyle.put(values._2(), BoxesRunTime.boxToInteger(assignedId));
                 // Makes a deep copy so the template entry stays unchanged for later calls.
                 Element nel = XmlElements$.asElement(DocxXmlUtils$.asNode(((ParagraphEntry)values._3()).element.cloneNode(true)));
                 XmlElements$.insertAfter(DocxXmlUtils$.asNode(lastParagraph), nel);
                 lastParagraph = nel;
                 // Gives the clone its new numId attribute, which also becomes its
                 // paragraphEntries key below.
                 nel.setAttribute(XmlNames$.MODULE$.numId, BoxesRunTime.boxToInteger(assignedId).toString());
                 // An anchor is cloned only when one was found. Otherwise the clone keeps whatever
                 // abstractNumId child it copied.
                 if (readAnchors && ((Option)values._4()).isDefined()) {
                   AnchorEntry ae = (AnchorEntry)((Option)values._4()).get();
                   int anchorId;
                   int resolvedAnchorId;
                   // Reuses an anchor clone already made in this call for the same source
                   // anchorKey, so two styles sharing one anchor also share its clone.
                   if (getLazyMap(anchorMapRef, anchorMapState).containsKey(ae.anchorKey)) {
                     resolvedAnchorId = BoxesRunTime.unboxToInt(getLazyMap(anchorMapRef, anchorMapState).get(ae.anchorKey));
                     anchorId = resolvedAnchorId;
                   } else {
                     // Gives the anchor the next free abstractNumId; with maxAnchorId 4 the clone
                     // gets 5.
                     ++maxAnchorId;
                     anchorId = maxAnchorId;
                     getLazyMap(anchorMapRef, anchorMapState).put(ae.anchorKey, BoxesRunTime.boxToInteger(anchorId));
                     Element anel = XmlElements$.asElement(DocxXmlUtils$.asNode(ae.element.cloneNode(true)));
                     XmlElements$.insertAfter(DocxXmlUtils$.asNode(lastAnchor), anel);
                     lastAnchor = anel;
                     anel.setAttribute(XmlNames$.MODULE$.abstractNumId, BoxesRunTime.boxToInteger(anchorId).toString());
                     if (ae.getAnchorName().length() != 0) {
                       // next unused eight-digit hex identifier
                       String id;
                       do {
                         ++idSequence;
                         // toHexString has no leading zeros, so seven zeros are prepended and the
                         // last eight characters kept. An idSequence of 0x1a gives "0000001a", and
                         // 0xabcdef12 gives "abcdef12".
                         String padded = "0000000" + Long.toHexString(idSequence);
                         id = padded.substring(padded.length() - 8, padded.length());
                       } while(usedIds.contains(id));

                       // getChildNamed assumes the clone has an nsid child, which its non-empty
                       // anchor name implies because that name was read from nsid.
                       XmlElements$.getChildNamed(DocxXmlUtils$.asNode(anel), XmlNames$.MODULE$.nsid).setAttribute(XmlNames$.MODULE$.val, id);
                     }

                     // Registers the clone so later lookups in anchorEntries see it.
                     AnchorEntry nae = new AnchorEntry(anel);
                     anchorEntries.put(nae.anchorKey, nae);
                   }

                   resolvedAnchorId = anchorId;
                   // lastParagraph is the num clone at this point, so its copied abstractNumId
                   // child is repointed to the anchor id, new or reused.
                   XmlElements$.getChildNamed(DocxXmlUtils$.asNode(lastParagraph), XmlNames$.MODULE$.abstractNumId).setAttribute(XmlNames$.MODULE$.val, BoxesRunTime.boxToInteger(resolvedAnchorId).toString());
                 }

                 // The new entry is keyed by the assigned id. A later paragraph whose effective
                 // style equals that id string would match it.
                 ParagraphEntry pe = new ParagraphEntry(nel);
                 paragraphEntries.put(pe.entryId, pe);
               }

               // Runs for every paragraph. It rewrites the numId val only when
               // paragraphProps/numberingProps/numId exist; a paragraph numbered only through its
               // style is left unchanged.
               int style = assignedId;
               Element qq = (Element)values._1();
               Element ppProps = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(qq), XmlNames$.MODULE$.paragraphProps);
               if (ElementUtil$.isNotNull(ppProps)) {
                 Element numProps = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(ppProps)), XmlNames$.MODULE$.numberingProps);
                 if (ElementUtil$.isNotNull(numProps)) {
                   Element numId = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(numProps)), XmlNames$.MODULE$.numId);
                   if (ElementUtil$.isNotNull(numId)) {
                     ElementUtil$.toElement(numId).setAttribute(XmlNames$.MODULE$.val, BoxesRunTime.boxToInteger(style).toString());
                   }
                 }
               }
               return BoxedUnit.UNIT;
             } else {
               throw new MatchError(tuple);
             }
          }
        }
        ((ArrayBuffer)((TraversableLike)((TraversableLike)((TraversableLike)ListOps$.toArrayBuffer(TextUtils$.asArrayList((ArrayList)filtered))
                .map(new StyleNamePairer(), ArrayBuffer$.MODULE$.canBuildFrom())).withFilter(new KnownParagraphFilter())
                .map(new ParagraphEntryPairer(), ArrayBuffer$.MODULE$.canBuildFrom())).withFilter(new NonEmptyEntryFilter())
                .map(new AnchorEntryPairer(), ArrayBuffer$.MODULE$.canBuildFrom()))
                .map(new TupleFlattener(), ArrayBuffer$.MODULE$.canBuildFrom()))
                .foreach(new NumberingRewriter());
      }
    }
  }

  /**
   * Adds HyperlinkStyle's node to the root of the first mainPart document at most once. It does
   * nothing if a hyperlink style was already seen or there is no source.
   */
  public final void appendStylesPart() {
    if (!this.hasHyperlinks && this.mainPart.nonEmpty()) {
      Document doc = ((DocumentSource)this.mainPart.head()).getDocument();
      // importNode with deep=true copies the style subtree into the target document before
      // appending it.
      Node node = doc.importNode(HyperlinkStyle$.MODULE$.hyperlinkStyle, true);
      doc.getDocumentElement().appendChild(node);
      this.hasHyperlinks = true;
    }
  }

  // creates the anchor id map on first use
  private final HashMap initLazyMap(ObjectRef mapRef, VolatileByteRef initFlags) {
    // The lock together with the flag re-check means only one map is ever created per flag.
    synchronized(this) {
      if ((byte)(initFlags.elem & 1) == 0) {
        mapRef.elem = new HashMap();
        initFlags.elem = (byte)(initFlags.elem | 1);
      }

    }

    return (HashMap)mapRef.elem;
  }

  /**
   * Checks bit 1 without the lock first; only the first call pays for synchronization.
   */
  public final HashMap getLazyMap(ObjectRef mapRef, VolatileByteRef initFlags) {
    return (byte)(initFlags.elem & 1) == 0 ? this.initLazyMap(mapRef, initFlags) : (HashMap)mapRef.elem;
  }

  /**
   * Building the index is order-sensitive: styles are collected from mainPart first, then
   * numbering from parts. Style inheritance resolves only for bases that appear earlier in
   * iteration order.
   */
  public DocumentTemplateIndex(final Option<DocumentSource> parts, scala.collection.Iterable<DocumentSource> mainPart) {
    this.parts = parts;
    this.mainPart = mainPart;
    this.styles = new HashMap();
    this.paragraphEntries = new HashMap();
    this.anchorEntries = new HashMap();
    this.usedIds = new HashSet();
    this.maxParagraphId = 0;
    this.maxAnchorId = 0;
    this.idSequence = 0L;
    this.hasHyperlinks = false;
    // Processes one source's style elements in document order, so a style based on a later one is
    // not registered.
    final class StyleCollector extends AbstractFunction1<DocumentSource, BoxedUnit> implements Serializable {
      @Override
      public final BoxedUnit apply(DocumentSource source) {
        ArrayList styleElements = XmlElements$.childElementsNamed(DocxXmlUtils$.asNode(source.getRootElement()), XmlNames$.MODULE$.style);

        for(int ix = 0; ix < styleElements.size(); ++ix) {
          Element styleElement = (Element)styleElements.get(ix);
          String styleId = styleElement.getAttribute(XmlNames$.MODULE$.styleId);
          // Any style id containing "Hyperlink" counts, which suppresses appendStylesPart.
          if (styleId.contains("Hyperlink")) {
            hasHyperlinks = true;
          }

          Tuple2 propsPair = new Tuple2(new ElementKey(XmlElements$.findChildNamed(DocxXmlUtils$.asNode(styleElement), XmlNames$.MODULE$.paragraphProps)), styleId);
          // Styles without paragraphProps or with an empty styleId are skipped entirely.
          if (ElementUtil$.isNotNull(((ElementKey)propsPair._1()).element) && ((String)propsPair._2()).length() > 0) {
            Tuple2 basedOnPair = new Tuple2(new ElementKey(XmlElements$.findChildNamed(DocxXmlUtils$.asNode(styleElement), XmlNames$.MODULE$.basedOn)), new ElementKey(XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(((ElementKey)propsPair._1()).element)), XmlNames$.MODULE$.numberingProps)));
            // Both a basedOn child and a numberingProps child under paragraphProps are required.
            if (ElementUtil$.isNotNull(((ElementKey)basedOnPair._1()).element) && ElementUtil$.isNotNull(((ElementKey)basedOnPair._2()).element)) {
              String key = ElementUtil$.toElement(((ElementKey)basedOnPair._1()).element).getAttribute(XmlNames$.MODULE$.val);
              StyleEntry existing = styles.get(key);
              // Inherits styleName and numId from an already registered base. A "ListParagraph"
              // base is accepted with empty name and no numId, and any other unregistered base
              // rejects the style.
              Tuple3 lookup = existing == null ? new Tuple3("", None$.MODULE$, BoxesRunTime.boxToBoolean(key != null ? key.equals("ListParagraph") : false)) : new Tuple3(existing.styleName, existing.numId, BoxesRunTime.boxToBoolean(true));
              Tuple3 resolved = new Tuple3(lookup._1(), lookup._2(), lookup._3());
              String styleName = (String)resolved._1();
              Option numId = (Option)resolved._2();
              boolean known;
              if (BoxesRunTime.unboxToBoolean(resolved._3())) {
                known = true;
              } else {
                known = false;
              }

              if (known) {
                Element levelElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(((ElementKey)basedOnPair._2()).element)), XmlNames$.MODULE$.numberingLevel);
                if (ElementUtil$.isNotNull(levelElement)) {
                  int level;
                  // A non-negative numberingLevel value overrides the inherited numId; for
                  // example, "1" sets Some(1).
                  level = DocxXmlUtils$.parseDecimalPrefix(0, ElementUtil$.toElement(levelElement).getAttribute(XmlNames$.MODULE$.val));
                  if (level >= 0) {
                    numId = new Some(BoxesRunTime.boxToInteger(level));
                  }
                }

                // A numId child replaces the inherited styleName with its own val text.
                Element numIdElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(ElementUtil$.toElement(((ElementKey)basedOnPair._2()).element)), XmlNames$.MODULE$.numId);
                if (ElementUtil$.isNotNull(numIdElement)) {
                  styleName = ElementUtil$.toElement(numIdElement).getAttribute(XmlNames$.MODULE$.val);
                }
                // The entry is stored under this style's own id, so later styles can inherit from
                // it.
                styles.put((String)propsPair._2(), new StyleEntry(numId, styleName));
              }
            }
          }
        }

        return BoxedUnit.UNIT;
      }
    }
    mainPart.foreach(new StyleCollector());
    if (this.parts.isDefined()) {
      // Every num element becomes the insertion point, even one with an empty numId that is not
      // indexed.
      ArrayList numElements = DocxXmlUtils$.MODULE$.findElementsByName(((DocumentSource)this.parts.get()).getRootElement(), XmlNames$.MODULE$.num);

      for(int ix = 0; ix < numElements.size(); ++ix) {
        Element anum = (Element)numElements.get(ix);
        ParagraphEntry pe = new ParagraphEntry(anum);
        if (pe.entryId.length() != 0) {
          this.paragraphEntries.put(pe.entryId, pe);
          // For example, num ids "1", "4", "2" leave maxParagraphId at 4.
          if (pe.getParsedId() > this.maxParagraphId) {
            this.maxParagraphId = pe.getParsedId();
          }
        }

        this.lastParagraph = anum;
      }

      // Tracks the last non-empty nsid value; only that one seeds idSequence.
      String lastIdentity = "";
      ArrayList abstractNumElements = DocxXmlUtils$.MODULE$.findElementsByName(((DocumentSource)this.parts.get()).getRootElement(), XmlNames$.MODULE$.abstractNum);

      for(int ix = 0; ix < abstractNumElements.size(); ++ix) {
        Element anum = (Element)abstractNumElements.get(ix);
        AnchorEntry ae = new AnchorEntry(anum);
        if (ae.anchorKey.length() != 0) {
          this.anchorEntries.put(ae.anchorKey, ae);
          if (ae.getParsedId() > this.maxAnchorId) {
            this.maxAnchorId = ae.getParsedId();
          }

          // The anchor name read here is the nsid value, not the key.
          if (ae.getAnchorName().length() != 0) {
            lastIdentity = ae.getAnchorName();
            this.usedIds.add(ae.getAnchorName().toLowerCase());
          }
        }

        this.lastAnchor = anum;
      }

      // Parsed as hex. A value that fails to parse is ignored and leaves idSequence at 0.
      if (lastIdentity.length() != 0) {
        try {
          this.idSequence = Long.parseLong(lastIdentity, 16);
        } catch (Throwable ignored) {
        }
      }
    }

  }

  /**
   * Wraps one abstractNum element, keyed by its abstractNumId attribute. The parsed id and
   * nsid-derived name are computed lazily and cached.
   */
  public static final class AnchorEntry {
    final Element element;
    final String anchorKey;
    private int parsedId;
    private String anchorName;
    /**
     * Bit 1 marks parsedId as computed and bit 2 marks anchorName. Being volatile, the flags can
     * be read without locking.
     */
    private volatile byte initState;

    /**
     * Computes at most once under the instance lock, then returns the cached value.
     */
    private int parseId() {
      synchronized(this) {
        if ((byte)(this.initState & 1) == 0) {
          this.parsedId = DocxXmlUtils$.parseDecimal(this.anchorKey);
          this.initState = (byte)(this.initState | 1);
        }

      }

      return parsedId;
    }

    /**
     * Caches "" when there is no nsid child, so an empty name means no nsid.
     */
    private String readAnchorName() {
      synchronized(this) {
        if ((byte)(this.initState & 2) == 0) {
          Element nsid = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(this.element), XmlNames$.MODULE$.nsid);
          this.anchorName = ElementUtil$.isNotNull(nsid) ? ElementUtil$.toElement(nsid).getAttribute(XmlNames$.MODULE$.val) : "";
          this.initState = (byte)(this.initState | 2);
        }

      }

      return this.anchorName;
    }

    /**
     * Takes the lock only until bit 1 is set.
     */
    public final int getParsedId() {
      return (byte)(this.initState & 1) == 0 ? this.parseId() : this.parsedId;
    }

    public final String getAnchorName() {
      return (byte)(this.initState & 2) == 0 ? this.readAnchorName() : this.anchorName;
    }

    public AnchorEntry(Element element) {
      this.element = element;
      this.anchorKey = element.getAttribute(XmlNames$.MODULE$.abstractNumId);
    }
  }

  /**
   * Wraps one num element keyed by its numId attribute. Its anchor name is the val of its
   * abstractNumId child and links it to an AnchorEntry.
   */
  public static final class ParagraphEntry {
    final Element element;
    final String entryId;
    private int parsedId;
    /**
     * Package-visible so processElements can read it directly once bit 2 is set.
     */
    String anchorNameCache;
    /**
     * Bit 1 covers parsedId and bit 2 covers anchorNameCache, as in AnchorEntry.
     */
    volatile byte initState;

    private int parseId() {
      synchronized(this) {
        if ((byte)(this.initState & 1) == 0) {
          this.parsedId = DocxXmlUtils$.parseDecimal(this.entryId);
          this.initState = (byte)(this.initState | 1);
        }

      }

      return this.parsedId;
    }

    /**
     * Locks on every call, unlike the AnchorEntry getter; callers check bit 2 first to skip it.
     */
    final String getAnchorName() {
      synchronized(this) {
        if ((byte)(this.initState & 2) == 0) {
          Element abstractNumIdElement = XmlElements$.findChildNamed(DocxXmlUtils$.asNode(this.element), XmlNames$.MODULE$.abstractNumId);
          this.anchorNameCache = ElementUtil$.isNotNull(abstractNumIdElement) ? ElementUtil$.toElement(abstractNumIdElement).getAttribute(XmlNames$.MODULE$.val) : "";
          this.initState = (byte)(this.initState | 2);
        }

      }

      return this.anchorNameCache;
    }

    public final int getParsedId() {
      return (byte)(this.initState & 1) == 0 ? this.parseId() : this.parsedId;
    }

    /**
     * Stores the element as given and does not copy it, so the entry's element is the one in the
     * document.
     */
    public ParagraphEntry(Element element) {
      this.element = element;
      this.entryId = element.getAttribute(XmlNames$.MODULE$.numId);
    }
  }

  /**
   * Numbering inherited by a style: numId comes from a numberingLevel value, and styleName comes
   * from a numId value or the base style.
   */
  public static final class StyleEntry {
    final Option<Object> numId;
    final String styleName;

    public StyleEntry(Option<Object> numId, String styleName) {
      this.numId = numId;
      this.styleName = styleName;
    }
  }
}
