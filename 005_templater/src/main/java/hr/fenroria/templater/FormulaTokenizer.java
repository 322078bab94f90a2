/*
 * Splits a spreadsheet formula string into a list of FormulaPart values in one left-to-right pass.
 * tokenize keeps a pending token in a StringBuilder and four mode flags (double quote, single
 * quote, bracket, error literal). At most one flag is true at a time, and while one is set every
 * character goes to the token until the closing character. Each delimiter, operator or whitespace
 * run flushes the pending token and is then added as its own literal part. Pending text is handed
 * to FormulaParser.parse with the sheet lookup, current sheet and resolver, while quoted strings,
 * bracketed text, error literals and function names go to fromLiteral; isNumeric and
 * matchErrorLiteral serve the '+'/'-' and '#' cases.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Some;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class FormulaTokenizer {
    /**
     * Shared instance, assigned by the private constructor when the static initializer runs.
     */
    public static FormulaTokenizer INSTANCE;
    /**
     * Each error literal is stored already wrapped in Some, so matchErrorLiteral can return the
     * matching element itself as its Option result without allocating.
     */
    private final Some<String>[] errorLiterals;
    final CellRange2[] emptyReferences;

    static {
        new FormulaTokenizer();
    }

    /**
     * Returns the error literal that equals the whole text exactly, or None. A prefix such as
     * "#N/" never matches, so the caller keeps reading characters until the token is complete;
     * "#N/A" matches once its fourth character is in.
     */
    private Option<String> matchErrorLiteral(StringBuilder text) {
        Option result = (Option) None$.MODULE$;
        for (int i = 0; result.isEmpty() && i < errorLiterals.length; i++) {
            Some literal = errorLiterals[i];
            Option candidate = literal;
            String value;
            // Lengths are compared first, so the character loop runs only on equal-length
            // candidates and never indexes past either string.
            int same = (value = (String) candidate.get()).length() == text.length() ? 1 : 0;
            int j = 0;
            // The loop stops at the first differing character, so same stays 1 only if every
            // character agrees.
            for (; same != 0 && j < value.length(); same = value.charAt(j) == text.charAt(j) ? 1 : 0, j++) {
            }
            if (same != 0) {
                result = candidate;
            }
        }
        return result;
    }

    /**
     * Accepts an optional leading '-', digits, an optional '.' with digits, and an optional
     * 'e'/'E' exponent with an optional sign and digits, and returns true only if that consumes
     * the whole text. For "1.5e+3" the integer loop stops at '.' (pos 1), the fraction loop stops
     * at 'e' (pos 3), and the exponent step skips '+' and checks '3', leaving pos at 6, the
     * length. "1." and a single digit also pass; "", "-" and "1e" do not.
     */
    public static boolean isNumeric(StringBuilder text) {
        // A '-' counts as a start only when something follows it; that next character is checked
        // by the integer loop below.
        int numeric = text.length() > 0 && text.charAt(0) >= '0' && text.charAt(0) <= '9'
                || text.length() > 1 && text.charAt(0) == '-' ? 1 : 0;
        int pos = 1;
        // ch starts as a space so that one-character text, where the loop below never runs, skips
        // both the fraction and the exponent steps.
        char ch = ' ';
        int intDone = 0;
        while (numeric != 0 && intDone == 0 && pos < text.length()) {
            if ((ch = text.charAt(pos)) == '.' || ch == 'e' || ch == 'E') {
                intDone = 1;
            } else if (ch >= '0' && ch <= '9') {
                pos++;
            } else {
                numeric = 0;
            }
        }
        // ch is '.' here only when the integer loop stopped on a decimal point, and pos is moved
        // past it.
        if (numeric != 0 && ch == '.') {
            pos++;
            int expDone = 0;
            while (numeric != 0 && expDone == 0 && pos < text.length()) {
                if ((ch = text.charAt(pos)) == 'e' || ch == 'E') {
                    expDone = 1;
                } else if (ch >= '0' && ch <= '9') {
                    pos++;
                } else {
                    numeric = 0;
                }
            }
        }
        // The exponent step needs at least one character after the 'e'; otherwise pos stays on the
        // 'e' and the final length check fails, as for "1.5e" ending with pos 3.
        if (numeric != 0 && (ch == 'e' || ch == 'E') && text.length() > pos + 1) {
            pos++;
            char current;
            int noSign;
            // A sign right after the 'e' is skipped by starting with noSign = 0, which makes the
            // first pass of the loop only advance pos.
            if ((current = text.charAt(pos)) == '+' || current == '-') {
                noSign = 0;
            } else {
                noSign = 1;
            }
            // Alternates between checking the character at pos (noSign set) and advancing pos
            // (noSign clear), so every remaining character must be a digit. It ends once pos
            // reaches the end or a non-digit clears numeric.
            while (true) {
                if (noSign != 0) {
                    char digit;
                    if (numeric != 0 && pos < text.length()) {
                        numeric = (digit = text.charAt(pos)) >= '0' && digit <= '9' ? 1 : 0;
                        noSign = 0;
                        continue;
                    }
                    break;
                }
                pos++;
                noSign = 1;
            }
        }
        if (numeric != 0 && pos == text.length()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the parts in source order. Text that is never closed (an unterminated quote, bracket
     * or '#' sequence) stays in the token and is given to parse at the end.
     */
    public final ArrayList<FormulaCell.FormulaPart> tokenize(
            String formula,
            Function1<String, PackagePart> sheetLookup,
            PackagePart sheet,
            Function1<String, Object> resolver) {
        boolean inQuote = false;
        boolean inSingleQuote = false;
        boolean inBracket = false;
        boolean inHash = false;
        int pos = 0;
        ArrayList parts = new ArrayList(4);
        StringBuilder token = new StringBuilder();

        while (pos < formula.length()) {
            if (inQuote) {
                char charAt = formula.charAt(pos);
                token.append(charAt);
                // Inside double quotes, a doubled quote keeps only the first of the pair in the
                // token, skips the second and stays in quote mode. A lone quote closes the string,
                // and the whole token, quotes included, becomes one literal part.
                if (charAt == '"') {
                    if (pos + 2 <= formula.length() && formula.charAt(pos + 1) == '"') {
                        pos++;
                    } else {
                        inQuote = false;
                        FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                        parts.add(parser.fromLiteral(token.toString()));
                        token.setLength(0);
                    }
                }

                pos++;
            } else if (inSingleQuote) {
                char charAt = formula.charAt(pos);
                token.append(charAt);
                // Single-quoted text treats doubled quotes the same way but is not emitted on
                // close; it stays in the token, so the characters after the closing quote join the
                // same token before it is flushed.
                if (charAt == '\'') {
                    if (pos + 2 <= formula.length() && formula.charAt(pos + 1) == '\'') {
                        pos++;
                    } else {
                        inSingleQuote = false;
                    }
                }

                pos++;
            } else if (inBracket) {
                char charAt = formula.charAt(pos);
                token.append(charAt);
                // The token closes at the first ']' with no nesting, and the bracketed text, both
                // brackets included, becomes one literal.
                if (!(inBracket = charAt != ']')) {
                    FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                    parts.add(parser.fromLiteral(token.toString()));
                    token.setLength(0);
                }

                pos++;
            } else if (inHash) {
                // Characters are added one at a time and the token is checked after each, so it is
                // emitted as soon as it exactly equals an error literal.
                token.append(formula.charAt(pos));
                pos++;
                Option matched;
                if ((matched = matchErrorLiteral(token)).isDefined()) {
                    inHash = false;
                    FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                    parts.add(parser.fromLiteral((String) matched.get()));
                    token.setLength(0);
                }
            } else if ((formula.charAt(pos) != '+' && formula.charAt(pos) != '-') || token.length() <= 1
                    || (token.charAt(token.length() - 1) != 'e' && token.charAt(token.length() - 1) != 'E')
                    || !isNumeric(new StringBuilder(token.substring(0, token.length() - 1)))) {
                char charAt;
                inQuote = (charAt = formula.charAt(pos)) == '"';
                inSingleQuote = charAt == '\'';
                // If text is pending when a quote opens, that text plus the quote is emitted as
                // one literal, and quote mode still starts with an empty token.
                if (inQuote || inSingleQuote) {
                    if (token.length() > 0) {
                        token.append(charAt);
                        FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                        parts.add(parser.fromLiteral(token.toString()));
                        token.setLength(0);
                        BoxedUnit unit = BoxedUnit.UNIT;
                    } else {
                        token.append(charAt);
                    }

                    pos++;
                } else if (charAt == '[') {
                    if (token.length() > 0) {
                        FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                        parts.add(parser.parse(token, sheetLookup, sheet, resolver));
                        token.setLength(0);
                    }

                    inBracket = true;
                    token.append('[');
                    pos++;
                } else if (charAt == '#') {
                    if (token.length() > 0) {
                        FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                        parts.add(parser.fromLiteral(token.toString()));
                        token.setLength(0);
                    }

                    inHash = true;
                    token.append('#');
                    pos++;
                } else if (charAt == '{') {
                    if (token.length() > 0) {
                        FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                        parts.add(parser.fromLiteral(token.toString()));
                        token.setLength(0);
                    }

                    FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                    parts.add(parser.fromLiteral("{"));
                    pos++;
                } else if (charAt != ';' && charAt != '}') {
                    if (Character.isWhitespace(charAt)) {
                        if (token.length() > 0) {
                            FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                            parts.add(parser.parse(token, sheetLookup, sheet, resolver));
                            token.setLength(0);
                        }

                        // A run of whitespace becomes a single literal part holding the exact
                        // characters of the run.
                        int wpos = pos;
                        pos++;
                        while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
                            pos++;
                        }

                        FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                        parts.add(parser.fromLiteral(formula.substring(wpos, pos)));
                    } else {
                        int lpos = pos;
                        String ss = formula;
                        // two-character comparison operators: <=, <>, >=
                        if (pos + 2 <= formula.length()
                                && (ss.charAt(lpos) == '<'
                                ? ss.charAt(lpos + 1) == '=' || ss.charAt(lpos + 1) == '>'
                                : ss.charAt(lpos) == '>' && ss.charAt(lpos + 1) == '=')) {
                            if (token.length() > 0) {
                                FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                                parts.add(parser.parse(token, sheetLookup, sheet, resolver));
                                token.setLength(0);
                            }

                            FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                            parts.add(parser.fromLiteral(formula.substring(pos, pos + 2)));
                            pos += 2;
                        } else if ("+-*/^&=><%".indexOf(charAt) != -1) {
                            if (token.length() > 0) {
                                FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                                parts.add(parser.parse(token, sheetLookup, sheet, resolver));
                                token.setLength(0);
                            }

                            FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                            parts.add(parser.fromLiteral(BoxesRunTime.boxToCharacter(charAt).toString()));
                            pos++;
                        } else if (charAt == '(') {
                            if (token.length() > 0) {
                                FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                                parts.add(parser.fromLiteral(token.toString()));
                                token.setLength(0);
                            }

                            FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                            parts.add(parser.fromLiteral("("));
                            pos++;
                        } else if (charAt != ',' && charAt != ')') {
                            token.append(formula.charAt(pos));
                            pos++;
                        } else {
                            if (token.length() > 0) {
                                FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                                parts.add(parser.parse(token, sheetLookup, sheet, resolver));
                                token.setLength(0);
                            }

                            FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                            parts.add(parser.fromLiteral(BoxesRunTime.boxToCharacter(charAt).toString()));
                            pos++;
                        }
                    }
                } else {
                    if (token.length() > 0) {
                        FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                        parts.add(parser.parse(token, sheetLookup, sheet, resolver));
                        token.setLength(0);
                    }

                    FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
                    parts.add(parser.fromLiteral(BoxesRunTime.boxToCharacter(charAt).toString()));
                    pos++;
                }
            } else {
                // Reached only for a '+' or '-' that follows a numeric token ending in an 'e' or
                // 'E' exponent mark, as set by the condition above.
                token.append(formula.charAt(pos));
                pos++;
            }
        }

        // Whatever remains, including an unterminated quote, bracket or '#' sequence, is parsed as
        // the last part.
        if (token.length() > 0) {
            FormulaCell.FormulaParser parser = FormulaCell.FormulaParser.INSTANCE;
            parts.add(parser.parse(token, sheetLookup, sheet, resolver));
        }

        return parts;
    }

    private FormulaTokenizer() {
        INSTANCE = this;
        // Exact spellings checked by matchErrorLiteral; a '#' sequence is emitted only once it
        // equals one of these.
        this.errorLiterals = (Some[]) (Object[]) new Some[]{
                new Some("#NULL!"),
                new Some("#DIV/0!"),
                new Some("#VALUE!"),
                new Some("#REF!"),
                new Some("#NAME?"),
                new Some("#NUM!"),
                new Some("#N/A"),
        };
        this.emptyReferences = new CellRange2[0];
    }
}
