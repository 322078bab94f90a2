/*
 * Splits a spreadsheet formula string into an ordered list of tokens in one left-to-right pass.
 * tokenize keeps pending text in a single buffer and switches between modes for double-quoted
 * literals, single-quoted text, bracketed text and error codes. Outside those modes, operators,
 * separators, parentheses and whitespace end the buffer. Buffered text is emitted either as a
 * plain literal or through TokenFactory.parseToken, which also receives the range and value
 * parsers. isNumber decides whether a sign joins the buffer, matchErrorCode ends error mode, and
 * one shared instance is kept in INSTANCE.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

@SuppressWarnings("UnusedReturnValue")
final class FormulaTokenizer {
    final CellRange[] ranges = new CellRange[0];

    /**
     * Each code is held in a Box so that matchErrorCode can return the matching element itself as
     * a present Optional.
     */
    private final Box<String>[] errorCodes = new Box[]{
            new Box<>("#NULL!"),
            new Box<>("#DIV/0!"),
            new Box<>("#VALUE!"),
            new Box<>("#REF!"),
            new Box<>("#NAME?"),
            new Box<>("#NUM!"),
            new Box<>("#N/A")
    };

    /**
     * Accepts an optional leading minus, digits, an optional fraction after '.', and an optional
     * exponent after 'e' or 'E' with an optional sign. State 0 means the text is still a candidate
     * and 1 rejects it. For example, "12.5e-3" passes all three phases and ends with pos 7, equal
     * to its length, so it is true. "12e" stops at pos 2 and is false. "1." is true. A lone "-" or
     * an empty string is rejected at once.
     */
    public static boolean isNumber(final StringBuilder str) {
        int pos = 1; // skip first character

        int state = (str.length() > 0 && (str.charAt(0)) >= '0' && (str.charAt(0)) <= '9') || (str.length() > 1 && str.charAt(0) == '-') ? 0 : 1;
        char ch = ' ';

        boolean separatorFound = false;
        // Integer part: the loop stops at the first '.', 'e' or 'E' and leaves ch on it, so the
        // later phases can tell which separator was seen.
        while (0 == state && !separatorFound && pos < str.length()) {
            ch = str.charAt(pos);
            if (ch == '.' || ch == 'e' || ch == 'E')
                separatorFound = true;
            else if ((ch) >= '0' && (ch) <= '9')
                pos++;
            else
                state = 1;
        }

        if (0 == state && ch == '.') {
            pos++;

            boolean exponentFound = false;
            while (0 == state && !exponentFound && pos < str.length()) {
                ch = str.charAt(pos);
                if (ch == 'e' || ch == 'E')
                    exponentFound = true;
                else if ((ch) >= '0' && (ch) <= '9')
                    pos++;
                else
                    state = 1;
            }
        }

        // The exponent needs at least one character after the letter; otherwise pos stays on the
        // letter and the final length check fails.
        if (0 == state && ((ch == 'e') || (ch == 'E')) && str.length() > pos + 1) {
            pos++;
            ch = str.charAt(pos);
            if (ch == '+' || ch == '-')
                pos++;

            // every remaining character of the exponent must be a digit
            while (0 == state && pos < str.length()) {
                ch = str.charAt(pos);
                if (!((ch) >= '0' && (ch) <= '9'))
                    state = 1;
                pos++;
            }
        }

        return 0 == state && pos == str.length();
    }

    /**
     * Returns tokens in input order; parseRange, sheet and parseValue are only forwarded to
     * parseToken. For "SUM(A1,B2)", '(' emits the literals "SUM" and "(", ',' sends "A1" through
     * parseToken and emits ",", and ')' does the same for "B2" and ")".
     */
    public final ArrayList<FormulaCell.Token> tokenize(
            final String input,
            final Transformer2<String, DocumentSource> parseRange,
            final DocumentSource sheet,
            final Transformer2<String, Object> parseValue) {

        ArrayList<FormulaCell.Token> t = new ArrayList<>(4);
        // At most one mode is active at a time, and while it is, its branch consumes every
        // character.
        boolean inStringLiteral = false;
        boolean inDate = false;
        boolean inBracket = false;
        boolean inError = false;
        int i = 0;

        StringBuilder current = new StringBuilder();

        while (i < input.length()) {
            if (inStringLiteral) {
                char ch = input.charAt(i);
                current.append(ch);
                if (ch == '"') {
                    // For a doubled quote, the first quote is kept in current and the second is
                    // skipped. The literal keeps both delimiters.
                    if (i + 2 <= input.length() && input.charAt(i + 1) == '"') {
                        i++;
                    } else {
                        inStringLiteral = false;
                        t.add(FormulaCell.TokenFactory.INSTANCE.literal(current.toString()));
                        current.setLength(0);
                    }
                }

                i++;
                continue;
            }

            if (inDate) {
                char ch = input.charAt(i);
                current.append(ch);
                // The closing quote only ends the mode. The quoted text stays in current and joins
                // whatever follows until a delimiter ends it.
                if (ch == '\'') {
                    if (i + 2 <= input.length() && input.charAt(i + 1) == '\'') {
                        i++;
                    } else {
                        inDate = false;
                    }
                }
                i++;
                continue;
            }

            if (inBracket) {
                char ch = input.charAt(i);
                current.append(ch);
                // Ends at the first ']' with no nesting, so "[Col 1]" becomes one literal,
                // brackets and space included.
                inBracket = ch != ']';
                if (!inBracket) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.literal(current.toString()));
                    current.setLength(0);
                }
                i++;
                continue;
            }

            // Characters are added one at a time until current exactly equals a code, e.g.
            // "#DIV/0!" after seven characters.
            if (inError) {
                current.append(input.charAt(i));
                i++;
                Optional<String> ch;
                if ((ch = matchErrorCode(current)).isPresent()) {
                    inError = false;
                    t.add(FormulaCell.TokenFactory.INSTANCE.literal(ch.get()));
                    current.setLength(0);
                }
                continue;
            }


            if ((input.charAt(i) == '+' || input.charAt(i) == '-') && current.length() > 1
                    && (current.charAt(current.length() - 1) == 'e' || current.charAt(current.length() - 1) == 'E')
                    && isNumber(new StringBuilder(current).append('0'))) {
                // a sign after a number's exponent letter stays part of the current sequence
                current.append(input.charAt(i));
                i++;
                continue;
            }

            char ch = input.charAt(i);
            // Both flags are recomputed from this character, so at most one turns on. If text is
            // pending, the quote is appended to it and the whole is emitted, leaving current
            // empty.
            inStringLiteral = ch == '"';
            inDate = ch == '\'';
            if (inStringLiteral || inDate) {
                if (current.length() > 0) {
                    // append quotation mark to current sequence
                    current.append(ch);
                    // create literal token from current sequence
                    t.add(FormulaCell.TokenFactory.INSTANCE.literal(current.toString()));
                    current.setLength(0);
                } else current.append(ch);
                i++;
                continue;
            }

            // Text pending before '[' goes through parseToken, while text before '#', '{' or '('
            // is emitted unchanged as a literal.
            if (ch == '[') {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.parseToken(current, parseRange, sheet, parseValue));
                    current.setLength(0);
                }
                inBracket = true;
                current.append('[');
                i++;
                continue;
            }

            if (ch == '#') {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.literal(current.toString()));
                    current.setLength(0);
                }
                inError = true;
                current.append('#');
                i++;
                continue;
            }

            if (ch == '{') {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.literal(current.toString()));
                    current.setLength(0);
                }
                t.add(FormulaCell.TokenFactory.INSTANCE.literal("{"));
                i++;
                continue;
            }

            if (ch == ';' || ch == '}') {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.parseToken(current, parseRange, sheet, parseValue));
                    current.setLength(0);
                }
                t.add(FormulaCell.TokenFactory.INSTANCE.literal(Character.valueOf(ch).toString()));
                i++;
                continue;
            }

            // A whitespace run becomes one literal with its exact characters: "A1  +" yields "A1",
            // "  " and "+".
            if (Character.isWhitespace(ch)) {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.parseToken(current, parseRange, sheet, parseValue));
                    current.setLength(0);
                }

                int start = i;
                for (i++; i < input.length() && Character.isWhitespace(input.charAt(i)); i++) ;
                t.add(FormulaCell.TokenFactory.INSTANCE.literal(input.substring(start, i)));
                continue;
            }

            // Checked before the single-character operators so that "<=", "<>" and ">=" stay
            // whole. The length test keeps charAt(i + 1) within the input.
            boolean multiCharOperator =
                    i + 2 <= input.length() && ((input.charAt(i) == '<' && (input.charAt(i + 1) == '=' || input.charAt(i + 1) == '>')) || (input.charAt(i) == '>' && input.charAt(i + 1) == '='));

            if (multiCharOperator) {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.parseToken(current, parseRange, sheet, parseValue));
                    current.setLength(0);
                }
                t.add(FormulaCell.TokenFactory.INSTANCE.literal(input.substring(i, i + 2)));
                i += 2;
            } else if ("+-*/^&=><%".indexOf(ch) != -1) {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.parseToken(current, parseRange, sheet, parseValue));
                    current.setLength(0);
                }
                t.add(FormulaCell.TokenFactory.INSTANCE.literal(Character.valueOf(ch).toString()));
                i++;
            } else if (ch == '(') {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.literal(current.toString()));
                    current.setLength(0);
                }
                t.add(FormulaCell.TokenFactory.INSTANCE.literal("("));
                i++;
            } else if (ch == ',' || ch == ')') {
                if (current.length() > 0) {
                    t.add(FormulaCell.TokenFactory.INSTANCE.parseToken(current, parseRange, sheet, parseValue));
                    current.setLength(0);
                }
                t.add(FormulaCell.TokenFactory.INSTANCE.literal(Character.valueOf(ch).toString()));
                i++;
            } else {
                current.append(input.charAt(i));
                i++;
            }
        }
        // Flushes the last pending text, including text left open by an unterminated quote,
        // bracket or error code.
        if (current.length() > 0) {
            t.add(FormulaCell.TokenFactory.INSTANCE.parseToken(current, parseRange, sheet, parseValue));
        }

        return t;
    }


    /**
     * Requires equal length and characters, so a prefix such as "#DIV" matches nothing and error
     * mode continues.
     */
    private Optional<String> matchErrorCode(final StringBuilder current) {
        Optional<String> matched = (Optional<String>) (Optional) None.INSTANCE;
        for (int i = 0; matched.isEmpty() && i < errorCodes.length; i++) {
            Box<String> errorValue = errorCodes[i];
            boolean matches = errorValue.value.length() == current.length();
            for (int j = 0; matches && j < errorValue.value.length(); j++) {
                matches = errorValue.value.charAt(j) == current.charAt(j);
            }
            if (matches) {
                matched = errorValue;
            }
        }
        return matched;
    }

    private FormulaTokenizer() {
        INSTANCE = this;
    }

    static public FormulaTokenizer INSTANCE = new FormulaTokenizer();
}
