/*
 * Parses a spreadsheet cell formula into tokens, keeps its references in step as rows, columns and
 * ranges move, and writes the result back into the cell element. The constructor tokenizes the
 * text, strips shared-index and non-array range attributes from the cell, and gathers the tokens'
 * ranges into an array that holds the same range objects. The row, column and move handlers mutate
 * those objects, so later renders and commit see the changes. relocate derives a copy for another
 * cell, adjusting references that touch a given area and substituting a named placeholder. Every
 * render method and commit clears and reuses one shared StringBuilder, and commit must be called
 * for any change to reach the cell.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

/**
 * Formula of a spreadsheet cell split into tokens.
 *
 * <p>References, literals and named placeholders are kept as separate tokens,
 * so references can be shifted or expanded when rows and columns are inserted,
 * removed or moved, and the formula can be written back afterwards.
 */
final class Formula {
    /**
     * Element whose text receives the rebuilt formula on commit; the constructor reads its type,
     * ref and shared-index attributes and may remove them.
     */
    private final XmlElement cell;
    /**
     * Text as passed in; translate returns it unchanged when there are no references, and
     * relocated copies carry it over as is.
     */
    public final String formula;
    /**
     * May be null; then getOrigin returns null, translate returns an empty string and refersTo is
     * false.
     */
    private final SheetWriter.Cell position;
    private final Function<String, String> sheetNameResolver;
    public final DocumentEntry sheet;
    /**
     * Scratch buffer shared by tokenize, every render method and commit, and handed on to
     * relocated copies; each use clears it first, so a returned string must be taken before the
     * next call.
     */
    final StringBuilder builder;
    /**
     * Render methods walk this list in order, appending either a token's stored text or its
     * current reference range.
     */
    final ArrayList<Token> tokens;
    private boolean isArray;
    /**
     * Set whenever a reference, the array range or a token changes; commit rewrites the cell only
     * when this is set or forced.
     */
    boolean modified;
    /**
     * Parsed from the ref attribute only for array formulas, otherwise null; commit writes it back
     * into ref.
     */
    private final CellRange arrayRange;
    public final boolean isArrayOrigin;
    public final String sharedIndex;
    /**
     * Holds the very range objects found on the tokens, so changing an element here changes what
     * those tokens render.
     */
    public final CellRange[] references;
    public final boolean hasReferences;
    /**
     * Fixed at construction from the token scan; hasNamedToken rescans instead and so reflects
     * later token replacements.
     */
    private boolean hasNameTokens;
    /**
     * While null, relocate never substitutes a placeholder, because token.key.equals(null) is
     * false.
     */
    String variableName = null;

    /**
     * Shared tokens for the recognized error values; matchError returns one of these instances
     * instead of building a new token.
     */
    private static final Token[] errorTokens = new Token[]{
            Token.ofLiteral("#NULL!", new StringBuilder()),
            Token.ofLiteral("#DIV/0!", new StringBuilder()),
            Token.ofLiteral("#VALUE!", new StringBuilder()),
            Token.ofLiteral("#REF!", new StringBuilder()),
            Token.ofLiteral("#NAME?", new StringBuilder()),
            Token.ofLiteral("#NUM!", new StringBuilder()),
            Token.ofLiteral("#N/A", new StringBuilder())
    };

    /**
     * Two-character comparison operators get their own tokens so that '<' and '=' are not split
     * into separate operator tokens.
     */
    private static final Token notEqualToken = Token.ofLiteral("<>", new StringBuilder());
    private static final Token lessEqualToken = Token.ofLiteral("<=", new StringBuilder());
    private static final Token greaterEqualToken = Token.ofLiteral(">=", new StringBuilder());
    private static final Token[] charTokens;
    private static final CellRange[] noReferences;

    static {
        // One shared literal token per ASCII character, used for single-character operators and
        // delimiters; tokenize indexes it only with characters from fixed ASCII sets, so 128 slots
        // cover every lookup.
        charTokens = new Token[128];
        for (int y = 0; y < 128; ++y) {
            char ch = (char) y;
            charTokens[y] = new Token(Character.toString(ch), Character.toString(ch), true, null, false);
        }
        // Empty array shared by every formula without references; it also serves as the type
        // template for toArray.
        noReferences = new CellRange[0];
    }

    /**
     * Reads the type attribute from the parent of the cell element, used when no writer position
     * is known; a missing parent or an empty value yields null.
     */
    private static String readCellType(XmlElement cell) {
        String hasT = cell.parent != null ? cell.parent.getAttributeValue(SpreadsheetTags.cellType) : "";
        if (hasT.length() > 0) {
            return hasT;
        }
        return null;
    }

    /**
     * Tokenizing runs first, so a parse error is thrown before any attribute of the cell is read
     * or removed.
     */
    public Formula(XmlElement cell, String text, SheetWriter.Cell position, Function<String, DocumentEntry> sheetProvider, Function<String, String> sheetNameResolver, DocumentEntry sheet, TableNameRegistry varNames, StringBuilder builder) {
        this.cell = cell;
        this.formula = text;
        this.position = position;
        this.sheetNameResolver = sheetNameResolver;
        this.sheet = sheet;
        this.builder = builder;

        try {
            tokens = tokenize(text, sheetProvider, sheet, varNames, builder);
        } catch (Exception ex) {
            // The rethrown message names the sheet, the cell when a position is known, the
            // parser's message and the full formula text.
            String sheetName = sheetNameResolver.apply(sheet.path);
            String msg = position != null
                    ? "Error parsing formula at sheet " + sheetName + " in cell " + position.refString() + ": " + ex.getMessage() + ". Formula: " + text
                    : "Error parsing formula in sheet " + sheetName + ": " + ex.getMessage() + ". Formula: " + text;
            // An IllegalArgumentException already has its message inside msg and is rethrown
            // without a cause; any other exception is kept as the cause.
            if (ex instanceof IllegalArgumentException) {
                throw new IllegalArgumentException(msg);
            }
            throw new IllegalArgumentException(msg, ex);
        }

        String cellType = cell.getAttributeValue(SpreadsheetTags.cellType);
        boolean isSharedFormula = "shared".equals(cellType);
        isArray = "array".equals(cellType);

        String ref = cell.getAttributeValue(SpreadsheetTags.ref);
        // A ref on an array formula is parsed into arrayRange; on any other formula the ref and
        // type attributes are removed, so the cell is written back as a plain formula.
        if (ref != null && ref.length() > 0) {
            if (isArray) {
                arrayRange = CellRange.parseQualified(sheetProvider, sheet, ref);
            } else {
                cell.removeAttribute(SpreadsheetTags.ref);
                cell.removeAttribute(SpreadsheetTags.cellType);
                arrayRange = null;
            }
        } else {
            arrayRange = null;
        }

        // True only for the cell at the top-left of the array range; for example a range starting
        // at column 3, row 5 and a position at column 3, row 5.
        isArrayOrigin = isArray && arrayRange != null && position != null
                && arrayRange.startColumn == position.column && arrayRange.startRow == position.row.index;

        String si = null;
        // The shared index moves from the attribute into the field, and the attribute is removed
        // from the cell.
        if (isSharedFormula && !(si = cell.getAttributeValue(SpreadsheetTags.sharedIndex)).isEmpty()) {
            cell.removeAttribute(SpreadsheetTags.sharedIndex);
            sharedIndex = si;
        } else sharedIndex = null;

        ArrayList<CellRange> refList = new ArrayList<>(1);
        boolean hasNames = false;
        // Tokens with a reference go into the array; only tokens without one are checked for being
        // a placeholder.
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.reference != null)
                refList.add(token.reference);
            else if (token.isPlaceholder)
                hasNames = true;
        }
        references = refList.isEmpty() ? noReferences : refList.toArray(noReferences);
        hasReferences = references.length > 0;
        hasNameTokens = hasNames;

        // && binds tighter than ||: a position typed "e", no position with a parent typed "e", or
        // a shared index marks the formula modified, so commit rewrites it even without reference
        // changes.
        modified = position != null && "e".equals(position.cellType)
                || position == null && "e".equals(readCellType(cell)) || sharedIndex != null;
    }

    /**
     * Builds a copy for another cell that shares sheet, resolver, builder and variable name with
     * the source, rebuilding the references array and adjusting tokens whose reference lies on the
     * area's sheet and touches the area.
     */
    private Formula(SheetWriter.Cell position, XmlElement cell, Formula sourceCell, CellRange area, int shiftRows, int shiftCols, HashMap<String, String> variables) {
        this.position = position;
        this.cell = cell;
        this.sheet = sourceCell.sheet;
        this.sheetNameResolver = sourceCell.sheetNameResolver;
        this.builder = sourceCell.builder;
        this.variableName = sourceCell.variableName;
        this.hasNameTokens = sourceCell.hasNameTokens;
        this.hasReferences = sourceCell.hasReferences;

        // the token list is copied only when its tokens may be replaced
        if (hasReferences || hasNameTokens) {
            tokens = new ArrayList<>(sourceCell.tokens);
        } else {
            tokens = sourceCell.tokens;
        }

        isArray = sourceCell.isArray;
        isArrayOrigin = sourceCell.isArrayOrigin;
        // Only an array origin offsets its range, passing shiftCols to offsetRows; every other
        // cell passes 0.
        arrayRange = sourceCell.arrayRange != null ? sourceCell.arrayRange.offsetRows(sourceCell.isArrayOrigin ? shiftCols : 0) : null;

        sharedIndex = sourceCell.sharedIndex;
        StringBuilder sb = builder;
        DocumentEntry rangeSheet = area.sheet;
        // With no references the source's empty array is reused; otherwise a fresh array of the
        // same length is filled during the token walk.
        references = hasReferences ? new CellRange[sourceCell.references.length] : sourceCell.references;
        boolean localModified = sourceCell.modified;

        int refCount = 0;
        // The two loops differ only in the guard and the adjustment: with shiftRows zero,
        // whole-column references are skipped and expandRows(shiftCols) is called; otherwise
        // whole-row references are skipped and shiftColumns(shiftRows) is called.
        if (shiftRows == 0) {
            for (int i = 0; i < tokens.size(); i++) {
                Token token = tokens.get(i);
                CellRange reference = token.reference;
                if (reference != null) {
                    // The references array always receives the result of offsetRows(0), and the
                    // token is switched to that same object, so a later change of the array entry
                    // shows in rendered text.
                    reference = reference.offsetRows(0);
                    references[refCount++] = reference;
                    tokens.set(i, Token.withReference(token, reference));
                }
                if (reference != null
                        && reference.sheet == rangeSheet
                        && !reference.wholeColumns
                        && (reference.containsRange(area) || reference.overlaps(area))) {
                    tokens.set(i, Token.withReference(token, reference));
                    // The token already holds this range object, so the adjustment made here
                    // appears when the token is rendered.
                    reference.expandRows(shiftCols);
                    localModified = true;
                } else if (token.isPlaceholder && token.key.equals(variableName) && variables != null && variables.size() > 0) {
                    String cellValue = variables.get(variableName);
                    // The new token's key is the substituted value and its text is that value with
                    // inner quotes doubled; it stays marked as a placeholder.
                    tokens.set(i, new Token(cellValue, Token.escapeQuotes(cellValue, sb), token.isLiteral, null, true));
                    localModified = true;
                }
            }
        } else {
            for (int i = 0; i < tokens.size(); i++) {
                Token token = tokens.get(i);
                CellRange reference = token.reference;
                if (reference != null) {
                    reference = reference.offsetRows(0);
                    references[refCount++] = reference;
                    tokens.set(i, Token.withReference(token, reference));
                }
                if (reference != null
                        && reference.sheet == rangeSheet
                        && !reference.wholeRows
                        && (reference.containsRange(area) || reference.overlaps(area))) {
                    tokens.set(i, Token.withReference(token, reference));
                    reference.shiftColumns(shiftRows);
                    localModified = true;
                } else if (token.isPlaceholder && token.key.equals(variableName) && variables != null && variables.size() > 0) {
                    String cellValue = variables.get(variableName);
                    tokens.set(i, new Token(cellValue, Token.escapeQuotes(cellValue, sb), token.isLiteral, null, true));
                    localModified = true;
                }
            }
        }
        // The original text is kept, so translate on a copy without references returns the
        // source's formula.
        this.formula = sourceCell.formula;
        this.modified = localModified;
    }

    /**
     * Delegates to the private copying constructor; the new formula takes the given position and
     * target element, and the tokens of this one are left in place.
     */
    public final Formula relocate(SheetWriter.Cell pos, XmlElement targetCell, CellRange area, int shiftRows, int shiftCols, HashMap<String, String> variables) {
        return new Formula(pos, targetCell, this, area, shiftRows, shiftCols, variables);
    }

    public final CellRange.CellPoint getOrigin() {
        // The origin exists only when a writer position was given.
        return position != null ? position.address() : null;
    }

    public final boolean isNamed() {
        return variableName != null;
    }

    /**
     * Scans the current tokens, so a placeholder replaced through replaceToken no longer counts.
     */
    public final boolean hasNamedToken() {
        for (int i = 0; i < tokens.size(); i++)
            if (tokens.get(i).isPlaceholder)
                return true;
        return false;
    }

    /**
     * Renders the formula for a copied cell: a same-sheet, non-whole-row reference that contains
     * or overlaps the target range is written with colShift applied, one with an absolute start or
     * end row keeps its original text, and any other is written from its current range.
     */
    public final String renderForCell(CellRange targetRangeCopy, int colShift) {
        StringBuilder sb = builder;
        sb.setLength(0);
        DocumentEntry rangeSheet = targetRangeCopy.sheet;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            // References on other sheets and all non-reference tokens keep their stored text.
            if (token.reference != null && token.reference.sheet == rangeSheet) {
                CellRange ref = token.reference;
                if (!ref.wholeRows && (ref.containsRange(targetRangeCopy) || ref.overlaps(targetRangeCopy)))
                    ref.appendColumnOffset(colShift, sb);
                else if (!ref.wholeRows && (ref.absoluteStartRow || ref.absoluteEndRow))
                    sb.append(token.text);
                else
                    ref.appendTo(sb);
            } else {
                sb.append(token.text);
            }
        }
        return sb.toString();
    }

    public final String translate(int targetRow, int targetColumn) {
        // Without references every copy of the formula is identical, so the stored text is
        // returned as is.
        if (!hasReferences)
            return formula;

        // can't translate without the origin cell
        CellRange.CellPoint area;
        if ((area = getOrigin()) == null)
            return "";

        // calculate row/column translation
        int shiftRow = targetRow - area.row;
        int shiftCol = targetColumn - area.column;

        StringBuilder sb = builder;
        sb.setLength(0);
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            CellRange reference = token.reference;
            if (reference != null) {
                // A reference counts as absolute for a direction when either its start or end is
                // absolute in that direction, and then it keeps its original text.
                if (shiftCol != 0) {
                    if (shiftRow == 0) {
                        if (!reference.absoluteStartColumn && !reference.absoluteEndColumn)
                            reference.appendColumnOffset(shiftCol, sb);
                        else
                            sb.append(token.text);
                    } else {
                        // When both directions shift, the column offset is applied first by
                        // building a moved range, then the row offset is appended from that moved
                        // range, or the moved range is written as is when rows are absolute.
                        CellRange moved = !reference.absoluteStartColumn && !reference.absoluteEndColumn
                                ? reference.offsetColumns(shiftCol)
                                : reference;

                        if (!reference.absoluteStartRow && !reference.absoluteEndRow)
                            moved.appendRowOffset(shiftRow, sb);
                        else
                            moved.appendTo(sb);
                    }
                } else {
                    if (shiftRow != 0) {
                        if (!reference.absoluteStartRow && !reference.absoluteEndRow)
                            reference.appendRowOffset(shiftRow, sb);
                        else
                            sb.append(token.text);
                    } else
                        reference.appendTo(sb);
                }
            } else {
                sb.append(token.text);
            }
        }
        return sb.toString();
    }

    /**
     * Adjusts the array range and each reference for inserted rows: ranges for which isBelow holds
     * get expandRows(rowCount), otherwise overlapping ones grow by rowCount rows; else-if keeps
     * each range to one adjustment.
     */
    public final void onRowsInserted(CellRange affectedArea, int rowCount) {
        if (arrayRange != null) {
            if (arrayRange.isBelow(affectedArea)) {
                arrayRange.expandRows(rowCount);
                modified = true;
            } else if (arrayRange.overlaps(affectedArea)) {
                arrayRange.grow(rowCount, 0);
                modified = true;
            }
        }
        for (CellRange ref : references) {
            if (ref.isBelow(affectedArea)) {
                ref.expandRows(rowCount);
                modified = true;
            } else if (ref.overlaps(affectedArea)) {
                ref.grow(rowCount, 0);
                modified = true;
            }
        }
    }

    /**
     * Ranges that overlap the moved area are grown by newRow rows and newCol columns; ranges
     * elsewhere are left unchanged.
     */
    public final void onRangeMoved(CellRange oldArea, int newRow, int newCol) {
        if (this.arrayRange != null)
            if (arrayRange.overlaps(oldArea)) {
                arrayRange.grow(newRow, newCol);
                modified = true;
            }
        for (CellRange ref : references) {
            if (ref.overlaps(oldArea)) {
                ref.grow(newRow, newCol);
                modified = true;
            }
        }
    }

    /**
     * For removed rows, references only get expandRows when isBelow holds; overlapping references
     * are left as they are, and an overlapping array range grows only on a non-array formula.
     */
    public final void onRowsRemoved(CellRange affectedArea, int rowCount) {
        if (arrayRange != null) {
            if (arrayRange.isBelow(affectedArea)) {
                arrayRange.expandRows(rowCount);
                modified = true;
            } else if (!isArray && (arrayRange.overlaps(affectedArea))) {
                arrayRange.grow(rowCount, 0);
                modified = true;
            }
        }
        for (CellRange ref : references) {
            if (ref.isBelow(affectedArea)) {
                ref.expandRows(rowCount);
                modified = true;
            }
        }
    }

    /**
     * For inserted columns, ranges for which isAbove holds are shifted by colCount; an overlapping
     * array range grows only on a non-array formula, and overlapping references are left
     * unchanged.
     */
    public final void onColumnsInserted(CellRange affectedArea, int colCount) {
        if (arrayRange != null) {
            if (arrayRange.isAbove(affectedArea)) {
                arrayRange.shiftColumns(colCount);
                modified = true;
            } else if (!isArray && arrayRange.overlaps(affectedArea)) {
                arrayRange.grow(0, colCount);
                modified = true;
            }
        }
        for (CellRange ref : references) {
            if (ref.isAbove(affectedArea)) {
                ref.shiftColumns(colCount);
                modified = true;
            }
        }
    }

    /**
     * Checks only where this formula itself sits: true when its position lies inside the given
     * range on the same sheet; its references are not consulted.
     */
    public final boolean refersTo(CellRange targetRangeCopy) {
        return (targetRangeCopy.sheet == sheet
                && position != null
                && targetRangeCopy.contains(position));
    }

    /**
     * Unlike the insert case, both the array range and the references also grow when they overlap
     * the affected area.
     */
    public final void onColumnsRemoved(CellRange affectedArea, int colCount) {
        if (arrayRange != null) {
            if (arrayRange.isAbove(affectedArea)) {
                arrayRange.shiftColumns(colCount);
                modified = true;
            } else if (arrayRange.overlaps(affectedArea)) {
                arrayRange.grow(0, colCount);
                modified = true;
            }
        }
        for (CellRange ref : references) {
            if (ref.isAbove(affectedArea)) {
                ref.shiftColumns(colCount);
                modified = true;
            } else if (ref.overlaps(affectedArea)) {
                ref.grow(0, colCount);
                modified = true;
            }
        }
    }

    /**
     * True when any same-sheet reference that does not span whole columns ends at or after the
     * given range's start row.
     */
    public final boolean referencesFrom(CellRange row) {
        DocumentEntry rangeSheet = row.sheet;
        for (CellRange ref : references)
            if (ref.sheet == rangeSheet && !ref.wholeColumns && ref.endRow >= row.startRow)
                return true;
        return false;
    }

    /**
     * Renders the formula for a copied sheet: placeholders are looked up first in sheetQualifier,
     * then in currSheetContentPath, and otherwise keep their text.
     */
    public final String renderWithSheetNames(HashMap<String, String> paramsByName, HashMap<String, String> sheetQualifier, HashMap<String, String> currSheetContentPath) {
        StringBuilder sb = builder;
        sb.setLength(0);
        for (int j = 0; j < tokens.size(); j++) {
            Token token = tokens.get(j);
            if ((token.isPlaceholder)) {
                if (sheetQualifier.containsKey(token.key)) {
                    sb.append(sheetQualifier.get(token.key));
                } else if (currSheetContentPath.containsKey(token.key)) {
                    sb.append(currSheetContentPath.get(token.key));
                } else
                    sb.append(token.text);
            } else if (token.reference != null) {
                CellRange ref = token.reference;
                // A reference to another sheet is written as quoted sheet name, '!' and its
                // current range, with the path first mapped through paramsByName; same-sheet
                // references keep their original text.
                if (ref.sheet != sheet) {
                    String resSheetName;
                    String resSheetPath;
                    if ((resSheetPath = paramsByName.get(ref.sheet.path)) == null)
                        resSheetPath = ref.sheet.path;
                    resSheetName = sheetNameResolver.apply(resSheetPath);
                    resSheetName = CellRange.quoteSheetName(resSheetName);
                    sb.append(resSheetName);
                    sb.append('!');
                    ref.appendTo(sb);
                } else
                    sb.append(token.text);
            } else {
                sb.append(token.text);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces every non-reference token whose stored text equals find exactly with a new literal;
     * returns false and leaves the modified flag untouched when nothing matched.
     */
    public final boolean replaceToken(String find, String replace, StringBuilder builder) {
        int count = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.reference == null && token.text.equals(find)) {
                count++;
                tokens.set(i, Token.ofLiteral(replace, builder));
                modified = true;
            }
        }
        return count > 0;
    }

    /**
     * Rebuilds the text from current state: references to other sheets get a quoted sheet name and
     * '!', same-sheet ones are written bare, other tokens keep their text.
     */
    private String buildFormula() {
        StringBuilder sb = builder;
        sb.setLength(0);
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            CellRange ref;
            if (token.reference != null) {
                ref = token.reference;
                if (ref.sheet != sheet) {
                    sb.append(CellRange.quoteSheetName(sheetNameResolver.apply(ref.sheet.path)));
                    sb.append('!');
                }
                ref.appendTo(sb);
            } else {
                sb.append(token.text);
            }
        }
        return sb.toString();
    }

    /**
     * Clearing an "e" type on the position happens only when the formula is written; the array
     * range is rendered before the text because both use the shared builder.
     */
    public final void commit(boolean force) {
        if (force || modified) {
            if (position != null && "e".equals(position.cellType))
                position.cellType = null;
            if (arrayRange != null) {
                StringBuilder sb = builder;
                sb.setLength(0);
                arrayRange.appendTo(sb);
                cell.setAttribute(SpreadsheetTags.ref, sb.toString());
            }
            cell.text = buildFormula();
        }
    }

    /**
     * Compares the buffer character by character with each error value and returns the shared
     * token on an exact, full-length match, else null.
     */
    private static Token matchError(StringBuilder builder) {
        boolean equal;
        for (Token error : errorTokens) {
            equal = error.key.length() == builder.length();
            for (int i = 0; equal && i < error.key.length(); i++)
                equal = error.key.charAt(i) == builder.charAt(i);
            if (equal)
                return error;
        }
        return null;
    }

    /**
     * Accepts an optional leading '-' followed by digits, an optional fraction and an optional
     * exponent with sign; "3.25", "1E+5" and "1." pass, "-" alone and "12a" fail.
     */
    public static boolean isNumeric(StringBuilder builder) {
        boolean hasNumberPrefix = builder.length() > 0 && builder.charAt(0) >= '0' && builder.charAt(0) <= '9'
                || builder.length() > 1 && builder.charAt(0) == '-';
        if (!hasNumberPrefix)
            return false;

        char ch = ' ';
        int index = 1;

        // read mantissa (integer part)
        while (index < builder.length()) {
            ch = builder.charAt(index);
            if (ch != '.' && ch != 'e' && ch != 'E') {
                if (ch >= '0' && ch <= '9') {
                    ++index;
                    continue;
                }
                return false;
            }
            break;
        }

        // read mantissa (fraction part)
        if (ch == '.') {
            // After the '.', digits run until an exponent letter or the end; any other character
            // rejects the text.
            while (++index < builder.length()) {
                ch = builder.charAt(index);
                if (ch == 'e' || ch == 'E') {
                    break;
                }
                if (ch < '0' || ch > '9') {
                    return false;
                }
            }
        }

        // read exponent
        if (ch == 'e' || ch == 'E') {
            // An exponent letter with nothing after it leaves index at the letter, so the final
            // length check rejects text such as "1e"; a sign with no digit after it, as in "1e+",
            // is rejected here.
            if (builder.length() > index + 1) {
                if (((ch = builder.charAt(++index)) == '+' || ch == '-') && ++index == builder.length())
                    return false;
                while (index < builder.length()) {
                    if ((ch = builder.charAt(index)) < '0' || ch > '9') {
                        return false;
                    }
                    index++;
                }
            }
        }

        // Any character left unread means the text is not a number.
        return index == builder.length();
    }

    /**
     * Splits the formula in one pass using a shared buffer: four flags select string, quoted-name,
     * bracket or error mode, and otherwise each delimiter flushes the pending text as a token
     * before adding its own token.
     */
    private static ArrayList<Token> tokenize(
            String formulaBody,
            Function<String, DocumentEntry> docProvider,
            DocumentEntry sheet,
            TableNameRegistry nameRegistry,
            StringBuilder sb
    ) {
        int iter = 0;
        char ch;
        int len = formulaBody.length();
        ArrayList<Token> tokens = new ArrayList<>(len / 4 + 1);

        // At most one of these modes is active at a time; each consumes characters until its
        // closing character.
        boolean isStringLiteral = false;
        boolean isNameInApostrophes = false;
        boolean isRefBracket = false;
        boolean isErrorToken = false;

        sb.setLength(0);

        while (iter < len) {
            if (isStringLiteral) {
                // A doubled quote is stored once in the buffer, so the literal's key holds the
                // unescaped text and ofLiteral restores the doubled form in its text.
                ch = formulaBody.charAt(iter);
                // write current ch
                sb.append(ch);
                if (ch == '"') {
                    // we have two double quotes
                    if ((iter + 1 + 1) <= len && formulaBody.charAt(iter + 1) == '"')
                        iter++; // skip escaped
                    else {
                        isStringLiteral = false;
                        // no additional quotes so this is the end of string literal
                        tokens.add(Token.ofLiteral(sb.toString(), sb));
                    }
                }
                iter++;
            } else if (isNameInApostrophes) {
                ch = formulaBody.charAt(iter);
                // write current ch
                sb.append(ch);
                if (ch == '\'') {
                    // we have two apostrophes
                    if ((iter + 1 + 1) <= len && formulaBody.charAt(iter + 1) == '\'')
                        iter++; // skip escaped
                    else {
                        // no additional apostrophes so this is the end of name in apostrophes
                        isNameInApostrophes = false;
                        // the name stays in the buffer as part of the next token
                    }
                }
                iter++;
            } else if (isRefBracket) {
                // Bracketed text is collected up to the matching ']' and kept as one literal, so
                // separators inside it do not split tokens.
                ch = formulaBody.charAt(iter);
                // write current ch
                sb.append(ch);
                if (ch == '\'' && (iter + 1 < len)) {
                    // apostrophe escapes the next character inside brackets
                    iter++;
                    sb.append(formulaBody.charAt(iter));
                } else if (!(isRefBracket = ch != ']')) {
                    // closing bracket ends the token
                    tokens.add(Token.ofLiteral(sb.toString(), sb));
                }
                iter++;
            } else if (isErrorToken) {
                // collect error literal: #NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A
                sb.append(formulaBody.charAt(iter));
                iter++;
                Token errorToken;
                if ((errorToken = matchError(sb)) != null) {
                    isErrorToken = false;
                    tokens.add(errorToken);
                    sb.setLength(0);
                }
            } else if ((formulaBody.charAt(iter) == '+' || formulaBody.charAt(iter) == '-') && sb.length() > 1
                    && (sb.charAt(sb.length() - 1) == 'e' || sb.charAt(sb.length() - 1) == 'E') && isNumeric(new StringBuilder(sb).append('0'))) {
                // sign of an exponent inside a numeric literal
                sb.append(formulaBody.charAt(iter));
                iter++;
            } else {
                // A string literal or quoted name starts here; otherwise the character is matched
                // against delimiters.
                isStringLiteral = formulaBody.charAt(iter) == '"';
                if (!isStringLiteral) {
                    isNameInApostrophes = formulaBody.charAt(iter) == '\'';
                    if (!isNameInApostrophes) {
                        // Pending text before '[' is flushed through ofToken, and the bracket
                        // starts a new buffer.
                        if (formulaBody.charAt(iter) == '[') {
                            if (sb.length() > 0) {
                                // end of previous token
                                tokens.add(Token.ofToken(sb, docProvider, sheet, nameRegistry));
                            }
                            isRefBracket = true;
                            sb.append('[');
                            iter++;
                        } else if (formulaBody.charAt(iter) == '#') {
                            // start of error literal
                            if (sb.length() > 0) {
                                tokens.add(Token.ofLiteral(sb.toString(), sb));
                            }
                            isErrorToken = true;
                            sb.append('#');
                            iter++;
                        } else if (formulaBody.charAt(iter) == '{') {
                            // start of array
                            if (sb.length() > 0) {
                                tokens.add(Token.ofLiteral(sb.toString(), sb));
                            }
                            // '{' adds its shared token; pending text before it is emitted as a
                            // plain literal.
                            tokens.add(charTokens['{']);
                            iter++;
                        } else if (formulaBody.charAt(iter) == ';' || formulaBody.charAt(iter) == '}') {
                            if (sb.length() > 0) {
                                // end of previous token
                                tokens.add(Token.ofToken(sb, docProvider, sheet, nameRegistry));
                            }
                            // array separator or end of array
                            tokens.add(charTokens[formulaBody.charAt(iter)]);
                            iter++;
                        } else if (Character.isWhitespace(formulaBody.charAt(iter))) {
                            if (sb.length() > 0) {
                                // end of previous token
                                tokens.add(Token.ofToken(sb, docProvider, sheet, nameRegistry));
                            }
                            int sl = iter;
                            iter++;
                            while (iter < len && Character.isWhitespace(formulaBody.charAt(iter)))
                                iter++;
                            tokens.add(Token.ofLiteral(formulaBody.substring(sl, iter), sb));
                        } else if ((iter + 1 + 1) <= len &&
                                (formulaBody.charAt(iter) == '<'
                                        && (formulaBody.charAt(iter + 1) == '=' || formulaBody.charAt(iter + 1) == '>')
                                        || formulaBody.charAt(iter) == '>'
                                        && formulaBody.charAt(iter + 1) == '=')
                        ) {
                            // two-character comparison operator
                            if (sb.length() > 0) {
                                // end of previous token
                                tokens.add(Token.ofToken(sb, docProvider, sheet, nameRegistry));
                            }
                            tokens.add(formulaBody.charAt(iter) == '<'
                                    ? (formulaBody.charAt(iter + 1) == '='
                                    ? lessEqualToken
                                    : notEqualToken)
                                    : (greaterEqualToken)
                            );
                            iter += 2;
                        } else if ("+-*/^&=><%".indexOf(formulaBody.charAt(iter)) != -1) {
                            if (sb.length() > 0) {
                                // end of previous token
                                tokens.add(Token.ofToken(sb, docProvider, sheet, nameRegistry));
                            }
                            tokens.add(charTokens[formulaBody.charAt(iter)]);
                            iter++;
                        } else if (formulaBody.charAt(iter) == '(') {
                            // start of function arguments
                            if (sb.length() > 0) {
                                tokens.add(Token.ofLiteral(sb.toString(), sb));
                            }
                            tokens.add(charTokens['(']);
                            iter++;
                        } else if (formulaBody.charAt(iter) == ',' || formulaBody.charAt(iter) == ')') {
                            if (sb.length() > 0) {
                                // end of previous token
                                tokens.add(Token.ofToken(sb, docProvider, sheet, nameRegistry));
                            }
                            // argument separator or end of arguments
                            tokens.add(charTokens[formulaBody.charAt(iter)]);
                            iter++;
                        } else {
                            // Any other character extends the pending token.
                            sb.append(formulaBody.charAt(iter));
                            iter++;
                        }
                    } else {
                        // With pending text, the apostrophe is appended and the buffer emitted as
                        // a literal, leaving quoted-name mode on with an empty buffer; otherwise
                        // the apostrophe opens the buffer and the name stays in it.
                        if (sb.length() > 0) {
                            sb.append(formulaBody.charAt(iter));
                            tokens.add(Token.ofLiteral(sb.toString(), sb));
                        } else
                            sb.append(formulaBody.charAt(iter));
                        iter++;
                    }
                } else {
                    // Same handling for an opening double quote: pending text is emitted together
                    // with it, otherwise the quote begins the string literal in the buffer.
                    if (sb.length() > 0) {
                        sb.append(formulaBody.charAt(iter));
                        tokens.add(Token.ofLiteral(sb.toString(), sb));
                    } else
                        sb.append(formulaBody.charAt(iter));
                    iter++;
                }
            }
        }

        // The formula ends without a delimiter, so the last operand is flushed here.
        if (sb.length() > 0) {
            // end of previous "token"
            tokens.add(Token.ofToken(sb, docProvider, sheet, nameRegistry));
        }

        return tokens;
    }

    /**
     * Immutable token: key holds the value with quote escapes collapsed, text holds the form
     * written back, and a reference or placeholder flag marks tokens that later steps may replace.
     */
    public static final class Token {
        public final String key;
        public final String text;
        public final boolean isLiteral;
        public final CellRange reference;
        public final boolean isPlaceholder;

        public Token(String key, String text, boolean isLiteral, CellRange reference, boolean isPlaceholder) {
            this.key = key;
            this.text = text;
            this.isLiteral = isLiteral;
            this.reference = reference;
            this.isPlaceholder = isPlaceholder;
        }

        /**
         * Keeps key, text and flags but attaches another range, so rendering uses the new range
         * while the stored text stays the original.
         */
        public static Token withReference(Token token, CellRange range) {
            return new Token(token.key, token.text, token.isLiteral, range, token.isPlaceholder);
        }

        /**
         * Doubles each inner quote or apostrophe of a quoted value; for example the five
         * characters "a"b" become "a""b". Values not wrapped in the same quote, or without an
         * inner one, are returned unchanged.
         */
        private static String escapeQuotes(String str, StringBuilder sb) {
            if (str.length() > 1 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"' && str.indexOf('"', 1) != str.length() - 1) {
                sb.setLength(0);
                sb.append('"');
                int quoteIdx = 1;
                int ii = str.indexOf('"', 1);
                // Each pass copies the text up to the next inner quote and then two quotes; the
                // loop stops at the closing quote.
                for (; ii != str.length() - 1; ii = str.indexOf('"', quoteIdx)) {
                    sb.append(str, quoteIdx, ii);
                    sb.append("\"\"");
                    quoteIdx = ii + 1;
                }
                sb.append(str, quoteIdx, str.length() - 1);
                sb.append('"');
                return sb.toString();
            } else if (str.length() > 1 && str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'' && str.indexOf('\'', 1) != str.length() - 1) {
                sb.setLength(0);
                sb.append('\'');
                int quoteIdx = 1;
                int ii = str.indexOf('\'', 1);
                for (; ii != str.length() - 1; ii = str.indexOf('\'', quoteIdx)) {
                    sb.append(str, quoteIdx, ii);
                    sb.append("''");
                    quoteIdx = ii + 1;
                }
                sb.append(str, quoteIdx, str.length() - 1);
                sb.append('\'');
                return sb.toString();
            }
            return str;
        }

        /**
         * Clears the builder after building the token; tokenize relies on this so that the next
         * token starts with an empty buffer.
         */
        public static Token ofLiteral(String str, StringBuilder builder) {
            Token token = new Token(str, escapeQuotes(str, builder), true, null, false);
            builder.setLength(0);
            return token;
        }

        /**
         * Classification order matters: a number is a literal, a name known to the registry is a
         * placeholder, text longer than one character is tried as a reference and stays a literal
         * when that parse yields null, and a single character is a literal.
         */
        public static Token ofToken(StringBuilder builder, Function<String, DocumentEntry> docProvider, DocumentEntry sheet, TableNameRegistry nameRegistry) {
            String text = builder.toString();
            Token token;
            if (Formula.isNumeric(builder)) {
                // numeric literal
                token = new Token(text, text, true, null, false);
            } else if (nameRegistry.containsPart(text)) {
                token = new Token(text, escapeQuotes(text, builder), false, null, true);
            } else if (text.length() > 1) {
                CellRange reference = CellRange.parseQualified(docProvider, sheet, text);
                token = new Token(text, text, reference == null, reference, false);
            } else {
                token = new Token(text, escapeQuotes(text, builder), true, null, false);
            }
            // The text was taken before the builder was reused by escapeQuotes, and clearing it
            // here hands tokenize an empty buffer.
            builder.setLength(0);
            return token;
        }
    }
}
