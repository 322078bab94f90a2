/*
 * Holds one formula element split into tokens, so that its cell references can be moved and
 * written back. The constructor tokenizes the formula into FormulaPart values and gathers every
 * parsed range into references. shiftRows moves affected ranges in place and sets modified.
 * writeFormula then rebuilds the element text and "ref" attribute, while buildFormula returns a
 * renamed copy without touching the element.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.runtime.BoxesRunTime;

final  class FormulaCell {

  /**
   * The formula element; its parent is the cell element whose "r" address and type attribute the
   * methods read and change.
   */
  final Element element;
  final String formula;
  private final Function1<String, String> resolver;
  /**
   * The sheet this formula sits on. Ranges on that same sheet are written without a prefix; all
   * others get a quoted sheet name and '!'.
   */
  private final DocumentSource cellAddress;
  final ArrayList<FormulaPart> parts;
  final Option<CellRange2> reference;
  final boolean shared;
  /**
   * Holds the same CellRange2 objects as the parts, not copies, so shifting them here changes what
   * writeFormula later prints.
   */
  final CellRange2[] references;
  final boolean hasReferences;
  /**
   * Starts true for error-typed cells and becomes true once a shift moves any range;
   * writeFormula(false) rewrites only when it is set.
   */
  boolean modified;

  final Element parentElement() {
    return ((Element)(element.getParentNode()));
  }
  /**
   * Moves the cell's own "ref" range, and every token range that isAffectedBy the given range, by
   * shift(offset, 0), flagging the cell for rewriting when anything moved.
   */
  public final void shiftRows(final CellRange2 range, final int offset) {
    CellRange2 own;
    if (reference.isDefined() && (own = reference.get()).isAffectedBy(range)) {
      own.shift(offset, 0);
      modified = true;
    }
    int i = 0;
    while (i < references.length) {
      final CellRange2 ref = references[i];
      i++;
      if (ref.isAffectedBy(range)) {
        ref.shift(offset, 0);
        modified = true;
      }
    }
  }
  public final boolean isOwnReference(final CellRange2 range) {
    return range.containsCellRef(parentElement().getAttribute("r"));
  }
  /**
   * Returns new formula text and leaves the element alone. A local-name token is replaced from
   * externalNames first, then localNames, and otherwise keeps its value. A reference on another
   * sheet gets its sheet name mapped, resolved, quoted and joined with '!'.
   */
  public final String buildFormula(final HashMap<String, String> sheetNames, final HashMap<String, String> externalNames, final HashMap<String, String> localNames) {
    final StringBuilder sb = new StringBuilder(formula.length());
    int i = 0;
    while (i < parts.size()) {
      final FormulaPart part = parts.get(i);
      i++;
      if (part.constant) {
        if (externalNames.containsKey(part.text)) {
          sb.append(externalNames.get(part.text));
          continue;
        }
        if (localNames.containsKey(part.text)) {
          sb.append(localNames.get(part.text));
          continue;
        }
        sb.append(part.value);
        continue;
      }
      if (part.reference.isDefined()) {
        final CellRange2 range = part.reference.get();
        final DocumentSource sheet = range.sheet;
        // Same-sheet references keep their original token value here, whereas writeFormula prints
        // the possibly shifted range.
        if (sheet == null ? cellAddress == null : sheet.equals(cellAddress)) {
          sb.append(part.value);
          continue;
        }
        final String mapped = sheetNames.get(range.sheet.name);
        // With sheetNames mapping "Data" to "Data2", the resolver receives "Data2"; a name absent
        // from the map is resolved unchanged.
        final String sheetName = mapped == null ? range.sheet.name : mapped;
        final String ext = resolver.apply(sheetName);
        CellRefs.INSTANCE.appendQuoted(sb, ext);
        sb.append('!');
        sb.append(range.toReference());
        continue;
      }
      sb.append(part.value);
    }
    return sb.toString();
  }
  /**
   * Rebuilds the element text from the parts when forced or when modified, and refreshes the "ref"
   * attribute from the own range, which may have been shifted.
   */
  public final void writeFormula(final boolean ignoreModified) {
    if (ignoreModified || modified) {
      final Element pe = parentElement();
      final String cellType = pe.getAttribute(XmlNames.INSTANCE.cellType);
      if (cellType != null && cellType.equals("e")) {
        pe.removeAttribute(XmlNames.INSTANCE.cellType);
      }
      if (reference.isDefined()) {
        element.setAttribute("ref", reference.get().toReference());
      }
      final StringBuilder sb = new StringBuilder(formula.length());
      int i = 0;
      while (i < parts.size()) {
        final FormulaPart part = parts.get(i);
        i++;
        final Option ref = part.reference;
        if (ref instanceof Some) {
          final CellRange2 range = (CellRange2) ((Some) ref).x();
          final DocumentSource sheet = range.sheet;
          // references to other sheets are prefixed with the resolved sheet name
          if (!(sheet == null ? cellAddress == null : sheet.equals(cellAddress))) {
            final String sheetName = resolver.apply(range.sheet.name);
            CellRefs.INSTANCE.appendQuoted(sb, sheetName);
            sb.append('!');
          }
          sb.append(range.toReference());
          continue;
        }
        sb.append(part.value);
      }
      element.setTextContent(sb.toString());
    }
  }

  public FormulaCell(final Element element,
                      final String formula,
                      final Function1<String, DocumentSource> sheetLookup,
                      final Function1<String, String> resolver,
                      final DocumentSource cellAddress,
                      final Function1<String, Object> localIdentity) {
    this.element=element;
    this.formula=formula;
    this.resolver=resolver;
    this.cellAddress=cellAddress;
    this.parts = FormulaTokenizer.INSTANCE.tokenize(formula, sheetLookup, cellAddress, localIdentity);
    this.reference = element.hasAttribute("ref")?
          CellRefs.INSTANCE.parseQualifiedRange(sheetLookup, cellAddress, element.getAttribute("ref"))
      : (Option) None$.MODULE$;
    this.shared = "shared".equals(element.getAttribute("t"));
    final ArrayList<CellRange2> ranges = new ArrayList<>(1);
    for (int i = 0; i < parts.size(); i++) {
      final Option<CellRange2> ref = parts.get(i).reference;
      if (ref.isDefined()) {
        ranges.add(ref.get());
      }
    }
    this.references = ranges.isEmpty()?
          FormulaTokenizer.INSTANCE.emptyReferences
      : ranges.toArray(FormulaTokenizer.INSTANCE.emptyReferences);
    this.hasReferences = !Predef$.MODULE$.refArrayOps((Object[]) references).isEmpty();
    final String cellType = parentElement().getAttribute(XmlNames.INSTANCE.cellType);
    // An error-typed cell counts as modified from the start, so writeFormula(false) rewrites it
    // even if no range was shifted.
    this.modified = cellType != null && cellType.equals("e");
  }

  /**
   * Static helpers that turn one token into a FormulaPart; INSTANCE is set by the constructor that
   * the static block runs.
   */
  public static final class FormulaParser {
    public static FormulaParser INSTANCE;

    static {
      new FormulaParser();
    }

    // Doubles the inner quotes of a value wrapped in double or single quotes.
    private static String escapeQuotes(final String value) {
      // Example: for 'it's', the first inner quote is at index 3, so the builder appends it, then
      // two quotes, then s and the closing quote, giving 'it''s'; a value with no inner quote is
      // returned unchanged.
      if (value.length() > 0 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"'
          && value.indexOf(34, 1) != value.length() - 1) {
        final StringBuilder sb = new StringBuilder(value.length() + 4);
        sb.append('"');
        int x = 1;
        int t = value.indexOf(34, x);
        while (t != (value.length() - 1)) {
          sb.append(value, x, t);
          sb.append("\"\"");
          x=(t + 1);
          t=value.indexOf(34, x);
        }
        sb.append(value, x, value.length() - 1);
        sb.append('"');
        return sb.toString();
      }
      if (value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\''
          && value.indexOf(39, 1) != value.length() - 1) {
        final StringBuilder sb = new StringBuilder(value.length() + 4);
        sb.append('\'');
        int x = 1;
        int t = value.indexOf(39, x);
        while (t != (value.length() - 1)) {
          sb.append(value, x, t);
          sb.append("''");
          x=(t + 1);
          t=value.indexOf(39, x);
        }
        sb.append(value, x, value.length() - 1);
        sb.append('\'');
        return sb.toString();
      }
      return value;
    }

    public static FormulaPart literal(final String text) {
      return new FormulaPart(text, escapeQuotes(text), (Option) None$.MODULE$, false);
    }

    /**
     * Classifies a token. Numbers stay plain, and names for which isLocal is true become constant
     * parts. Longer texts are tried as a sheet-qualified range with their value kept, and single
     * characters become escaped literals.
     */
    public static FormulaPart parse(final StringBuilder sb, final Function1<String, DocumentSource> sheetLookup, final DocumentSource cell, final Function1<String, Object> isLocal) {
      final String text = sb.toString();
      if (FormulaTokenizer.isNumeric(sb)) {
        return new FormulaPart(text, text, (Option) None$.MODULE$, false);
      }
      if (BoxesRunTime.unboxToBoolean(isLocal.apply(text))) {
        return new FormulaPart(text, escapeQuotes(text), (Option) None$.MODULE$, true);
      }
      if (text.length() > 1) {
        final Option r = CellRefs.INSTANCE.parseQualifiedRange(sheetLookup, cell, text);
        return new FormulaPart(text, text, r, false);
      }
      return new FormulaPart(text, escapeQuotes(text), (Option) None$.MODULE$, false);
    }

    public FormulaParser() {
      INSTANCE = this;
    }
  }

  /**
   * One token: text is the source form used for name lookups, value the form written back,
   * reference the parsed range if any, and constant marks a local name.
   */
  public static final class FormulaPart {
    final String text;
    final String value;
    final Option<CellRange2> reference;
    final boolean constant;

    public FormulaPart(final String text,
          final String value,
          final Option<CellRange2> reference,
          final boolean constant) {
      this.text=text;
      this.value=value;
      this.reference=reference;
      this.constant=constant;
    }
  }

}
