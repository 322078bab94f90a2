package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

// Formula of a template cell, kept as tokens so that its references can be moved when cells are copied.
final class CellFormula {
   private final XmlElement config;
   public final String text;
   private final TemplateCell block;
   private final Function<String, String> resolver;
   public final SheetKey templateKey;
   final StringBuilder builder;
   final ArrayList<FormulaToken> tokens;
   private boolean keepsReference;
   boolean modified;
   private final CellReference ownVariable;
   public final boolean sameScope;
   public final String label;
   public final CellReference[] children;
   public final boolean hasVariables;
   private boolean expanded;
   String rootName;
   private static final FormulaToken[] namedTokens;
   private static final FormulaToken notEqualToken;
   private static final FormulaToken lessEqualToken;
   private static final FormulaToken greaterEqualToken;
   private static final FormulaToken[] charTokens;
   private static final CellReference[] noVariables;
   private static final String[] stringTable;
   private static final String[] decodedStrings;

   static {
      // Unmask the packed string table; every chunk after the first is prefixed by its length.
      String[] table = new String[20];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0006';
      int position = -1;
      boolean lastPart = false;
      while (true) {
         position++;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         int k = 0;
         do {
            int mask;
            switch (k % 7) {
               case 0:
                  mask = 48;
                  break;
               case 1:
                  mask = 52;
                  break;
               case 2:
                  mask = 43;
                  break;
               case 3:
                  mask = 55;
                  break;
               case 4:
                  mask = 25;
                  break;
               case 5:
                  mask = 55;
                  break;
               default:
                  mask = 19;
                  break;
            }
            chars[k] = (char) (chars[k] ^ mask);
            k++;
         } while (k < chars.length);
         table[count++] = new String(chars).intern();
         if ((position += chunkLength) < packedLength) {
            chunkLength = packed.charAt(position);
            continue;
         }
         if (lastPart) {
            break;
         }
         packed = "";
         packedLength = "".length();
         chunkLength = '\u0002';
         position = -1;
         lastPart = true;
      }
      stringTable = table;
      decodedStrings = new String[20];
      namedTokens = new FormulaToken[]{
         FormulaToken.literal(decodeString(-6535, 11950), new StringBuilder()),
         FormulaToken.literal(decodeString(-6555, 2760), new StringBuilder()),
         FormulaToken.literal(decodeString(-6552, 13972), new StringBuilder()),
         FormulaToken.literal(decodeString(-6558, -13338), new StringBuilder()),
         FormulaToken.literal(decodeString(-6550, -22754), new StringBuilder()),
         FormulaToken.literal(decodeString(-6560, 4790), new StringBuilder()),
         FormulaToken.literal(decodeString(-6557, -24672), new StringBuilder())
      };
      notEqualToken = FormulaToken.literal(decodeString(-6553, 7047), new StringBuilder());
      lessEqualToken = FormulaToken.literal(decodeString(-6549, -5357), new StringBuilder());
      greaterEqualToken = FormulaToken.literal(decodeString(-6551, -29676), new StringBuilder());
      charTokens = new FormulaToken[128];
      for (int i = 0; i < 128; i++) {
         char ch = (char) i;
         charTokens[i] = new FormulaToken(Character.toString(ch), Character.toString(ch), true, null, false);
      }
      noVariables = new CellReference[0];
   }

   private static String parentKind(XmlElement element) {
      String value = element.parent != null ? element.parent.getAttribute(AttributeKey.KIND) : "";
      return value.length() > 0 ? value : null;
   }

   public CellFormula(XmlElement xmlElement, String expression, TemplateCell block, Function<String, SheetKey> sheetResolver, Function<String, String> resolver, SheetKey sheetKey, FormulaCache parsedFormulaCache, StringBuilder formulaBuilder) {
      this.rootName = null;
      this.config = xmlElement;
      this.text = expression;
      this.block = block;
      this.resolver = resolver;
      this.templateKey = sheetKey;
      boolean shortCircuit = ImageInfo.shortCircuit;
      this.builder = formulaBuilder;

      try {
         this.tokens = tokenize(expression, sheetResolver, sheetKey, parsedFormulaCache, formulaBuilder);
      } catch (Exception ex) {
         String sheetInfo = resolver.apply(sheetKey.name);
         String lineMsg = block != null
               ? decodeString(-6534, -12454) + sheetInfo + decodeString(-6554, -8376) + block.address() + decodeString(-6536, -5280) + ex.getMessage() + decodeString(-6545, -13465) + expression
               : decodeString(-6548, 28682) + sheetInfo + decodeString(-6533, -31721) + ex.getMessage() + decodeString(-6556, 13264) + expression;
         if (ex instanceof IllegalArgumentException) {
            throw new IllegalArgumentException(lineMsg);
         } else {
            throw new IllegalArgumentException(lineMsg, ex);
         }
      }

      String kind = xmlElement.getAttribute(AttributeKey.KIND);
      boolean readsLabel = decodeString(-6547, -26173).equals(kind);
      this.keepsReference = decodeString(-6546, -9514).equals(kind);
      String variable;
      if ((variable = xmlElement.getAttribute(AttributeKey.REFERENCE)) != null && variable.length() > 0) {
         if (this.keepsReference) {
            this.ownVariable = CellReference.parse(sheetResolver, sheetKey, variable);
         } else {
            xmlElement.removeAttribute(AttributeKey.REFERENCE);
            xmlElement.removeAttribute(AttributeKey.KIND);
            this.ownVariable = null;
         }
      } else {
         this.ownVariable = null;
      }

      this.sameScope = this.keepsReference && this.ownVariable != null && block != null && this.ownVariable.firstColumn == block.column && this.ownVariable.firstRow == block.row.index;
      if (readsLabel) {
         String labelText = xmlElement.getAttribute(AttributeKey.LABEL);
         if (!labelText.isEmpty()) {
            xmlElement.removeAttribute(AttributeKey.LABEL);
            this.label = labelText;
         } else {
            this.label = null;
         }
      } else {
         this.label = null;
      }

      ArrayList<CellReference> variables = new ArrayList<>(1);
      boolean expandable = false;

      for (int i = 0; i < this.tokens.size(); ++i) {
         FormulaToken token = this.tokens.get(i);
         if (token.reference != null) {
            variables.add(token.reference);
         } else if (token.marked) {
            expandable = true;
         }

         if (shortCircuit) {
            break;
         }
      }

      CellReference[] references;
      if (variables.isEmpty()) {
         references = noVariables;
      } else {
         references = variables.toArray(noVariables);
      }

      this.children = references;
      this.hasVariables = this.children.length > 0;
      this.expanded = expandable;
      this.modified = this.block != null && "".equals(this.block.value) || this.block == null && "".equals(parentKind(xmlElement)) || this.label != null;
   }

   private CellFormula(TemplateCell block, CellFormula source, CellReference origin, int columnOffset, int rowOffset, HashMap<String, String> variableRemap) {
      this.rootName = null;
      boolean shortCircuit = ImageInfo.shortCircuit;
      this.config = block.element;
      this.block = block;
      this.templateKey = source.templateKey;
      this.resolver = source.resolver;
      this.builder = source.builder;
      this.rootName = source.rootName;
      this.expanded = source.expanded;
      this.hasVariables = source.hasVariables;
      this.tokens = this.hasVariables || this.expanded ? new ArrayList<>(source.tokens) : source.tokens;
      this.keepsReference = source.keepsReference;
      this.sameScope = source.sameScope;
      this.ownVariable = source.ownVariable != null ? source.ownVariable.copy(0) : null;
      this.label = source.label;
      StringBuilder formulaBuilder = this.builder;
      SheetKey sourceTemplateKey = origin.sheet;
      this.children = this.hasVariables ? new CellReference[source.children.length] : source.children;
      boolean changed = source.modified;
      int childWrite = 0;
      if (columnOffset == 0) {
         for (int i = 0; i < this.tokens.size(); ++i) {
            FormulaToken copyTok = this.tokens.get(i);
            CellReference copyKey;
            if ((copyKey = copyTok.reference) != null) {
               this.children[childWrite++] = copyKey = copyKey.copy(0);
               this.tokens.set(i, FormulaToken.withReference(copyTok, copyKey));
            }

            if (copyKey != null && copyKey.sheet == sourceTemplateKey && !copyKey.fixedRows && (copyKey.isWithin(origin) || copyKey.overlaps(origin))) {
               this.tokens.set(i, FormulaToken.withReference(copyTok, copyKey));
               copyKey.shiftRows(rowOffset);
               changed = true;
            } else if (copyTok.marked && copyTok.name.equals(this.rootName) && variableRemap != null && variableRemap.size() > 0) {
               String replacement = variableRemap.get(this.rootName);
               this.tokens.set(i, new FormulaToken(replacement, FormulaToken.formatName(replacement, formulaBuilder), copyTok.verbatim, null, true));
               changed = true;
            }

            if (shortCircuit) {
               break;
            }
         }

         if (!shortCircuit) {
            this.text = source.text;
            this.modified = changed;
            return;
         }
      }

      for (int i = 0; i < this.tokens.size(); ++i) {
         FormulaToken copyTok = this.tokens.get(i);
         CellReference copyKey;
         if ((copyKey = copyTok.reference) != null) {
            this.children[childWrite++] = copyKey = copyKey.copy(0);
            this.tokens.set(i, FormulaToken.withReference(copyTok, copyKey));
         }

         if (copyKey != null && copyKey.sheet == sourceTemplateKey && !copyKey.fixedColumns && (copyKey.isWithin(origin) || copyKey.overlaps(origin))) {
            this.tokens.set(i, FormulaToken.withReference(copyTok, copyKey));
            copyKey.shiftColumns(columnOffset);
            changed = true;
         } else if (copyTok.marked && copyTok.name.equals(this.rootName) && variableRemap != null && variableRemap.size() > 0) {
            String replacement = variableRemap.get(this.rootName);
            this.tokens.set(i, new FormulaToken(replacement, FormulaToken.formatName(replacement, formulaBuilder), copyTok.verbatim, null, true));
            changed = true;
         }

         if (shortCircuit) {
            break;
         }
      }

      this.text = source.text;
      this.modified = changed;
   }

   public final CellFormula copyTo(TemplateCell block, CellReference origin, int columnOffset, int rowOffset, HashMap<String, String> variableRemap) {
      return new CellFormula(block, this, origin, columnOffset, rowOffset, variableRemap);
   }

   public final Bounds getPosition() {
      return this.block != null ? this.block.position() : null;
   }

   public final boolean hasRootName() {
      return this.rootName != null;
   }

   public final boolean hasMarkedToken() {
      boolean shortCircuit = ImageInfo.shortCircuit;

      for (int i = 0; i < this.tokens.size(); ++i) {
         if (this.tokens.get(i).marked) {
            return true;
         }

         if (shortCircuit) {
            return false;
         }
      }

      return false;
   }

   public final String renderShifted(CellReference origin, int columnOffset) {
      StringBuilder output = this.builder;
      output.setLength(0);
      boolean shortCircuit = ImageInfo.shortCircuit;
      SheetKey sheet = origin.sheet;

      for (int i = 0; i < this.tokens.size(); ++i) {
         FormulaToken token = this.tokens.get(i);
         if (token.reference != null && token.reference.sheet == sheet) {
            CellReference reference = token.reference;
            if (reference.fixedColumns) {
               reference.appendTo(output);
            } else if (reference.isWithin(origin) || reference.overlaps(origin)) {
               reference.appendColumnShifted(columnOffset, output);
            } else if (reference.absoluteRow || reference.absoluteEndRow) {
               output.append(token.text);
            } else {
               reference.appendTo(output);
            }
         } else {
            output.append(token.text);
         }

         if (shortCircuit) {
            break;
         }
      }

      return output.toString();
   }

   public final String renderAt(int row, int column) {
      boolean shortCircuit = ImageInfo.shortCircuit;
      if (!this.hasVariables) {
         return this.text;
      }
      Bounds position = this.getPosition();
      if (position == null) {
         return "";
      }
      int rowDelta = row - position.row;
      int columnDelta = column - position.column;
      StringBuilder output = this.builder;
      output.setLength(0);

      for (int i = 0; i < this.tokens.size(); ++i) {
         FormulaToken token = this.tokens.get(i);
         CellReference reference = token.reference;
         if (reference == null) {
            output.append(token.text);
         } else if (columnDelta != 0) {
            if (rowDelta == 0) {
               if (reference.absoluteColumn || reference.absoluteEndColumn) {
                  output.append(token.text);
               } else {
                  reference.appendColumnShifted(columnDelta, output);
               }
            } else {
               CellReference shifted = reference.absoluteColumn || reference.absoluteEndColumn ? reference : reference.withColumnOffset(columnDelta);
               if (reference.absoluteRow || reference.absoluteEndRow) {
                  shifted.appendTo(output);
               } else {
                  shifted.appendRowShifted(rowDelta, output);
               }
            }
         } else if (rowDelta != 0) {
            if (reference.absoluteRow || reference.absoluteEndRow) {
               output.append(token.text);
            } else {
               reference.appendRowShifted(rowDelta, output);
            }
         } else {
            reference.appendTo(output);
         }

         if (shortCircuit) {
            break;
         }
      }

      return output.toString();
   }

   public final void bumpVariable(CellReference origin, int rows) {
      boolean shortCircuit = ImageInfo.shortCircuit;
      if (this.ownVariable != null && this.ownVariable.followsInRows(origin)) {
         this.ownVariable.shiftRows(rows);
         this.modified = true;
      } else if (this.ownVariable != null && this.ownVariable.overlaps(origin)) {
         this.ownVariable.expand(rows, 0);
         this.modified = true;
      }

      CellReference[] references = this.children;
      int count = references.length;

      for (int i = 0; i < count; ++i) {
         CellReference reference = references[i];
         if (reference.followsInRows(origin)) {
            reference.shiftRows(rows);
            this.modified = true;
         } else if (reference.overlaps(origin)) {
            reference.expand(rows, 0);
            this.modified = true;
         }

         if (shortCircuit) {
            break;
         }
      }

   }

   public final void offsetVariable(CellReference origin, int rows) {
      boolean shortCircuit = ImageInfo.shortCircuit;
      if (this.ownVariable != null && this.ownVariable.overlaps(origin)) {
         this.ownVariable.expand(rows, 0);
         this.modified = true;
      }

      CellReference[] references = this.children;
      int count = references.length;

      for (int i = 0; i < count; ++i) {
         CellReference reference = references[i];
         if (reference.overlaps(origin)) {
            reference.expand(rows, 0);
            this.modified = true;
         }

         if (shortCircuit) {
            break;
         }
      }

   }

   public final void updateVariable(CellReference origin, int rows) {
      boolean shortCircuit = ImageInfo.shortCircuit;
      if (this.ownVariable != null && this.ownVariable.followsInRows(origin)) {
         this.ownVariable.shiftRows(rows);
         this.modified = true;
      } else if (this.ownVariable != null && !this.keepsReference && this.ownVariable.overlaps(origin)) {
         this.ownVariable.expand(rows, 0);
         this.modified = true;
      }

      CellReference[] references = this.children;
      int count = references.length;

      for (int i = 0; i < count; ++i) {
         CellReference reference = references[i];
         if (reference.followsInRows(origin)) {
            reference.shiftRows(rows);
            this.modified = true;
         }

         if (shortCircuit) {
            break;
         }
      }

   }

   public final void updateVariableReverse(CellReference origin, int columns) {
      boolean shortCircuit = ImageInfo.shortCircuit;
      if (this.ownVariable != null && this.ownVariable.followsInColumns(origin)) {
         this.ownVariable.shiftColumns(columns);
         this.modified = true;
      } else if (this.ownVariable != null && !this.keepsReference && this.ownVariable.overlaps(origin)) {
         this.ownVariable.expand(0, columns);
         this.modified = true;
      }

      CellReference[] references = this.children;
      int count = references.length;

      for (int i = 0; i < count; ++i) {
         CellReference reference = references[i];
         if (reference.followsInColumns(origin)) {
            reference.shiftColumns(columns);
            this.modified = true;
         }

         if (shortCircuit) {
            break;
         }
      }

   }

   public final boolean isCoveredBy(CellReference range) {
      if (range.sheet != this.templateKey) {
         return false;
      } else if (this.block == null) {
         return false;
      } else {
         return range.contains(this.block);
      }
   }

   public final boolean isMatchingVariable(CellReference origin) {
      SheetKey sheet = origin.sheet;
      boolean shortCircuit = ImageInfo.shortCircuit;
      CellReference[] references = this.children;
      int count = references.length;

      for (int i = 0; i < count; ++i) {
         CellReference reference = references[i];
         if (reference.sheet == sheet && !reference.fixedRows && reference.lastRow >= origin.firstRow) {
            return true;
         }

         if (shortCircuit) {
            return false;
         }
      }

      return false;
   }

   public final void shiftVariable(CellReference origin, int columns) {
      boolean shortCircuit = ImageInfo.shortCircuit;
      if (this.ownVariable != null && this.ownVariable.followsInColumns(origin)) {
         this.ownVariable.shiftColumns(columns);
         this.modified = true;
      } else if (this.ownVariable != null && this.ownVariable.overlaps(origin)) {
         this.ownVariable.expand(0, columns);
         this.modified = true;
      }

      CellReference[] references = this.children;
      int count = references.length;

      for (int i = 0; i < count; ++i) {
         CellReference reference = references[i];
         if (reference.followsInColumns(origin)) {
            reference.shiftColumns(columns);
            this.modified = true;
         } else if (reference.overlaps(origin)) {
            reference.expand(0, columns);
            this.modified = true;
         }

         if (shortCircuit) {
            break;
         }
      }

   }

   public final String render(HashMap<String, String> sheetNames, HashMap<String, String> primaryValues, HashMap<String, String> fallbackValues) {
      StringBuilder output = this.builder;
      output.setLength(0);
      boolean shortCircuit = ImageInfo.shortCircuit;

      for (int i = 0; i < this.tokens.size(); ++i) {
         FormulaToken token = this.tokens.get(i);
         if (token.marked) {
            if (primaryValues.containsKey(token.name)) {
               output.append(primaryValues.get(token.name));
            } else if (fallbackValues.containsKey(token.name)) {
               output.append(fallbackValues.get(token.name));
            } else {
               output.append(token.text);
            }
         } else {
            CellReference reference;
            if ((reference = token.reference) != null) {
               if (reference.sheet == this.templateKey) {
                  output.append(token.text);
               } else {
                  String otherSheet = sheetNames.get(reference.sheet.name);
                  String sheetName = otherSheet != null ? otherSheet : reference.sheet.name;
                  output.append(CellReference.quoteSheetName(this.resolver.apply(sheetName)));
                  output.append('!');
                  reference.appendTo(output);
               }
            } else {
               output.append(token.text);
            }
         }

         if (shortCircuit) {
            break;
         }
      }

      return output.toString();
   }

   public final boolean replaceText(String oldText, String newText, StringBuilder scratch) {
      int replaced = 0;
      boolean shortCircuit = ImageInfo.shortCircuit;

      for (int i = 0; i < this.tokens.size(); ++i) {
         FormulaToken token;
         if ((token = this.tokens.get(i)).reference == null && token.text.equals(oldText)) {
            ++replaced;
            this.tokens.set(i, FormulaToken.literal(newText, scratch));
            this.modified = true;
         }

         if (shortCircuit) {
            break;
         }
      }

      return replaced > 0;
   }

   private String renderSelf() {
      StringBuilder output = this.builder;
      output.setLength(0);
      boolean shortCircuit = ImageInfo.shortCircuit;

      for (int i = 0; i < this.tokens.size(); ++i) {
         FormulaToken token = this.tokens.get(i);
         if (token.reference != null) {
            CellReference reference;
            if ((reference = token.reference).sheet != this.templateKey) {
               output.append(CellReference.quoteSheetName(this.resolver.apply(reference.sheet.name)));
               output.append('!');
            }

            reference.appendTo(output);
         } else {
            output.append(token.text);
         }

         if (shortCircuit) {
            break;
         }
      }

      return output.toString();
   }

   public final void flush(boolean force) {
      if (!force && !this.modified) {
         return;
      }
      if (this.block != null && "".equals(this.block.value)) {
         this.block.value = null;
      }

      if (this.ownVariable != null) {
         StringBuilder output = this.builder;
         output.setLength(0);
         this.ownVariable.appendTo(output);
         this.config.setAttribute(AttributeKey.REFERENCE, output.toString());
      }

      this.config.setText(this.renderSelf());
   }

   private static FormulaToken matchToken(StringBuilder builder) {
      FormulaToken[] candidates = namedTokens;
      boolean shortCircuit = ImageInfo.shortCircuit;

      for (int i = 0; i < candidates.length; ++i) {
         FormulaToken candidate = candidates[i];
         boolean match = candidate.name.length() == builder.length();

         for (int j = 0; match && j < candidate.name.length(); ++j) {
            match = candidate.name.charAt(j) == builder.charAt(j);
            if (shortCircuit) {
               break;
            }
         }

         if (match) {
            return candidate;
         }

         if (shortCircuit) {
            break;
         }
      }

      return null;
   }

   public static boolean isNumber(StringBuilder builder) {
      boolean shortCircuit = ImageInfo.shortCircuit;
      boolean start = builder.length() > 0 && builder.charAt(0) >= '0' && builder.charAt(0) <= '9' || builder.length() > 1 && builder.charAt(0) == '-';
      if (!start) {
         return false;
      }

      int index = 1;
      char ch = ' ';
      while (index < builder.length()) {
         ch = builder.charAt(index);
         if (ch == '.' || ch == 'e' || ch == 'E') {
            break;
         }

         if (ch < '0' || ch > '9') {
            return false;
         }

         ++index;
         if (shortCircuit) {
            break;
         }
      }

      if (ch == '.') {
         ++index;

         while (index < builder.length()) {
            ch = builder.charAt(index);
            if (ch == 'e' || ch == 'E') {
               break;
            }

            if (ch < '0' || ch > '9') {
               return false;
            }

            ++index;
            if (shortCircuit) {
               break;
            }
         }
      }

      if ((ch == 'e' || ch == 'E') && builder.length() > index + 1) {
         ++index;
         char sign = builder.charAt(index);
         if (sign == '+' || sign == '-') {
            ++index;
         }

         while (index < builder.length()) {
            char digit = builder.charAt(index);
            if (digit < '0' || digit > '9') {
               return false;
            }

            ++index;
            if (shortCircuit) {
               break;
            }
         }
      }

      return index == builder.length();
   }

   private static ArrayList<FormulaToken> tokenize(String expression, Function<String, SheetKey> sheetResolver, SheetKey sheetKey, FormulaCache parsedFormulaCache, StringBuilder builder) {
      int length = expression.length();
      boolean shortCircuit = ImageInfo.shortCircuit;
      ArrayList<FormulaToken> tokens = new ArrayList<>(length / 4 + 1);
      boolean inString = false;
      boolean inQuoted = false;
      boolean inBracket = false;
      boolean inHash = false;
      int i = 0;
      builder.setLength(0);

      while (i < length) {
         if (inString) {
            char ch = expression.charAt(i);
            builder.append(ch);
            if (ch == '"') {
               // a doubled quote stays inside the string
               if (i + 2 <= length && expression.charAt(i + 1) == '"') {
                  ++i;
               } else {
                  inString = false;
                  tokens.add(FormulaToken.literal(builder.toString(), builder));
               }
            }

            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (inQuoted) {
            char ch = expression.charAt(i);
            builder.append(ch);
            if (ch == '\'') {
               if (i + 2 <= length && expression.charAt(i + 1) == '\'') {
                  ++i;
               } else {
                  inQuoted = false;
               }
            }

            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (inBracket) {
            char ch = expression.charAt(i);
            builder.append(ch);
            if (ch == '\'' && i + 1 < length) {
               ++i;
               builder.append(expression.charAt(i));
            } else {
               inBracket = ch != ']';
               if (!inBracket) {
                  tokens.add(FormulaToken.literal(builder.toString(), builder));
               }
            }

            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (inHash) {
            builder.append(expression.charAt(i));
            ++i;
            FormulaToken named;
            if ((named = matchToken(builder)) != null) {
               inHash = false;
               tokens.add(named);
               builder.setLength(0);
            }

            if (!shortCircuit) {
               continue;
            }
         }

         if ((expression.charAt(i) == '+' || expression.charAt(i) == '-') && builder.length() > 1
               && (builder.charAt(builder.length() - 1) == 'e' || builder.charAt(builder.length() - 1) == 'E') && isNumber(new StringBuilder(builder).append('0'))) {
            builder.append(expression.charAt(i));
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         int ch = expression.charAt(i);
         inString = ch == '"';
         inQuoted = ch == '\'';
         if (inString || inQuoted) {
            if (builder.length() > 0) {
               builder.append((char) ch);
               tokens.add(FormulaToken.literal(builder.toString(), builder));
            } else {
               builder.append((char) ch);
            }

            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (ch == '[') {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.parse(builder, sheetResolver, sheetKey, parsedFormulaCache));
            }

            inBracket = true;
            builder.append('[');
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (ch == '#') {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.literal(builder.toString(), builder));
            }

            inHash = true;
            builder.append('#');
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (ch == '{') {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.literal(builder.toString(), builder));
            }

            tokens.add(charTokens[123]);
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (ch == ';' || ch == '}') {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.parse(builder, sheetResolver, sheetKey, parsedFormulaCache));
            }

            tokens.add(charTokens[ch]);
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (Character.isWhitespace((char) ch)) {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.parse(builder, sheetResolver, sheetKey, parsedFormulaCache));
            }

            int start = i;
            ++i;
            while (i < length && Character.isWhitespace(expression.charAt(i))) {
               ++i;
               if (shortCircuit) {
                  break;
               }
            }

            tokens.add(FormulaToken.literal(expression.substring(start, i), builder));
            if (!shortCircuit) {
               continue;
            }
         }

         if (i + 2 <= length) {
            char first = expression.charAt(i);
            boolean twoChars;
            if (first == '<') {
               twoChars = expression.charAt(i + 1) == '=' || expression.charAt(i + 1) == '>';
            } else {
               twoChars = first == '>' && expression.charAt(i + 1) == '=';
            }

            if (twoChars) {
               if (builder.length() > 0) {
                  tokens.add(FormulaToken.parse(builder, sheetResolver, sheetKey, parsedFormulaCache));
               }

               FormulaToken operator;
               if (expression.charAt(i) != '<') {
                  operator = greaterEqualToken;
               } else if (expression.charAt(i + 1) != '=') {
                  operator = notEqualToken;
               } else {
                  operator = lessEqualToken;
               }

               tokens.add(operator);
               i += 2;
               if (!shortCircuit) {
                  continue;
               }
            }
         }

         if (decodeString(-6559, -6589).indexOf(ch) != -1) {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.parse(builder, sheetResolver, sheetKey, parsedFormulaCache));
            }

            tokens.add(charTokens[ch]);
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (ch == '(') {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.literal(builder.toString(), builder));
            }

            tokens.add(charTokens[40]);
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         if (ch == ',' || ch == ')') {
            if (builder.length() > 0) {
               tokens.add(FormulaToken.parse(builder, sheetResolver, sheetKey, parsedFormulaCache));
            }

            tokens.add(charTokens[ch]);
            ++i;
            if (!shortCircuit) {
               continue;
            }
         }

         builder.append(expression.charAt(i));
         ++i;
         if (shortCircuit) {
            break;
         }
      }

      if (builder.length() > 0) {
         tokens.add(FormulaToken.parse(builder, sheetResolver, sheetKey, parsedFormulaCache));
      }

      return tokens;
   }

   private static String decodeString(int key, int seed) {
      int index = (key ^ 0xffffe66a) & 0xffff;
      if (decodedStrings[index] == null) {
         char[] chars = stringTable[index].toCharArray();

         int keyByte;
         switch (chars[0] & 0xff) {
            case 0:
               keyByte = 96;
               break;
            case 1:
               keyByte = 38;
               break;
            case 2:
               keyByte = 112;
               break;
            case 3:
               keyByte = 215;
               break;
            case 4:
               keyByte = 18;
               break;
            case 5:
               keyByte = 55;
               break;
            case 6:
               keyByte = 158;
               break;
            case 7:
               keyByte = 117;
               break;
            case 8:
               keyByte = 208;
               break;
            case 9:
               keyByte = 153;
               break;
            case 10:
               keyByte = 127;
               break;
            case 11:
               keyByte = 16;
               break;
            case 12:
               keyByte = 252;
               break;
            case 13:
               keyByte = 145;
               break;
            case 14:
               keyByte = 121;
               break;
            case 15:
               keyByte = 156;
               break;
            case 16:
               keyByte = 151;
               break;
            case 17:
               keyByte = 223;
               break;
            case 18:
               keyByte = 51;
               break;
            case 19:
               keyByte = 100;
               break;
            case 20:
               keyByte = 144;
               break;
            case 21:
               keyByte = 103;
               break;
            case 22:
               keyByte = 26;
               break;
            case 23:
               keyByte = 175;
               break;
            case 24:
               keyByte = 1;
               break;
            case 25:
               keyByte = 239;
               break;
            case 26:
               keyByte = 108;
               break;
            case 27:
               keyByte = 64;
               break;
            case 28:
               keyByte = 37;
               break;
            case 29:
               keyByte = 134;
               break;
            case 30:
               keyByte = 136;
               break;
            case 31:
               keyByte = 24;
               break;
            case 32:
               keyByte = 34;
               break;
            case 33:
               keyByte = 107;
               break;
            case 34:
               keyByte = 196;
               break;
            case 35:
               keyByte = 54;
               break;
            case 36:
               keyByte = 154;
               break;
            case 37:
               keyByte = 99;
               break;
            case 38:
               keyByte = 98;
               break;
            case 39:
               keyByte = 221;
               break;
            case 40:
               keyByte = 78;
               break;
            case 41:
               keyByte = 88;
               break;
            case 42:
               keyByte = 191;
               break;
            case 43:
               keyByte = 84;
               break;
            case 44:
               keyByte = 39;
               break;
            case 45:
               keyByte = 142;
               break;
            case 46:
               keyByte = 5;
               break;
            case 47:
               keyByte = 192;
               break;
            case 48:
               keyByte = 118;
               break;
            case 49:
               keyByte = 74;
               break;
            case 50:
               keyByte = 219;
               break;
            case 51:
               keyByte = 139;
               break;
            case 52:
               keyByte = 27;
               break;
            case 53:
               keyByte = 213;
               break;
            case 54:
               keyByte = 209;
               break;
            case 55:
               keyByte = 81;
               break;
            case 56:
               keyByte = 20;
               break;
            case 57:
               keyByte = 47;
               break;
            case 58:
               keyByte = 205;
               break;
            case 59:
               keyByte = 155;
               break;
            case 60:
               keyByte = 116;
               break;
            case 61:
               keyByte = 255;
               break;
            case 62:
               keyByte = 36;
               break;
            case 63:
               keyByte = 3;
               break;
            case 64:
               keyByte = 41;
               break;
            case 65:
               keyByte = 4;
               break;
            case 66:
               keyByte = 161;
               break;
            case 67:
               keyByte = 65;
               break;
            case 68:
               keyByte = 188;
               break;
            case 69:
               keyByte = 59;
               break;
            case 70:
               keyByte = 250;
               break;
            case 71:
               keyByte = 57;
               break;
            case 72:
               keyByte = 178;
               break;
            case 73:
               keyByte = 202;
               break;
            case 74:
               keyByte = 48;
               break;
            case 75:
               keyByte = 72;
               break;
            case 76:
               keyByte = 163;
               break;
            case 77:
               keyByte = 66;
               break;
            case 78:
               keyByte = 148;
               break;
            case 79:
               keyByte = 49;
               break;
            case 80:
               keyByte = 152;
               break;
            case 81:
               keyByte = 70;
               break;
            case 82:
               keyByte = 40;
               break;
            case 83:
               keyByte = 217;
               break;
            case 84:
               keyByte = 63;
               break;
            case 85:
               keyByte = 195;
               break;
            case 86:
               keyByte = 129;
               break;
            case 87:
               keyByte = 13;
               break;
            case 88:
               keyByte = 79;
               break;
            case 89:
               keyByte = 230;
               break;
            case 90:
               keyByte = 241;
               break;
            case 91:
               keyByte = 164;
               break;
            case 92:
               keyByte = 119;
               break;
            case 93:
               keyByte = 211;
               break;
            case 94:
               keyByte = 109;
               break;
            case 95:
               keyByte = 56;
               break;
            case 96:
               keyByte = 169;
               break;
            case 97:
               keyByte = 225;
               break;
            case 98:
               keyByte = 227;
               break;
            case 99:
               keyByte = 2;
               break;
            case 100:
               keyByte = 167;
               break;
            case 101:
               keyByte = 171;
               break;
            case 102:
               keyByte = 101;
               break;
            case 103:
               keyByte = 33;
               break;
            case 104:
               keyByte = 135;
               break;
            case 105:
               keyByte = 113;
               break;
            case 106:
               keyByte = 204;
               break;
            case 107:
               keyByte = 110;
               break;
            case 108:
               keyByte = 181;
               break;
            case 109:
               keyByte = 44;
               break;
            case 110:
               keyByte = 220;
               break;
            case 111:
               keyByte = 105;
               break;
            case 112:
               keyByte = 68;
               break;
            case 113:
               keyByte = 28;
               break;
            case 114:
               keyByte = 234;
               break;
            case 115:
               keyByte = 104;
               break;
            case 116:
               keyByte = 9;
               break;
            case 117:
               keyByte = 17;
               break;
            case 118:
               keyByte = 176;
               break;
            case 119:
               keyByte = 71;
               break;
            case 120:
               keyByte = 212;
               break;
            case 121:
               keyByte = 185;
               break;
            case 122:
               keyByte = 52;
               break;
            case 123:
               keyByte = 11;
               break;
            case 124:
               keyByte = 182;
               break;
            case 125:
               keyByte = 150;
               break;
            case 126:
               keyByte = 83;
               break;
            case 127:
               keyByte = 32;
               break;
            case 128:
               keyByte = 140;
               break;
            case 129:
               keyByte = 14;
               break;
            case 130:
               keyByte = 243;
               break;
            case 131:
               keyByte = 203;
               break;
            case 132:
               keyByte = 21;
               break;
            case 133:
               keyByte = 254;
               break;
            case 134:
               keyByte = 45;
               break;
            case 135:
               keyByte = 111;
               break;
            case 136:
               keyByte = 133;
               break;
            case 137:
               keyByte = 199;
               break;
            case 138:
               keyByte = 42;
               break;
            case 139:
               keyByte = 94;
               break;
            case 140:
               keyByte = 10;
               break;
            case 141:
               keyByte = 210;
               break;
            case 142:
               keyByte = 193;
               break;
            case 143:
               keyByte = 248;
               break;
            case 144:
               keyByte = 190;
               break;
            case 145:
               keyByte = 229;
               break;
            case 146:
               keyByte = 249;
               break;
            case 147:
               keyByte = 92;
               break;
            case 148:
               keyByte = 232;
               break;
            case 149:
               keyByte = 244;
               break;
            case 150:
               keyByte = 183;
               break;
            case 151:
               keyByte = 106;
               break;
            case 152:
               keyByte = 170;
               break;
            case 153:
               keyByte = 86;
               break;
            case 154:
               keyByte = 245;
               break;
            case 155:
               keyByte = 226;
               break;
            case 156:
               keyByte = 149;
               break;
            case 157:
               keyByte = 29;
               break;
            case 158:
               keyByte = 8;
               break;
            case 159:
               keyByte = 143;
               break;
            case 160:
               keyByte = 120;
               break;
            case 161:
               keyByte = 22;
               break;
            case 162:
               keyByte = 194;
               break;
            case 163:
               keyByte = 75;
               break;
            case 164:
               keyByte = 146;
               break;
            case 165:
               keyByte = 137;
               break;
            case 166:
               keyByte = 35;
               break;
            case 167:
               keyByte = 138;
               break;
            case 168:
               keyByte = 53;
               break;
            case 169:
               keyByte = 87;
               break;
            case 170:
               keyByte = 0;
               break;
            case 171:
               keyByte = 157;
               break;
            case 172:
               keyByte = 95;
               break;
            case 173:
               keyByte = 187;
               break;
            case 174:
               keyByte = 132;
               break;
            case 175:
               keyByte = 46;
               break;
            case 176:
               keyByte = 228;
               break;
            case 177:
               keyByte = 200;
               break;
            case 178:
               keyByte = 141;
               break;
            case 179:
               keyByte = 222;
               break;
            case 180:
               keyByte = 130;
               break;
            case 181:
               keyByte = 7;
               break;
            case 182:
               keyByte = 240;
               break;
            case 183:
               keyByte = 102;
               break;
            case 184:
               keyByte = 174;
               break;
            case 185:
               keyByte = 82;
               break;
            case 186:
               keyByte = 238;
               break;
            case 187:
               keyByte = 179;
               break;
            case 188:
               keyByte = 60;
               break;
            case 189:
               keyByte = 90;
               break;
            case 190:
               keyByte = 97;
               break;
            case 191:
               keyByte = 214;
               break;
            case 192:
               keyByte = 237;
               break;
            case 193:
               keyByte = 23;
               break;
            case 194:
               keyByte = 62;
               break;
            case 195:
               keyByte = 80;
               break;
            case 196:
               keyByte = 19;
               break;
            case 197:
               keyByte = 224;
               break;
            case 198:
               keyByte = 76;
               break;
            case 199:
               keyByte = 123;
               break;
            case 200:
               keyByte = 233;
               break;
            case 201:
               keyByte = 165;
               break;
            case 202:
               keyByte = 231;
               break;
            case 203:
               keyByte = 61;
               break;
            case 204:
               keyByte = 122;
               break;
            case 205:
               keyByte = 15;
               break;
            case 206:
               keyByte = 77;
               break;
            case 207:
               keyByte = 89;
               break;
            case 208:
               keyByte = 128;
               break;
            case 209:
               keyByte = 159;
               break;
            case 210:
               keyByte = 177;
               break;
            case 211:
               keyByte = 12;
               break;
            case 212:
               keyByte = 180;
               break;
            case 213:
               keyByte = 162;
               break;
            case 214:
               keyByte = 166;
               break;
            case 215:
               keyByte = 172;
               break;
            case 216:
               keyByte = 6;
               break;
            case 217:
               keyByte = 235;
               break;
            case 218:
               keyByte = 58;
               break;
            case 219:
               keyByte = 207;
               break;
            case 220:
               keyByte = 30;
               break;
            case 221:
               keyByte = 126;
               break;
            case 222:
               keyByte = 125;
               break;
            case 223:
               keyByte = 131;
               break;
            case 224:
               keyByte = 43;
               break;
            case 225:
               keyByte = 124;
               break;
            case 226:
               keyByte = 251;
               break;
            case 227:
               keyByte = 206;
               break;
            case 228:
               keyByte = 25;
               break;
            case 229:
               keyByte = 160;
               break;
            case 230:
               keyByte = 31;
               break;
            case 231:
               keyByte = 73;
               break;
            case 232:
               keyByte = 173;
               break;
            case 233:
               keyByte = 85;
               break;
            case 234:
               keyByte = 253;
               break;
            case 235:
               keyByte = 198;
               break;
            case 236:
               keyByte = 186;
               break;
            case 237:
               keyByte = 218;
               break;
            case 238:
               keyByte = 236;
               break;
            case 239:
               keyByte = 247;
               break;
            case 240:
               keyByte = 114;
               break;
            case 241:
               keyByte = 246;
               break;
            case 242:
               keyByte = 189;
               break;
            case 243:
               keyByte = 67;
               break;
            case 244:
               keyByte = 201;
               break;
            case 245:
               keyByte = 147;
               break;
            case 246:
               keyByte = 115;
               break;
            case 247:
               keyByte = 216;
               break;
            case 248:
               keyByte = 168;
               break;
            case 249:
               keyByte = 91;
               break;
            case 250:
               keyByte = 184;
               break;
            case 251:
               keyByte = 50;
               break;
            case 252:
               keyByte = 242;
               break;
            case 253:
               keyByte = 93;
               break;
            case 254:
               keyByte = 197;
               break;
            default:
               keyByte = 69;
               break;
         }

         int evenSeed = (seed & 0xff) - keyByte;
         if (evenSeed < 0) {
            evenSeed += 256;
         }

         int oddSeed = ((seed & 0xffff) >>> 8) - keyByte;
         if (oddSeed < 0) {
            oddSeed += 256;
         }

         for (int i = 0; i < chars.length; ++i) {
            if (i % 2 == 0) {
               chars[i] = (char) (chars[i] ^ evenSeed);
               evenSeed = ((evenSeed >>> 3 | evenSeed << 5) ^ chars[i]) & 0xff;
            } else {
               chars[i] = (char) (chars[i] ^ oddSeed);
               oddSeed = ((oddSeed >>> 3 | oddSeed << 5) ^ chars[i]) & 0xff;
            }
         }

         decodedStrings[index] = new String(chars).intern();
      }

      return decodedStrings[index];
   }
}
