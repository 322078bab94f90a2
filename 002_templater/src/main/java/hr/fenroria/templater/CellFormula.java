package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.runtime.BoxesRunTime;

/**
 * Formula tokenizer and cell reference updater.
 */
final class CellFormula {
    /**
     * One lexical piece of a formula; a token that parsed as a reference carries its range, so row
     * and column shifts can update it in place.
     */
    public static class Token {
        /** The original text of this token */
        final String source;
        /** The text written back for this token (inner quotes doubled) */
        final String text;
        /** False for function names and for resolved references. */
        private final boolean isLiteral;
        /** Cell range this token references, could be absent (in case of literals) */
        final Option<CellRange> reference;
        /** True if this token is a function name like 'SUM' or 'MAX' */
        final boolean isFunctionName;

        public Token(String source, String text, boolean isLiteral, Option<CellRange> reference, boolean isFunctionName) {
            this.source = source;
            this.text = text;
            this.isLiteral = isLiteral;
            this.reference = reference;
            this.isFunctionName = isFunctionName;
        }
    }

    public static final class TokenFactory {
        public static TokenFactory instance;

        static {
            // Creating an instance is enough, because the constructor stores itself in the static
            // instance field.
            new TokenFactory();
        }

        // Doubles the inner quotes of a quoted text
        private static String unquote(String text, StringBuilder temp) {
            // check if quoted and contains quotes before the closing one
            if (text.length() > 1
                    && text.charAt(0) == '"'
                    && text.charAt(text.length() - 1) == '"'
                    && text.indexOf('"', 1) != text.length() - 1) {
                temp.setLength(0);
                // Double every inner quote and keep the enclosing quotes
                temp.append('"');
                // The index starts at the first inner quote, and the scan stops at the closing
                // quote. For example, "a"b" becomes "a""b".
                int index = text.indexOf('"', 1), index2 = 1;
                while (index != text.length() - 1) {
                    temp.append(text, index2, index);
                    index2 = index + 1;
                    temp.append("\"\"");
                    index = text.indexOf('"', index2);
                }
                temp.append(text, index2, index);
                temp.append('"');
                return temp.toString();
            } else if (text.length() > 1 &&
                    text.charAt(0) == '\'' &&
                    text.charAt(text.length() - 1) == '\'' &&
                    text.indexOf('\'', 1) != text.length() - 1) {

                temp.setLength(0);
                // Double every inner quote and keep the enclosing quotes
                temp.append('\'');
                // This is the same doubling for single quotes. For example, 'x'y' becomes 'x''y'.
                int index = text.indexOf('\'', 1), index2 = 1;
                while (index != text.length() - 1) {
                    temp.append(text, index2, index);
                    index2 = index + 1;

                    temp.append("''");
                    index = text.indexOf('\'', index2);
                }
                temp.append('\'');
                return temp.toString();
            } else return text;
        }
        /**
         * Callers usually pass the builder's own contents as text. Clearing the builder afterwards
         * leaves it empty for the next token.
         */
        public static Token textToken(String text, StringBuilder temp) {
            Token result = new Token(text, unquote(text, temp), true, (Option) None$.MODULE$, false);
            temp.setLength(0);
            return result;
        }
        /**
         * Turns the pending buffer into one token. The checks run in this order: number, then
         * function name, then reference, then literal. The buffer is always left empty.
         */
        public static Token bufferToToken(
                StringBuilder buffer,
                Function1<String, TemplateSource> sheetResolver,
                TemplateSource sheet,
                Function1<String, Object> functionChecker) {
            // The source is captured before unquote can reuse the buffer as scratch space.
            String source = buffer.toString();
            Token result;
            // Numbers are checked first, so numeric text is never looked up as a function name or
            // a reference.
            if (CellTextHelper.isNumeric(buffer)) {
                result = new Token(source, source, true, (Option) None$.MODULE$, false);
            } else {
                if (BoxesRunTime.unboxToBoolean(functionChecker.apply(source))) {
                    result = new Token(source, unquote(source, buffer), false, (Option) None$.MODULE$, true);
                } else {
                    // Single characters are never parsed as references.
                    if (source.length() > 1) {
                        Option<CellRange> reference = CellRange.parseRef(sheetResolver, sheet, source);
                        // The token stays a literal only when parsing as a reference fails. The
                        // original text is then written back as is.
                        result = new Token(source, source, reference.isEmpty(), reference, false);
                    } else {
                        result = new Token(source, unquote(source, buffer), true, (Option) None$.MODULE$, false);
                    }
                }
            }
            buffer.setLength(0);
            return result;
        }

        public TokenFactory() {
            instance = this;
        }
    }

    final org.w3c.dom.Element element;
    final String formulaText;
    /** Resolves sheet names to sheets */
    private final Function1<String, TemplateSource> sheetResolver;
    /** Maps sheet names to the names written out */
    private final Function1<String, String> sheetNameMapper;
    final TemplateSource sheet;
    /** Function to check if a word is a function name (to distinguish between names and cell references) */
    private final Function1<String, Object> functionChecker;
    /** Temp builder to act as temporary storage when tokenizing and rebuilding text */
    final StringBuilder builder;
    final java.util.ArrayList<Token> tokens;
    /** If true, this formula is shared */
    final boolean isShared;
    /** If true, this formula is an array formula */
    final boolean isArray;
    /** If true, this formula is an array formula and its ref matches the cell */
    final boolean isArrayMaster;
    /** Range of an array formula, taken from its ref attribute */
    final Option<CellRange> ownFormula;
    final CellRange[] referencedFormulas;
    final boolean hasReferences;

    /**
     * This is set when a shift or replacement changes something, and also when the result type is
     * an error. writeBack only rewrites the element when this flag is set or an update is forced.
     */
    boolean dirty;
    /** Last known result of the formula */
    Option<String> cachedResult;
    /** Parent node whose reference attribute is cached below */
    private Node cachedParent;
    private Attr cachedRefAttr;
    private String cachedRefValue;
    private CellRange.CellPosition cachedPosition;

    public final Option<CellRange.CellPosition> getSharedFormula() {
        return CellRange.parseCell(((org.w3c.dom.Element)element.getParentNode()).getAttribute(XmlTags.instance.refAttr));
    }

    final org.w3c.dom.Element getParentElement() { return (org.w3c.dom.Element)element.getParentNode(); }

    public final boolean containsText(String text) {
        boolean found = false;
        int i = 0;
        while (!found && i < tokens.size()) {
            Token token = tokens.get(i++);
            found = token.isFunctionName && (token.source == null ? text == null : token.source.equals(text));
        }
        return found;
    }
    /**
     * Builds the formula text for a copy of the row range self. Only references on self's sheet
     * can change; references on other sheets and all non-reference tokens keep their stored text.
     */
    public final String render(CellRange self, int columnShift) {
        // Renders the formula text relative to the given range

        StringBuilder builder = this.builder;
        builder.setLength(0);
        int i = 0;
        TemplateSource selfSheet = self.sheet;
        while (i < tokens.size()) {
            Token token = tokens.get(i++);
            // Sheets are compared by identity here, not with equals.
            if (token.reference instanceof Some && token.reference.get().sheet == selfSheet) {
                // Only update references from the same sheet
                CellRange reference = token.reference.get();
                if (reference.wholeRow) {
                    // Whole rows are written out unchanged
                    reference.appendTo(builder);
                } else if (reference.isAfter(self) || reference.overlaps(self)) {
                    // References after or overlapping self are written shifted by columnShift.
                    reference.appendShifted(columnShift, builder);
                } else if (reference.absStartRow || reference.absEndRow) {
                    // Keep the original reference text.
                    builder.append(token.text);
                } else {
                    reference.appendTo(builder);
                }
            } else {
                builder.append(token.text);
            }
        }
        return builder.toString();
    }

    /** Call when the given range is being shifted rows due to an insert or delete operation */
    public final void shiftRows(CellRange range, int delta) {
        // the given range is moved by delta rows.
        // Check if it affects the ranges of this formula to update them
        if (ownFormula.isDefined()) {
            CellRange thisRange = ownFormula.get();
            // A range wholly below the moved range moves with it. An overlapping range grows or
            // shrinks by delta rows instead.
            if (thisRange.isBelow(range)) {
                thisRange.moveRows(delta);
                dirty = true;
            } else if (thisRange.overlaps(range)) {
                thisRange.growBy(delta, 0);
                dirty = true;
            }
        }
        for (CellRange inputRange : referencedFormulas) {
            if (inputRange.isBelow(range)) {
                inputRange.moveRows(delta);
                dirty = true;
            } else if (inputRange.overlaps(range)) {
                inputRange.growBy(delta, 0);
                dirty = true;
            }
        }
    }

    /** Call when the given range is being shifted columns due to an insert or delete operation */
    public final void shiftColumns(CellRange range, int delta) {
        // the given range is moved by delta columns.
        // Check if it overlaps the ranges of this formula to update them
        if (ownFormula.isDefined()) {
            CellRange thisRange = ownFormula.get();
            if (thisRange.overlaps(range)) {
                thisRange.growBy(delta, 0);
                dirty = true;
            }
        }
        for (CellRange inputRange : referencedFormulas) {
            if (inputRange.overlaps(range)) {
                inputRange.growBy(delta, 0);
                dirty = true;
            }
        }
    }


    /**
     * Returns false for any other sheet. Otherwise it checks whether self contains the cell that
     * holds this formula.
     */
    public final boolean matchesSharedRange(CellRange self) {
        if (self.sheet != this.sheet) {
            return false;
        }
        // The position of the formula cell is cached and reparsed only when the parent or its reference changes
        Node parentNode = element.getParentNode();
        // The cache is invalidated when the element is moved to another parent, or when the
        // parent's ref attribute changes value.
        if (parentNode != cachedParent) {
            cachedRefAttr = XmlDom.ElementView.toElement(NodeAdapter.adapt(parentNode)).getAttributeNode(XmlTags.instance.refAttr);
            cachedRefValue = cachedRefAttr.getValue();
            cachedPosition = CellRange.parsePosition(cachedRefValue);
            cachedParent = parentNode;
        } else {
            String value = cachedRefAttr.getValue();
            if (!value.equals(cachedRefValue)) {
                cachedRefValue = value;
                cachedPosition = CellRange.parsePosition(value);
            }
        }
        return self.contains(cachedPosition);
    }

    /**
     * Rebuilds the text with renamed sheets. Names in conflictingSheets take priority over
     * workbookNames for function-name tokens.
     */
    public final String renameSheets(
            java.util.HashMap<String, String> newNames,
            java.util.HashMap<String, String> conflictingSheets,
            java.util.HashMap<String, String> workbookNames) {

        StringBuilder temp = this.builder;
        temp.setLength(0);
        for (
            int i = 0;
            i < tokens.size();
            i++) {

            Token token = tokens.get(i);
            if (token.isFunctionName) {
                if (conflictingSheets.containsKey(token.source))
                    temp.append(conflictingSheets.get(token.source));
                else if (workbookNames.containsKey(token.source))
                    temp.append(workbookNames.get(token.source));
                else
                    temp.append(token.text);
            } else if (token.reference.isDefined()) {
                CellRange ref = token.reference.get();
                // References to this formula's own sheet keep their original text, without a sheet
                // prefix.
                if (ref.sheet == null ? this.sheet == null : ref.sheet.equals(this.sheet)) {
                    temp.append(token.text);
                } else {
                    // A sheet missing from newNames keeps its current name.
                    String name = newNames.get(ref.sheet.name);
                    if ((name == null)) {
                        name = ref.sheet.name;
                    }

                    temp.append(CellRange.quoteSheetName(this.sheetNameMapper.apply(name)));
                    temp.append('!');
                    ref.appendTo(temp);
                }
            } else {
                temp.append(token.text);
            }
        }
        return temp.toString();
    }


    /**
     * Replaces all exact sequences of the given old text with the given new text.
     *  Only replaces non-reference tokens.
     * @param oldText Text to search and replace
     * @param newText Text to replace the old text with
     * @param temp Temp builder to be used for building the new token
     * @return True and sets dirty if replaced some tokens, false if not matching any
     */
    public final boolean replaceText(String oldText, String newText, StringBuilder temp) {
        int count = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            // Matching uses the written-back text, so quoted literals must be given with their
            // inner quotes doubled.
            if (token.reference.isEmpty() && (token.text == null ? oldText == null : token.text.equals(oldText))) {
                count += 1;
                tokens.set(i, CellFormula.TokenFactory.textToken(newText, temp));
                this.dirty = true;
            }
        }
        return count > 0;
    }

    /**
     * Prefixes a sheet name only for references to another sheet. All other tokens are written
     * from their text.
     */
    private String rebuildText() {
        StringBuilder temp = this.builder;
        temp.setLength(0);
        int i = 0;
        while (i < tokens.size()) {
            Token token = tokens.get(i++);
            if (token.reference instanceof Some) {
                Some ref = (Some)token.reference;
                CellRange refRange = (CellRange)ref.x();
                if (!(refRange.sheet == null ? this.sheet == null : refRange.sheet.equals(this.sheet))) {
                    // quote the sheet name only if referencing another sheet
                    temp.append(CellRange.quoteSheetName(this.sheetNameMapper.apply(refRange.sheet.name)));
                    temp.append('!');
                }
                refRange.appendTo(temp);
            } else temp.append(token.text);
        }
        return temp.toString();
    }


    public final void writeBack(boolean forceUpdate) {
        if (forceUpdate || dirty) {
            org.w3c.dom.Element rowElement = this.getParentElement();
            String formulaResultType = rowElement.getAttribute(XmlTags.instance.typeAttr);

            // Removing an error result type lets the formula be recomputed when the file is next
            // opened.
            if (formulaResultType != null && formulaResultType.equals("e")) {
                // If this is an error formula (#REFERENCE, etc) and cell range is modified,
                //  clear the error so that formula is recomputed on the next reopen.
                rowElement.removeAttribute(XmlTags.instance.typeAttr);
            }

            // Only array formulas keep ownFormula; the constructor strips ref from all other
            // formulas.
            if (ownFormula.isDefined()) {
                StringBuilder temp = this.builder;
                temp.setLength(0);
                ownFormula.get().appendTo(temp);
                this.element.setAttribute("ref", temp.toString());
            }
            String newText = this.rebuildText();
            this.element.setTextContent(newText);
        }
    }

    /** True if the buffer holds digits or dots followed by an exponent marker. */
    private static boolean endsWithExponent(StringBuilder temp) {
        char last = temp.charAt(temp.length() - 1);
        if (last != 'E' && last != 'e') return false;
        for (int j = 0; j < temp.length() - 1; j++) {
            char c = temp.charAt(j);
            if (!Character.isDigit(c) && c != '.') return false;
        }
        return true;
    }

    /** Tokenizes the formula text to be used by other functions of this class. */
    private ArrayList tokenize() {
        try {
        // Pre-generate with a quarter of the character size of the text
        Function1<String, TemplateSource> sheetResolver = this.sheetResolver;
        TemplateSource selfSheet = this.sheet;
        Function1<String, Object> functionChecker = this.functionChecker;
        StringBuilder temp = this.builder;
        CellTextHelper helper = CellTextHelper.instance;
        String text = this.formulaText;
        int length = text.length();
        // The list starts with a capacity of about one token per four characters, plus one so that
        // empty text still gets a positive capacity.
        ArrayList tokens = new ArrayList<Token>(length / 4 + 1);
        {
            int i = 0;

            // If we are inside quote ranges. Quotes are also implicitly enclosing other tags
            boolean inDoubleQuotes = false;
            boolean inSingleQuotes = false; // Everything in single quotes is copied as-is
            boolean inSquareBrackets = false;
            boolean inPound = false;

            // Clear the buffer in case it was already used before
            temp.setLength(0);
            while (i < length) {
                if (inDoubleQuotes) {
                    char ch = text.charAt(i);
                    temp.append(ch);
                    if (ch == '"') {
                        // A doubled quote is an escaped quote. Both characters are kept, and the
                        // second one is skipped.
                        if (i + 2 <= length && (text.charAt(i + 1) == '"')) {
                            i++;
                        } else {
                            // End of the string literal, write out whole length as one token.
                            inDoubleQuotes = false;
                            // The token includes both enclosing quotes.
                            tokens.add(TokenFactory.textToken(temp.toString(), temp));
                        }
                    }
                    i++;
                } else if (inSingleQuotes) {
                    char ch = text.charAt(i);
                    temp.append(ch);
                    if (ch == '\'') {
                        if (i + 2 <= length &&
                                (text.charAt(i + 1) == '\'')) {
                            i++;
                        } else {
                            // No token is emitted here. The quoted text stays in the buffer so a
                            // following !A1 joins it and can be parsed as a sheet-qualified
                            // reference.
                            inSingleQuotes = false;
                        }
                    }
                    i++;
                } else if (inSquareBrackets) {
                    char ch = text.charAt(i);

                    // Everything is copied as-is, a single quote escapes the following character
                    temp.append(ch);
                    // Inside brackets a single quote escapes the next character, so an escaped ']'
                    // does not close the bracket.
                    if (ch == '\'' &&
                            i + 1 < length) {
                        // Copy the escaped character as-is and skip it
                        i++;
                        temp.append(text.charAt(i));
                    } else if ((inSquareBrackets = ch != ']')) {
                        // still inside the brackets
                    } else {
                        // Closing bracket ends the token
                        tokens.add(TokenFactory.textToken(temp.toString(), temp));
                    }
                    i++;
                } else if (inPound) {
                    // Characters are collected until the buffer matches a known error value. The
                    // token then holds that error code.
                    temp.append(text.charAt(i));
                    i++;
                    Option<String> errorCode;
                    if ((errorCode = helper.findErrorValue(temp)).isDefined()) {
                        inPound = false;
                        tokens.add(TokenFactory.textToken(errorCode.get(), temp));
                    }
                } else {
                    // A sign after a numeric buffer longer than one character stays in the number
                    // token instead of becoming an operator.
                    if ((text.charAt(i) == '+' || text.charAt(i) == '-') && temp.length() > 1 && endsWithExponent(temp)) {
                        // A sign following a numeric prefix stays part of the number
                        temp.append(text.charAt(i));
                        i++;
                    } else {
                        char ch = text.charAt(i);
                        inDoubleQuotes = ch == '"';
                        inSingleQuotes = ch == '\'';
                        if (inDoubleQuotes || inSingleQuotes
                        ) {
                            // in string, mark as such until the end of the string.
                            //  A pending buffer is closed together with the quote character
                            if (temp.length() > 0) {
                                temp.append(ch);
                                tokens.add(TokenFactory.textToken(temp.toString(), temp));
                            } else {
                                temp.append(ch);
                            }
                            i++;
                        } else if (ch == '[') {
                            // Text before '[' is resolved like any other word, so it can become a
                            // reference.
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.bufferToToken(temp, sheetResolver, selfSheet, functionChecker));
                            }
                            inSquareBrackets = true;
                            temp.append('[');
                            i++;
                        } else if (ch == '#') {
                            // Text before '#' is flushed as a plain literal, not resolved.
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.textToken(temp.toString(), temp));
                            }
                            inPound = true;
                            temp.append('#');
                            i++;
                        } else if (ch == '{') {
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.textToken(temp.toString(), temp));
                            }
                            // Single-character tokens come from the shared charTable, so the same
                            // Token instance can appear in many formulas.
                            tokens.add(helper.charTable[ch]);
                            i++;
                        } else if (ch == ';' || ch == '}') {
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.bufferToToken(temp, sheetResolver, selfSheet, functionChecker));
                            }
                            tokens.add(helper.charTable[ch]);
                            i++;
                        } else if (Character.isWhitespace(ch)) {
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.bufferToToken(temp, sheetResolver, selfSheet, functionChecker));
                            }
                            int whitespaceStart = i;
                            i++;
                            while (i < length && Character.isWhitespace(text.charAt(i))) i++;
                            tokens.add(TokenFactory.textToken(text.substring(whitespaceStart, i), temp));
                        } else if (i + 2 <= length && CellTextHelper.isOperatorAt(text, i)) {
                            // Two-character operator
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.bufferToToken(temp, sheetResolver, selfSheet, functionChecker));
                            }
                            tokens.add(TokenFactory.textToken(text.substring(i, i + 2), temp));
                            temp.setLength(0); // Clear the temp buffer for the next token
                            i += 2;
                        } else if ("+-*/^&=><%".indexOf(ch) != -1) {
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.bufferToToken(temp, sheetResolver, selfSheet, functionChecker));
                            }
                            tokens.add(helper.charTable[ch]);
                            i++;
                        } else if (ch == '(') {
                            // A word right before '(' is treated as a function call and flushed as
                            // a literal, never as a reference.
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.textToken(temp.toString(), temp));
                            }
                            tokens.add(helper.charTable[ch]);
                            i++;
                        } else if (ch == ',' || ch == ')') {
                            if (temp.length() > 0) {
                                tokens.add(TokenFactory.bufferToToken(temp, sheetResolver, selfSheet, functionChecker));
                            }
                            tokens.add(helper.charTable[ch]);
                            i++;
                        } else {
                            temp.append(text.charAt(i));
                            i++;
                        }
                    }
                }
            }
            // Flushes a trailing word, for example the A1 at the end of =B2+A1.
            if (temp.length() > 0) {
                tokens.add(TokenFactory.bufferToToken(temp, sheetResolver, selfSheet, functionChecker));
            }

        }
        return tokens;
        } catch (Throwable ex) {
            String cell = ((org.w3c.dom.Element)element.getParentNode()).getAttribute(XmlTags.instance.refAttr);
            String message = "Error parsing formula at sheet " + this.sheetNameMapper.apply(this.sheet.name)
                    + " in cell " + cell + ": " + ex.getMessage() + ". Formula: " + this.formulaText;
            if (ex instanceof IllegalArgumentException) {
                // An IllegalArgumentException is rethrown as a new one without the original as its
                // cause; other failures keep their cause.
                throw new IllegalArgumentException(message);
            }
            throw new IllegalArgumentException(message, ex);
        }
    }
    public CellFormula (
            org.w3c.dom.Element element,
            String formulaText,
            Function1<String, TemplateSource> sheetResolver,
            Function1<String, String> sheetNameMapper,
            TemplateSource sheet,
            Function1<String, Object> functionChecker,
            StringBuilder tempBuilder) {
        this.element = element;
        this.formulaText = formulaText;
        this.sheetResolver = sheetResolver;
        this.sheetNameMapper = sheetNameMapper;
        this.sheet = sheet;
        this.functionChecker = functionChecker;
        this.builder = tempBuilder;
        {
            this.tokens = this.tokenize();
        }
        // Determine if this is a shared formula - always on the input XML!
        this.isShared = "shared".equals(element.getAttribute(XmlTags.instance.typeAttr));
        this.isArray = "array".equals(element.getAttribute(XmlTags.instance.typeAttr));
        // The master is the array formula whose ref starts exactly at its own cell.
        this.isArrayMaster = this.isArray && java.util.Objects.equals(element.getAttribute("ref").split(":", -1)[0], getParentElement().getAttribute(XmlTags.instance.refAttr));
        // Only array formulas keep their ref; on other formulas the ref and type attributes are removed
        Option ownFormula;
        Attr refAttr = element.getAttributeNode("ref");
        if (refAttr == null) {
            ownFormula = (Option) None$.MODULE$;
        } else {
            if (this.isArray) {
                ownFormula = CellRange.parseRef(sheetResolver, sheet, refAttr.getValue());
            } else {
                // For non-array formulas, ref and type are removed from the element on
                // construction, so the XML is already changed here.
                element.removeAttributeNode(refAttr);
                element.removeAttribute(XmlTags.instance.typeAttr);
                ownFormula = (Option) None$.MODULE$;
            }
        }
        this.ownFormula = (Option<CellRange>)ownFormula;
        {
            // Extract all references from inside the formula
            ArrayList ranges = new ArrayList<CellRange>(1);
            {
                int i = 0;
                while (i < this.tokens.size()) {
                    CellFormula.Token token = (CellFormula.Token)this.tokens.get(i);
                    Option<CellRange> reference = token.reference;
                    if (reference.isDefined()) {
                        CellRange ref = reference.get();
                        ranges.add(ref);
                    }
                    i++;
                }
            }
            // When there are no references, the shared empty array is reused instead of allocating
            // a new one.
            this.referencedFormulas = ranges.isEmpty() ? CellTextHelper.instance.emptyRanges : (CellRange[])ranges.toArray(CellTextHelper.instance.emptyRanges);
            this.hasReferences = !Predef$.MODULE$.refArrayOps((Object[])this.referencedFormulas).isEmpty();
        }

        // Initialize the member variables
        String formulaResultType = getParentElement().getAttribute(XmlTags.instance.typeAttr);
        // Formulas whose cached result is an error start dirty, so writeBack clears the error
        // type.
        this.dirty = formulaResultType != null && formulaResultType.equals("e");
        this.cachedResult = (Option<String>)(Option)None$.MODULE$;
    }
}
