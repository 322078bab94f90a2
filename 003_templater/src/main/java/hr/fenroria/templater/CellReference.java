/*
 * Parses a spreadsheet-style cell reference within reference[startIndex, endIndex) into a
 * zero-based column, a row and two absolute flags. One to three leading letters give the column. A
 * leading '$' marks the column absolute, and a later '$' marks the row absolute. The rest goes to
 * Node.parseRow, where a negative result means no row. Text without a leading letter is read as a
 * row only. With safe set, an invalid reference throws.
 */
package hr.fenroria.templater;

final class CellReference {
  public final int row;
  public final int column;
  public final boolean rowAbsolute, colAbsolute;
  public final boolean isValid;
  private static final String errorPrefix = decode("");

  // XOR-decodes an obfuscated string constant with a repeating 7-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 7) {
        case 0:
          key = 63;
          break;
        case 1:
          key = 56;
          break;
        case 2:
          key = 49;
          break;
        case 3:
          key = 106;
          break;
        case 4:
          key = 17;
          break;
        case 5:
          key = 107;
          break;
        default:
          key = 57;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  CellReference(String reference, int startIndex, int endIndex, boolean safe) {
    int row = -1;
    int col = -1;
    boolean rowAbs = false;
    boolean colAbs = false;
    boolean isValid = false;
    int index = startIndex;
    try {
      if (endIndex > startIndex) {
        if (reference.charAt(startIndex) == '$') {
          index++;
          colAbs = true;
        }
      }
      if (endIndex > index && Character.isLetter(reference.charAt(index))) {
        int next = reference.indexOf('$', index + 1);
        // Any '$' after the first letter and before endIndex makes the row absolute, and the row
        // offset then skips one character.
        rowAbs = next != -1 && next < endIndex;
        if (endIndex > index + (rowAbs ? 1 : 0) + 2 && Character.isLetter(reference.charAt(index + 2))) {
          int ch0 = reference.charAt(index) - 64;
          int ch1 = reference.charAt(index + 1) - 64;
          int ch2 = reference.charAt(index + 2) - 65;
          // Three letters count base 26 with the last one zero-based, for example "ABC" gives
          // 1*676 + 2*26 + 2 = 730.
          col = ch0 * 26 * 26 + ch1 * 26 + ch2;
          row = Node.parseRow(index + (rowAbs ? 1 : 0) + 3, reference, endIndex);
          if (row >= 0) {
            isValid = true;
          } else {
            // Letters alone are valid as a whole column only if they end the range and no '$'
            // follows.
            isValid = endIndex == index + 3 && !rowAbs;
          }
        } else if (endIndex > index + (rowAbs ? 1 : 0) + 1 && Character.isLetter(reference.charAt(index + 1))) {
          // For example "AB" gives 1*26 + 1 = 27, and a single "A" below gives 0.
          col = (reference.charAt(index) - 64) * 26 + (reference.charAt(index + 1) - 65);
          row = Node.parseRow(index + (rowAbs ? 1 : 0) + 2, reference, endIndex);
          isValid = row >= 0 || endIndex == index + 2 && !rowAbs;
        } else {
          col = reference.charAt(index) - 65;
          row = Node.parseRow(index + (rowAbs ? 1 : 0) + 1, reference, endIndex);
          isValid = row >= 0 || endIndex == index + 1 && !rowAbs;
        }
      } else if (endIndex > index) {
        // With no column letters, a leading '$' belongs to the row.
        rowAbs = colAbs;
        colAbs = false;
        row = Node.parseRow(index, reference, endIndex);
        isValid = row >= 0;
      } else {
        colAbs = false;
      }
      this.isValid = isValid;
      this.row = row;
      this.column = col;
      this.rowAbsolute = rowAbs;
      this.colAbsolute = colAbs;
      if (safe && !isValid) {
        throw new IllegalArgumentException(errorPrefix + reference);
      }
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
  }

  public final String columnLetters() {
    try {
      // A reference without a column, where column is -1, has no letters.
      return column == -1 ? "" : CellRange.columnLabel(column);
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
  }
}
