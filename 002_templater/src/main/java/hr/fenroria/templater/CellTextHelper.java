/*
 * Provides formula-text helpers through one shared object, which the static initializer creates
 * and the private constructor stores in instance. It matches buffered text against fixed
 * spreadsheet error literals, detects two-character comparison operators, validates numeric
 * literals, and prebuilds one token per ASCII code for reuse.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Some;
import scala.collection.Seq;
import scala.collection.TraversableOnce;
import scala.collection.immutable.IndexedSeq$;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.RichInt$;

/**
 * Utilities for formula text processing
 */
final class CellTextHelper {
  /**
   * Set by the private constructor during class initialization; callers reach the helper through
   * this field.
   */
  public static CellTextHelper instance;

  static {
    new CellTextHelper();
  }

  /**
   * Held as Some objects so findErrorValue can hand back a match without allocating; its loop
   * bound of 7 matches this array's length.
   */
  private final Some<String>[] errorStrings = new Some[]{
    new Some<>("#NULL!"),
    new Some<>("#DIV/0!"),
    new Some<>("#VALUE!"),
    new Some<>("#REF!"),
    new Some<>("#NAME?"),
    new Some<>("#NUM!"),
    new Some<>("#N/A")
  };

  private final char quoteChar = '"';
  private final char apostropheChar = '\'';

  /**
   * Tokens for the single characters of the ASCII range
   */
  final CellFormula.Token[] charTable;

  /**
   * Constant empty array of cell ranges
   */
  final CellRange[] emptyRanges;

  /**
   * Returns true only for <=, <> and >= starting at i; the caller must keep i + 1 inside text,
   * since the second character is read whenever the first is < or >.
   */
  static boolean isOperatorAt(String text, int i) {
    if (text.charAt(i) == '<') {
      if (text.charAt(i + 1) == '=' || text.charAt(i + 1) == '>') {
        return true;
      } else {
        return false;
      }
    } else if (text.charAt(i) == '>' && text.charAt(i + 1) == '=') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks if the text buffer contains an error string
   *
   * @param buffer The characters buffer
   * @return The optional error string from object
   */
  final Option<String> findErrorValue(StringBuilder buffer) {
    // Find the error string with the same size as buffer
    Option<String> errorText = (Option) None$.MODULE$;
    // Stops at the first exact match; the length check comes first, so a buffer "#N/A" skips every
    // longer literal and matches the last entry.
    for (int i = 0; errorText.isEmpty() && i < 7; i++) {
      Some<String> tmp = errorStrings[i];
      String sourceText = tmp.get();
      boolean isMatch = sourceText.length() == buffer.length();
      int j = 0;
      // Match all chars
      while (isMatch && j < sourceText.length()) {
        isMatch = sourceText.charAt(j) == buffer.charAt(j);
        j += 1;
      }
      // Set the return value
      if (isMatch)
        errorText = tmp;
    }
    // None when no literal matches, including for an empty buffer.
    return errorText;
  }

  /**
   * Accepts an optional leading minus, digits, an optional fraction and an optional signed
   * exponent, and the whole buffer must be consumed; "-1.5e+3" passes, while "1e" fails because
   * the exponent branch needs a character after the e.
   */
  public static boolean isNumeric(StringBuilder tmpTextBuffer) {
    boolean isNumber =
      ((tmpTextBuffer.length() > 0 && tmpTextBuffer.charAt(0) >= '0' && tmpTextBuffer.charAt(0) <= '9') ||
        (tmpTextBuffer.length() > 1 && tmpTextBuffer.charAt(0) == '-'));
    char c = ' ';
    int i = 1;
    boolean foundExpOrPoint = false;
    while (isNumber && !foundExpOrPoint && i < tmpTextBuffer.length()) {
      c = tmpTextBuffer.charAt(i);
      if (c == '.' || c == 'e' || c == 'E') {
        foundExpOrPoint = true;
      } else if (!(c >= '0' && c <= '9')) {
        isNumber = false;
      } else {
        i += 1;
      }
    }
    // Fraction part, possibly followed by an exponent
    if (isNumber && c == '.') {
      i += 1;
      foundExpOrPoint = false;
      while (isNumber && !foundExpOrPoint && i < tmpTextBuffer.length()) {
        c = tmpTextBuffer.charAt(i);
        if (c == 'e' || c == 'E') {
          foundExpOrPoint = true;
        } else if (!(c >= '0' && c <= '9')) {
          isNumber = false;
        } else {
          i += 1;
        }
      }
    }
    // Exponent part
    if (isNumber && (c == 'e' || c == 'E') && tmpTextBuffer.length() > i + 1) {
      i += 1;
      c = tmpTextBuffer.charAt(i);
      // An optional sign is skipped before the exponent digits
      boolean needDigit = c != '+' && c != '-';
      // After a sign at least one more character must follow, so "1e+" is rejected here.
      isNumber = needDigit || tmpTextBuffer.length() > i + 1;
      // Alternates between testing the character at i and advancing i, so only an all-digit
      // exponent ends with i at the length.
      while (true) {
        if (needDigit) {
          if (isNumber && i < tmpTextBuffer.length()) {
            c = tmpTextBuffer.charAt(i);
            isNumber = (c >= '0' && c <= '9');
            needDigit = false;
          } else {
            break;
          }
        } else {
          i += 1;
          needDigit = true;
        }
      }
    }
    // For example "12." leaves the fraction loop with i at 3 and is accepted.
    return isNumber && i == tmpTextBuffer.length();
  }

  private CellTextHelper() {
    instance = this;
    // Index-aligned over codes 0 to 127, so charTable[c] is the token for character c, holding
    // that character as both of its first two strings.
    charTable =
      (CellFormula.Token[]) ((TraversableOnce) ((Seq) RichInt$.MODULE$.until$extension0(0, 128)).map(
        new AbstractFunction1<Object, CellFormula.Token>() {
          @Override
          public final CellFormula.Token apply(Object c) {
            int cNum = BoxesRunTime.unboxToInt(c);
            CellFormula.Token token =
              new CellFormula.Token(String.valueOf(BoxesRunTime.boxToCharacter((char) cNum)),
                String.valueOf(BoxesRunTime.boxToCharacter((char) cNum)), true, (Option) None$.MODULE$, false);
            return token;
          }
        }, IndexedSeq$.MODULE$.canBuildFrom())).
        toArray(ClassTag$.MODULE$.apply(CellFormula.Token.class));
    emptyRanges = new CellRange[0];
  }
}
