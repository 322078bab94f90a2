/*
 * Wraps one formula element of a sheet and keeps its cell references in step as rows move and
 * sheets are copied. The constructor tokenizes the formula, parses the optional shared range and
 * gathers every token reference into the references array. That array holds the same CellRange
 * objects the tokens hold, so when shiftRows resizes them in place, the text flush writes changes
 * too. shiftRows sets the dirty flag, and flush rewrites the element text only when the cell is
 * dirty or the write is forced. buildFormula instead returns a new string with sheet names
 * remapped and leaves the element untouched.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

final class FormulaCell {
    /**
     * The formula element itself; its parent is the cell element, which carries the cell name in
     * attribute r and the cell type.
     */
    final Element element;
    final String formula;
    private final Lookup<String, String> sheetNames;
    private final DocumentSource sheet;
    final ArrayList<Token> tokens;
    final Optional<CellRange> sharedRef;
    final boolean shared;
    final CellRange[] references;
    final boolean hasReferences;
    /**
     * True when the element text must be rewritten from the tokens; it starts true for cells typed
     * "e" so that flush rewrites them.
     */
    boolean dirty;

    /**
     * The cast assumes the parent node is the cell element.
     */
    Element getParent() {
        return (Element) this.element.getParentNode();
    }

    /**
     * Each reference that overlaps r, and the shared range when it overlaps, is resized in place
     * with startRow and zero. Any such change marks the cell dirty, but nothing reaches the DOM
     * until flush.
     */
    public void shiftRows(CellRange r, int startRow) {
        CellRange sr;
        if (this.sharedRef.isDefined() && (sr = this.sharedRef.get()).overlaps(r)) {
            sr.resize(startRow, 0);
            this.dirty = true;
        }
        int i = 0;
        for (int loops = this.references.length; i < loops; i++) {
            CellRange ref = this.references[i];
            if (ref.overlaps(r)) {
                ref.resize(startRow, 0);
                this.dirty = true;
            }
        }
    }

    /**
     * True when the owning cell's name, read from its r attribute, lies inside range r.
     */
    public boolean refersTo(CellRange r) {
        return r.containsCellName(getParent().getAttribute("r"));
    }

    /**
     * Builds formula text for another context without changing this cell. Sheet-name tokens are
     * looked up first in renamedSheets, then in oldSheetNames, and are otherwise kept raw. A
     * reference on this cell's own sheet stays as written. A reference to another sheet becomes
     * the quoted sheet name, then '!', then the formatted range.
     */
    public String buildFormula(HashMap<String, String> sharedAreas, HashMap<String, String> renamedSheets, HashMap<String, String> oldSheetNames) {
        StringBuilder tmp = new StringBuilder(this.formula.length());
        int i = 0;
        for (int loops = this.tokens.size(); i < loops; i++) {
            Token t = this.tokens.get(i);
            if (t.isSheetName) {
                if (renamedSheets.containsKey(t.text)) {
                    tmp.append(renamedSheets.get(t.text));
                } else if (oldSheetNames.containsKey(t.text)) {
                    tmp.append(oldSheetNames.get(t.text));
                } else {
                    tmp.append(t.rawText);
                }
            } else if (t.reference.isDefined()) {
                String obj;
                CellRange r = t.reference.get();
                DocumentSource ds = r.sheet;
                DocumentSource documentSource = this.sheet;
                // Equality that tolerates null, between the reference's sheet and this cell's
                // sheet.
                if (ds != null ? ds.equals(documentSource) : documentSource == null) {
                    tmp.append(t.rawText);
                } else {
                    // The sheet's systemId is replaced by its sharedAreas entry when one exists,
                    // and sheetNames then resolves that key to the displayed name.
                    String str = sharedAreas.get(r.sheet.systemId);
                    if (str == null) {
                        obj = r.sheet.systemId;
                    } else {
                        obj = str;
                    }

                    String sheetName = this.sheetNames.apply(obj);
                    RangeParser.MODULE$.appendQuoted(tmp, sheetName);
                    tmp.append('!');
                    tmp.append(r.formatReference());
                }
            } else {
                tmp.append(t.rawText);
            }
        }
        return tmp.toString();
    }

    /**
     * Writes the token text back into the element when force is set or the cell is dirty. An error
     * type on the parent cell is removed first, and the ref attribute is refreshed from the shared
     * range.
     */
    public void flush(boolean force) {
        if (force || this.dirty) {
            Element element = getParent();
            String type = element.getAttribute(XmlNames.MODULE$.typeAttr);
            if (type != null && type.equals("e")) {
                element.removeAttribute(XmlNames.MODULE$.typeAttr);
            }
            if (this.sharedRef.isDefined()) {
                this.element.setAttribute("ref", this.sharedRef.get().formatReference());
            }

            Element target = this.element;
            StringBuilder tmp = new StringBuilder(this.formula.length());
            int i = 0;
            for (int loops = this.tokens.size(); i < loops; i++) {
                Token t = this.tokens.get(i);
                Optional optional = t.reference;
                // Only tokens whose reference is a Box are formatted again, with a quoted sheet
                // prefix only when they point to a sheet other than this cell's; all other tokens
                // keep their raw text.
                if (optional instanceof Box) {
                    Box box = (Box) optional;
                    DocumentSource documentSource = ((CellRange) box.value).sheet;
                    DocumentSource documentSource2 = this.sheet;
                    if (documentSource != null ? !documentSource.equals(documentSource2) : documentSource2 != null) {
                        String sheetName = this.sheetNames.apply(((CellRange) box.value).sheet.systemId);
                        RangeParser.MODULE$.appendQuoted(tmp, sheetName);
                        tmp.append('!');
                    }
                    tmp.append(((CellRange) box.value).formatReference());
                } else {
                    tmp.append(t.rawText);
                }
            }
            target.setTextContent(tmp.toString());
        }
    }

    public FormulaCell(Element element, String formula, Lookup<String, DocumentSource> sheets, Lookup<String, String> sheetNames, DocumentSource sheet, Lookup<String, Object> isSheetName) {
        this.element = element;
        this.formula = formula;
        this.sheetNames = sheetNames;
        this.sheet = sheet;
        this.tokens = Tokenizer.MODULE$.tokenize(formula, sheets, sheet, isSheetName);
        // Without a ref attribute the shared range is Absent.
        this.sharedRef = element.hasAttribute("ref") ? RangeParser.MODULE$.parseRange(sheets, sheet, element.getAttribute("ref")) : (Optional<CellRange>) (Optional) Absent.MODULE$;
        this.shared = "shared".equals(element.getAttribute("t"));
        ArrayList refs = new ArrayList(1);
        int i = 0;
        for (int loops = this.tokens.size(); i < loops; i++) {
            Optional r = this.tokens.get(i).reference;
            if (r.isDefined()) {
                refs.add(r.get());
            }
        }
        // When no token has a reference, the shared empty array is reused instead of allocating a
        // new one.
        CellRange[] cellRangeArr = refs.isEmpty() ? Tokenizer.MODULE$.empty : (CellRange[]) refs.toArray((Object[]) Tokenizer.MODULE$.empty);
        this.references = cellRangeArr;
        this.hasReferences = !NumberChecks.wrapArray((Object[]) cellRangeArr).isEmpty();
        String type = getParent().getAttribute(XmlNames.MODULE$.typeAttr);
        this.dirty = type != null && type.equals("e");
    }

    /**
     * One piece of a formula. text is the plain value and rawText is what gets written back,
     * possibly with quotes escaped. reference is present only for parsed ranges, and isSheetName
     * marks tokens that buildFormula remaps.
     */
    public final static class Token {
        final String text;
        final String rawText;
        final Optional<CellRange> reference;
        final boolean isSheetName;

        public Token(String text, String rawText, Optional<CellRange> reference, boolean isName) {
            this.text = text;
            this.rawText = rawText;
            this.reference = reference;
            this.isSheetName = isName;
        }
    }

    public final static class TokenFactory {
        /**
         * Singleton assigned by the constructor when the static initializer runs; every method on
         * this class is static.
         */
        public static TokenFactory MODULE$;

        static {
            new TokenFactory();
        }

        /**
         * For a string wrapped in double quotes, or else in single quotes, that holds a matching
         * quote before its closing one, doubles each such inner quote and keeps the outer pair.
         * For example "a"b" becomes "a""b". If the only matching quote after the first character
         * is the closing one, the string comes back unchanged.
         */
        private static String escapeQuotes(String s) {
            if (s.length() <= 0 || s.charAt(0) != '\"' || s.charAt(s.length() - 1) != '\"' || s.indexOf(34, 1) == s.length() - 1) {
                if (s.length() <= 0 || s.charAt(0) != '\'' || s.charAt(s.length() - 1) != '\'' || s.indexOf(39, 1) == s.length() - 1) {
                    return s;
                }
                StringBuilder builder = new StringBuilder(s.length() + 4);
                builder.append('\'');
                int nextIdx = s.indexOf(39, 1);
                int startIdx = 1;
                while (nextIdx != s.length() - 1) {
                    builder.append(s, startIdx, nextIdx);
                    startIdx = nextIdx + 1;
                    builder.append("''");
                    nextIdx = s.indexOf(39, startIdx);
                }
                builder.append(s, startIdx, s.length() - 1);
                builder.append('\'');
                return builder.toString();
            }
            StringBuilder builder = new StringBuilder(s.length() + 4);
            builder.append('\"');
            int nextIdx = s.indexOf(34, 1);
            int startIdx = 1;
            while (nextIdx != s.length() - 1) {
                builder.append(s, startIdx, nextIdx);
                startIdx = nextIdx + 1;
                builder.append("\"\"");
                nextIdx = s.indexOf(34, startIdx);
            }
            builder.append(s, startIdx, s.length() - 1);
            builder.append('\"');
            return builder.toString();
        }

        public static Token literal(String text) {
            return new Token(text, escapeQuotes(text), (Optional) Absent.MODULE$, false);
        }

        public TokenFactory() {
            MODULE$ = this;
        }

        /**
         * Literal text is kept as it is, with no reference. Text that isSheetName accepts becomes
         * a sheet-name token. Any other text longer than one character is parsed as a range, and
         * the result may be Absent. A single character becomes a plain escaped token.
         */
        public static Token parseToken(StringBuilder tokenValue, Lookup<String, DocumentSource> sheets, DocumentSource sheet, Lookup<String, Object> isSheetName) {
            String text = tokenValue.toString();
            if (Tokenizer.isLiteral(tokenValue)) {
                return new Token(text, text, (Optional) Absent.MODULE$, false);
            }
            if (!Unboxing.toBoolean(isSheetName.apply(text))) {
                if (text.length() > 1) {
                    return new Token(text, text, RangeParser.MODULE$.parseRange(sheets, sheet, text), false);
                }
                return new Token(text, escapeQuotes(text), (Optional) Absent.MODULE$, false);
            }
            return new Token(text, escapeQuotes(text), (Optional) Absent.MODULE$, true);
        }
    }
}
