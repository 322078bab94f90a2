/*
 * Wraps one template part (a source Namespace whose root carries a name, a cell range and mode
 * flags) and keeps its item rows in step with the renderers that mention them. The constructor
 * reads the id, range and flags from the root. scan then walks the container's items, recording
 * those whose name holds a marker in three parallel lists and binding a TemplateRenderer to each
 * item script that needs it. Those lists must be filled before containsText, addMatching or
 * replaceText can find anything. replaceText, advance and insertNodes edit names, scripts and the
 * range, pushing changes to bound renderers and back into the node tree through commit. The shared
 * builder is a scratch buffer that many methods reset and reuse.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Function;

/**
 * Holds one part's parsed state. Instances share the caller's StringBuilder, so calls on contexts
 * built with the same builder must not interleave while one of them is still using its contents.
 */
final class TemplateContext {

  /**
   * Compares two contexts by their starting row, ascending.
   */
  public static final Comparator<TemplateContext> BY_START_ROW;

  /**
   * Raw entries read by lookupString. Each slot is decoded at most once and then cached in
   * decoded.
   */
  private static final String[] strings;

  /**
   * Decoded cache, parallel to strings and the same length. A slot stays null until lookupString
   * first asks for it.
   */
  private static final String[] decoded;

  static {
    // Sized to 19 to match decoded; every index lookupString computes must fall below this.
    String[] data = new String[19];
    int n = 0;
    String s = "";
    int len = s.length();
    // Length of the next segment to read. Each later length is taken from the char that follows a
    // segment.
    char cp = 2;
    int off = -1;
    // -1 while reading the first segment, 0 while reading the second one
    int mask = -1;
    while(true) {
      // off is incremented before it is used as the start, so the end index off + cp uses the
      // already advanced offset.
      char[] chars = s.substring(++off, off + cp).toCharArray();
      int l, i;
      boolean needMask = (l = chars.length) > 1;
      // When a segment is a single char, needMask starts false so the body still runs once; after
      // the first pass needMask is true and the bound l > i ends the loop.
      for(i = 0; (needMask && l > i) || !needMask; i++) {
        char c = chars[i];
        int k;
        // Each char is XOR-ed with a key picked by its position modulo 7, so the key cycle
        // restarts for every segment.
        switch(i % 7) {
          case 0:
            k = 53;
            break;
          case 1:
            k = 89;
            break;
          case 2:
            k = 49;
            break;
          case 3:
            k = 82;
            break;
          case 4:
            k = 12;
            break;
          case 5:
            k = 84;
            break;
          default:
            k = 42;
        }
        chars[i] = (char) (c ^ k);
        needMask = true;
      }
      // Interned so later equals checks and lookups share one instance per text.
      data[n++] = new String(chars).intern();
      // Moves off past the segment. If input remains, the char at the new off gives the next
      // segment's length.
      if((off += cp) < len) {
        cp = s.charAt(off);
        continue;
      }
      // mask is 0 only after the switch to the second source string, so reaching its end stops the
      // loop.
      if(mask == 0) {
        break;
      }
      // Resets the reader for the second source string with its own starting length.
      s = "";
      len = s.length();
      cp = 'E';
      off = -1;
      mask = 0;
    }
    strings = data;
    decoded = new String[19];
    // Orders contexts by counter.startRow, giving a negative result when a starts on an earlier
    // row.
    BY_START_ROW = (a, b) -> a.counter.startRow - b.counter.startRow;

    // These keys must be built after strings and decoded are assigned above, because lookupString
    // reads both arrays.
    nameKey = QualifiedName.of(lookupString(-12284, 17685));
    modeKey = QualifiedName.of(lookupString(-12272, -19294));
    emptyKey = QualifiedName.of(lookupString(-12279, 1535));
  }

  /**
   * Scratch buffer shared with renderers and NodeIds helpers. escapeKey and commit clear it with
   * setLength(0) first, so nothing may be left pending in it across those calls.
   */
  final StringBuilder builder;

  public final String id;

  /**
   * Range parsed against parent from the root's ref attribute. advance and insertNodes mutate it,
   * and commit writes it back.
   */
  public final CellRange counter;

  public final Namespace source;

  /**
   * nodes, texts and keys are parallel lists: one index names the same item across all three.
   * Every add and remove is done on all three together to keep the indexes aligned.
   */
  private final ArrayList<TemplateNode> nodes = new ArrayList<>(0);

  /**
   * Item name text at the time it was recorded; replaceText keeps it updated.
   */
  private final ArrayList<String> texts = new ArrayList<>(0);

  /**
   * Bracketed, escaped form of each text, made by escapeKey; renderer texts are searched for these
   * tokens.
   */
  private final ArrayList<String> keys = new ArrayList<>(0);

  /**
   * Maps an item node to the renderer of its script. Entries are only added or overwritten and
   * never removed here.
   */
  private final HashMap<TemplateNode, TemplateRenderer> bindings = new HashMap<>(0);

  public final TemplateNode root;

  /**
   * Renderers from outside this part that addMatching accepted because they mention one of its
   * keys.
   */
  final ArrayList<TemplateRenderer> matches = new ArrayList<>(0);

  public final Namespace parent;

  /**
   * Set by scan once any script renderer references this context's id. It stays true across later
   * scans.
   */
  boolean changed = false;

  /**
   * Set by replaceText, commit and insertNodes whenever the tree or range changes.
   */
  boolean dirty = false;

  /**
   * Set only by replaceText.
   */
  boolean modified = false;

  public final String path;

  /**
   * True when the root's mode attribute equals one looked-up value.
   */
  public final boolean remote;

  private final static QualifiedName nameKey;

  private final static QualifiedName modeKey;

  private final static QualifiedName emptyKey;

  /**
   * True unless the root's attribute under emptyKey is exactly the empty string, so it is also
   * true when that attribute is absent and getAttribute returns null.
   */
  public final boolean empty;

  /**
   * Resolves the id from Keys.name, or else from nameKey. Throws RuntimeException naming
   * source.path when the root has neither.
   */
  public TemplateContext(final Namespace source, final Namespace parent, final String path, final StringBuilder builder) {
    this.source = source;
    this.parent = parent;
    this.path = path;
    this.builder = builder;
    root = source.getRoot();
    Attribute attr = root.findAttribute(Keys.name);
    // When only the alternative attribute is present, its value is copied into Keys.name, so later
    // code that reads only Keys.name still finds the name.
    if(attr == null) {
      // fall back to the alternative name attribute and copy it over
      attr = root.findAttribute(nameKey);
      if(attr == null) {
        throw new RuntimeException(lookupString(-12280, 7080) + source.path);
      }
      root.setAttribute(Keys.name, attr.getValue());
    }
    id = attr.getValue();
    // The ref attribute is parsed relative to parent, so the range is expressed in the parent's
    // coordinates.
    counter = CellRange.parse(parent, root.getAttribute(Keys.ref));
    remote = lookupString(-12282, -31726).equals(root.getAttribute(modeKey));
    empty = !"".equals(root.getAttribute(emptyKey));
  }

  public final boolean isReady() {
    // True only after a scan has recorded at least one marker item and bound at least one
    // renderer.
    return nodes.size() > 0 && bindings.size() > 0;
  }

  /**
   * Rebuilds the marker lists from the container's item children and binds renderers for item
   * scripts. sc supplies the sources, the path resolver and the config for each renderer.
   */
  public final void scan(final ScanCallback sc) {
    final TemplateNode container = root.findSingleChild(Keys.container);
    // With no container the method returns before clearing, so lists from an earlier scan are
    // kept.
    if(container == null) {
      return;
    }
    // Clears the three lists before refilling them; bindings is not cleared, so entries from
    // earlier scans remain.
    nodes.clear();
    texts.clear();
    keys.clear();
    for(TemplateNode child1 : container.getChildren(Keys.item)) {
      final String text = child1.getAttribute(Keys.name);
      // Items with an empty name are skipped entirely, including any script they hold.
      if(text.isEmpty()) {
        continue;
      }
      // An item is recorded only if its name contains at least one of three looked-up marker
      // strings.
      if(text.contains(lookupString(-12283, 11674)) || text.contains(lookupString(-12274, -6614)) || text.contains(lookupString(-12270, -22615))) {
        nodes.add(child1);
        texts.add(text);
        keys.add(escapeKey(text));
      }
      final TemplateNode script = child1.findSingleChild(Keys.script);
      if(script == null) {
        continue;
      }
      final TemplateRenderer renderer = new TemplateRenderer(script, script.text, null, sc.sources, sc::resolvePath, parent, sc.config, builder);
      // changed is sticky: once true, the tag search below is skipped for every remaining item.
      boolean wasChanged = changed;
      if(!wasChanged) {
        // the renderer refers to this context by its id
        for(final TemplateTag tag : renderer.tags) {
          // A tag counts only if it is a reference and its name equals this context's id exactly.
          if(tag.isReference && tag.name.equals(id)) {
            wasChanged = true;
            break;
          }
        }
      }
      changed = wasChanged;
      boolean hasChildren = renderer.hasChildren;
      // Only keys gathered so far are checked, so a script cannot bind through the key of an item
      // that appears later in the container.
      if(!hasChildren && !keys.isEmpty()) {
        hasChildren = NodeIds.anyMatch(keys, e -> renderer.text.contains(e));
      }
      if(hasChildren) {
        bindings.put(child1, renderer);
      }
    }
  }

  /**
   * Accepts item only if its text contains one of this part's escaped keys, stamping it with this
   * id. It does not check for duplicates, so adding the same renderer twice lists it twice.
   */
  public final boolean addMatching(final TemplateRenderer item) {
    if(!NodeIds.anyMatch(keys, e -> item.text.contains(e))) {
      return false;
    }
    item.key = id;
    matches.add(item);
    return true;
  }

  /**
   * Wraps the key in brackets, escaping brackets and quotes with a quote.
   */
  private String escapeKey(final String key) {
    // Example: key a[b]'c becomes [a'[b']''c]. Each bracket or quote is preceded by one quote, and
    // the whole result is wrapped in brackets.
    final StringBuilder sb = builder;
    sb.setLength(0);
    sb.append('[');
    for(int i = 0, len = key.length(); i < len; i++) {
      final char c = key.charAt(i);
      if(c == '[' || c == ']' || c == '\'') {
        sb.append('\'');
      }
      sb.append(c);
    }
    sb.append(']');
    return sb.toString();
  }

  public final boolean containsText(final String value) {
    // Since the lists are parallel, an empty nodes list means texts is empty too; the early return
    // is only a shortcut.
    if(nodes.isEmpty()) {
      return false;
    }
    for(final String text : texts) {
      if(text.contains(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Edits only the first recorded item whose text contains oldContent and does nothing when none
   * does. It rewrites the node's name, then rewrites the key token in every renderer that uses it.
   */
  public final void replaceText(final String oldContent, final String newContent) {
    final int idx = NodeIds.indexOf(texts, e -> e.contains(oldContent));
    if(idx == -1) {
      return;
    }
    final TemplateNode node = nodes.get(idx);
    // The name is read fresh from the node rather than from texts, so the replacement runs on the
    // tree's current value.
    final String text = node.getAttribute(Keys.name);
    // plain means oldContent is the whole name; this decides whether the full bracketed key or
    // only its inner part is swapped below.
    final boolean plain = oldContent.equals(text);
    final String upd = NodeIds.replace(text, oldContent, newContent, builder);
    // An empty result is rejected with IllegalArgumentException, and the node is left unchanged.
    if(upd.isEmpty()) {
      throw new IllegalArgumentException(lookupString(-12277, 9840) + text);
    }
    node.setAttribute(Keys.name, upd);
    texts.set(idx, upd);
    // Tokens are only rewritten when some renderer is bound; otherwise only the name and texts
    // change.
    if(bindings.size() > 0) {
      final String tk = keys.get(idx);
      String ok = escapeKey(oldContent);
      String nk = escapeKey(newContent);
      // For a partial match, the outer brackets are dropped so the escaped fragment is replaced
      // inside the old key. Example: key [Sales Q1] with old Q1 and new Q2 gives [Sales Q2].
      if(!plain) {
        ok = ok.substring(1, ok.length() - 1);
        nk = nk.substring(1, nk.length() - 1);
      }
      final String token = NodeIds.replace(tk, ok, nk, builder);
      keys.set(idx, token);
      for(TemplateRenderer it : this.bindings.values()) {
        // A renderer is updated when it was already modified or its text still contains the old
        // token. Bound renderers are committed only when replaceToken reports a change.
        if(it.modified || it.text.contains(tk)) {
          if(it.replaceToken(tk, token, builder)) {
            it.commit(false);
          }
        }
      }
      // Matched renderers get the same token swap but are not committed here.
      for(TemplateRenderer it : matches) {
        if(it.modified || it.text.contains(tk)) {
          it.replaceToken(tk, token, builder);
        }
      }
    }
    // If the new name holds none of the three markers, the item is dropped from all three lists;
    // its binding is kept.
    if(!upd.contains(lookupString(-12286, -31119)) && !upd.contains(lookupString(-12273, -5639)) && !upd.contains(lookupString(-12276, 2415))) {
      nodes.remove(idx);
      texts.remove(idx);
      keys.remove(idx);
    }
    dirty = true;
    modified = true;
  }

  /**
   * Finds the node in the parent entry whose relationship-id attribute, after
   * CharUtils.normalizeId, equals this source's relationshipId.
   */
  final TemplateNode findChild(final DocxTemplate template) {
    final String pid = source.relationshipId;
    final Namespace entry = template.findEntryByPath(parent.path);
    // A missing parent entry throws with this context's id in the message; a missing node throws
    // with the relationship id.
    if(entry == null) {
      throw new IllegalArgumentException(lookupString(-12281, -632) + id);
    }
    final TemplateNode node = entry.getRoot().findChildMatching(n -> {
      return pid.equals(CharUtils.normalizeId(n.getAttribute(DocxTemplate.relationshipIdKey)));
    });
    if(node == null) {
      throw new IllegalArgumentException(lookupString(-12278, 10521) + pid);
    }
    return node;
  }

  /**
   * Writes the current counter range to the root and its range holders.
   */
  final void commit() {
    // Marks the context dirty before writing. The range's text form is built once in builder and
    // then written to the root's ref and to each rangeHolder child's ref, so they all carry the
    // same value.
    dirty = true;
    final StringBuilder sb = builder;
    sb.setLength(0);
    counter.appendTo(sb);
    final String s = sb.toString();
    root.setAttribute(Keys.ref, s);
    for(final TemplateNode t : root.getChildren(Keys.rangeHolder)) {
      t.setAttribute(Keys.ref, s);
    }
  }

  public final void advance(final int axis) {
    // Zero or negative amounts are ignored, so the range never shrinks through this method.
    if(axis <= 0) {
      return;
    }
    // Grows the first coordinate of the range by axis and leaves the second unchanged, then writes
    // the result back to the tree.
    counter.expandBy(axis, 0);
    commit();
  }

  /**
   * Clones the row at startRow rowCount times after itself and renders each clone's script from
   * the master renderer. It then renumbers all children and applies values. Returns false only
   * when no container exists.
   */
  public final boolean insertNodes(final int startRow, final int rowCount, final String[] values, final ScanCallback sc) {
    // The range is grown and committed before the container check, so even a false return leaves
    // the range already changed.
    counter.expandByLimit(0, rowCount);
    commit();
    final TemplateNode container = root.findSingleChild(Keys.container);
    if(container == null) {
      return false;
    }
    dirty = true;
    final ArrayList<TemplateNode> children = container.getChildren();
    // startRow indexes the container's children, so it must be within range or get throws.
    TemplateNode last = children.get(startRow);
    final TemplateRenderer masterScript = this.bindings.get(last);
    for(int i = 0; i < rowCount; i++) {
      // Each clone copies the previous clone and is inserted after it, so the copies end up in
      // order right after the master row.
      final TemplateNode child = new TemplateNode(last);
      last.insertAfter(child);
      last = child;
      // Without a renderer bound to the master row, the clones are still inserted but none is
      // recorded or bound.
      if(masterScript == null) {
        continue;
      }
      final String att = child.getAttribute(Keys.name);
      if(att.isEmpty()) {
        continue;
      }
      if(att.contains(lookupString(-12286, -31119)) || att.contains(lookupString(-12273, -5639)) || att.contains(lookupString(-12276, 2415))) {
        nodes.add(child);
        texts.add(att);
        keys.add(escapeKey(att));
      }
      final TemplateNode script = child.findSingleChild(Keys.script);
      if(script == null) {
        continue;
      }
      // The clone's script is rendered from the master with the grown range and the clone's
      // 1-based ordinal i + 1.
      script.text = masterScript.render(counter, i + 1);
      final TemplateRenderer renderer = new TemplateRenderer(script, script.text, null, sc.sources, sc::resolvePath, parent, sc.config, builder);
      this.bindings.put(child, renderer);
    }
    // values is read at each child index, so it must be at least as long as children.
    for(int i = 0, len = children.size(); i < len; i++) {
      final TemplateNode node = children.get(i);
      // The index attribute is rewritten 1-based in container order so it matches the new
      // positions.
      node.setAttribute(NodeIds.index, Integer.toString(i + 1));
      final String name = node.getAttribute(Keys.name);
      final String text;
      if(values[i] != null) {
        text = values[i];
      } else if(name.length() > 0) {
        text = name;
      } else {
        // Fallback name is a looked-up prefix plus i + 1 + columnCount - rowCount. Example:
        // columnCount 5, rowCount 2 and i 0 give 4.
        text = new StringBuilder(lookupString(-12275, 9134)).append(i + 1 + counter.columnCount() - rowCount).toString();
      }
      if(!name.equals(text)) {
        node.setAttribute(Keys.name, text);
      }
      // Rows at or before startRow, and rows with no supplied value, keep their existing marker
      // entries.
      if(i <= startRow || values[i] == null) {
        continue;
      }
      // The stale entry is removed first so a renamed row is never listed twice.
      final int at = nodes.indexOf(node);
      if(at != -1) {
        nodes.remove(at);
        texts.remove(at);
        keys.remove(at);
      }
      if(text.contains(lookupString(-12286, -31119)) || text.contains(lookupString(-12273, -5639)) || text.contains(lookupString(-12276, 2415))) {
        nodes.add(node);
        texts.add(text);
        keys.add(escapeKey(text));
      }
    }
    // The container's count attribute is set to the range's column count after the range has
    // grown.
    container.setAttribute(Keys.count, Integer.toString(counter.columnCount()));
    return true;
  }

  /**
   * Collects every expression node and then every script node under parentNode's root, and
   * replaces each one's text with its renderer output over the three maps. Expressions are
   * rendered before scripts.
   */
  public static void processAll(final Namespace parentNode, final Namespace parent, final HashMap<String, String> texts, final HashMap<String, String> ids, final HashMap<String, String> keys, final Function<String, Namespace> sources, final Function<String, String> paths, final RenderConfig server, final StringBuilder builder) {
    final TemplateNode node = parentNode.getRoot();
    final ArrayList<TemplateNode> children = new ArrayList<>();
    node.collect(Keys.expression, children);
    node.collect(Keys.script, children);
    for(final TemplateNode next : children) {
      next.setText(new TemplateRenderer(next, next.text, null, sources, paths, parent, server, builder).renderWithMaps(texts, ids, keys));
    }
  }

  /**
   * Adds a new page entry built from source and links it from parent.path to the new page under
   * id. Returns the page's previous name as targetPath together with the name the registered entry
   * assigns.
   */
  public static ProcessResult create(final DocxTemplate template, final Namespace parent, final Namespace source, final RenderConfig server, final String id) {
    final Namespace page = template.addEntry(lookupString(-12288, -31605), lookupString(-12287, 6150), lookupString(-12269, 25721), source);
    template.addRelationship(parent.path, lookupString(-12285, -16498), "" + page.path, id);
    final PageEntry entry = server.register(parent);
    final String targetPath;
    final TemplateNode node = page.getRoot();
    final String name;
    // The old name is read from Keys.name, or else from nameKey, before both are overwritten
    // below.
    final Attribute atName = node.findAttribute(Keys.name);
    if(atName != null) {
      name = atName.getValue();
    } else {
      name = node.getAttribute(nameKey);
    }
    targetPath = name;
    // Both name attributes receive entry.name, so either lookup order in the constructor finds the
    // same id.
    node.setAttribute(NodeIds.index, Integer.toString(entry.index));
    node.setAttribute(Keys.name, entry.name);
    node.setAttribute(nameKey, entry.name);
    return new ProcessResult(targetPath, entry.name, page);
  }

  private static String lookupString(final int e, final int value) {
    // Maps the caller's code to an array slot by XOR with a constant, keeping the low 16 bits.
    // There is no bounds check, so each code must map below 19.
    final int x = (e ^ 0xffffd002) & 0xffff;
    // Decodes each slot once; later calls return the cached, interned string.
    if(decoded[x] == null) {
      final char[] encoded = strings[x].toCharArray();
      int mul;
      // Only the low 8 bits of the first stored char select the multiplier; cases cover 0 to 254
      // and the default covers 255.
      switch(encoded[0] & 0xff) {
        case 0:
          mul = 231;
          break;
        case 1:
          mul = 61;
          break;
        case 2:
          mul = 10;
          break;
        case 3:
          mul = 15;
          break;
        case 4:
          mul = 40;
          break;
        case 5:
          mul = 177;
          break;
        case 6:
          mul = 220;
          break;
        case 7:
          mul = 19;
          break;
        case 8:
          mul = 27;
          break;
        case 9:
          mul = 98;
          break;
        case 10:
          mul = 137;
          break;
        case 11:
          mul = 5;
          break;
        case 12:
          mul = 197;
          break;
        case 13:
          mul = 24;
          break;
        case 14:
          mul = 241;
          break;
        case 15:
          mul = 91;
          break;
        case 16:
          mul = 112;
          break;
        case 17:
          mul = 166;
          break;
        case 18:
          mul = 238;
          break;
        case 19:
          mul = 143;
          break;
        case 20:
          mul = 31;
          break;
        case 21:
          mul = 165;
          break;
        case 22:
          mul = 45;
          break;
        case 23:
          mul = 229;
          break;
        case 24:
          mul = 97;
          break;
        case 25:
          mul = 139;
          break;
        case 26:
          mul = 9;
          break;
        case 27:
          mul = 117;
          break;
        case 28:
          mul = 126;
          break;
        case 29:
          mul = 83;
          break;
        case 30:
          mul = 84;
          break;
        case 31:
          mul = 198;
          break;
        case 32:
          mul = 115;
          break;
        case 33:
          mul = 35;
          break;
        case 34:
          mul = 252;
          break;
        case 35:
          mul = 101;
          break;
        case 36:
          mul = 237;
          break;
        case 37:
          mul = 190;
          break;
        case 38:
          mul = 210;
          break;
        case 39:
          mul = 53;
          break;
        case 40:
          mul = 133;
          break;
        case 41:
          mul = 205;
          break;
        case 42:
          mul = 89;
          break;
        case 43:
          mul = 218;
          break;
        case 44:
          mul = 159;
          break;
        case 45:
          mul = 185;
          break;
        case 46:
          mul = 108;
          break;
        case 47:
          mul = 102;
          break;
        case 48:
          mul = 169;
          break;
        case 49:
          mul = 93;
          break;
        case 50:
          mul = 247;
          break;
        case 51:
          mul = 160;
          break;
        case 52:
          mul = 38;
          break;
        case 53:
          mul = 47;
          break;
        case 54:
          mul = 131;
          break;
        case 55:
          mul = 203;
          break;
        case 56:
          mul = 11;
          break;
        case 57:
          mul = 141;
          break;
        case 58:
          mul = 82;
          break;
        case 59:
          mul = 18;
          break;
        case 60:
          mul = 33;
          break;
        case 61:
          mul = 152;
          break;
        case 62:
          mul = 104;
          break;
        case 63:
          mul = 13;
          break;
        case 64:
          mul = 206;
          break;
        case 65:
          mul = 195;
          break;
        case 66:
          mul = 254;
          break;
        case 67:
          mul = 129;
          break;
        case 68:
          mul = 217;
          break;
        case 69:
          mul = 181;
          break;
        case 70:
          mul = 120;
          break;
        case 71:
          mul = 46;
          break;
        case 72:
          mul = 17;
          break;
        case 73:
          mul = 226;
          break;
        case 74:
          mul = 110;
          break;
        case 75:
          mul = 68;
          break;
        case 76:
          mul = 100;
          break;
        case 77:
          mul = 176;
          break;
        case 78:
          mul = 167;
          break;
        case 79:
          mul = 196;
          break;
        case 80:
          mul = 56;
          break;
        case 81:
          mul = 106;
          break;
        case 82:
          mul = 0;
          break;
        case 83:
          mul = 168;
          break;
        case 84:
          mul = 155;
          break;
        case 85:
          mul = 235;
          break;
        case 86:
          mul = 172;
          break;
        case 87:
          mul = 173;
          break;
        case 88:
          mul = 228;
          break;
        case 89:
          mul = 223;
          break;
        case 90:
          mul = 2;
          break;
        case 91:
          mul = 20;
          break;
        case 92:
          mul = 200;
          break;
        case 93:
          mul = 243;
          break;
        case 94:
          mul = 107;
          break;
        case 95:
          mul = 186;
          break;
        case 96:
          mul = 248;
          break;
        case 97:
          mul = 81;
          break;
        case 98:
          mul = 148;
          break;
        case 99:
          mul = 147;
          break;
        case 100:
          mul = 142;
          break;
        case 101:
          mul = 192;
          break;
        case 102:
          mul = 74;
          break;
        case 103:
          mul = 34;
          break;
        case 104:
          mul = 164;
          break;
        case 105:
          mul = 178;
          break;
        case 106:
          mul = 188;
          break;
        case 107:
          mul = 124;
          break;
        case 108:
          mul = 25;
          break;
        case 109:
          mul = 96;
          break;
        case 110:
          mul = 224;
          break;
        case 111:
          mul = 174;
          break;
        case 112:
          mul = 153;
          break;
        case 113:
          mul = 16;
          break;
        case 114:
          mul = 113;
          break;
        case 115:
          mul = 22;
          break;
        case 116:
          mul = 72;
          break;
        case 117:
          mul = 52;
          break;
        case 118:
          mul = 161;
          break;
        case 119:
          mul = 151;
          break;
        case 120:
          mul = 1;
          break;
        case 121:
          mul = 14;
          break;
        case 122:
          mul = 180;
          break;
        case 123:
          mul = 12;
          break;
        case 124:
          mul = 154;
          break;
        case 125:
          mul = 145;
          break;
        case 126:
          mul = 57;
          break;
        case 127:
          mul = 199;
          break;
        case 128:
          mul = 134;
          break;
        case 129:
          mul = 65;
          break;
        case 130:
          mul = 204;
          break;
        case 131:
          mul = 189;
          break;
        case 132:
          mul = 99;
          break;
        case 133:
          mul = 94;
          break;
        case 134:
          mul = 95;
          break;
        case 135:
          mul = 219;
          break;
        case 136:
          mul = 105;
          break;
        case 137:
          mul = 132;
          break;
        case 138:
          mul = 202;
          break;
        case 139:
          mul = 43;
          break;
        case 140:
          mul = 54;
          break;
        case 141:
          mul = 211;
          break;
        case 142:
          mul = 234;
          break;
        case 143:
          mul = 209;
          break;
        case 144:
          mul = 111;
          break;
        case 145:
          mul = 60;
          break;
        case 146:
          mul = 251;
          break;
        case 147:
          mul = 4;
          break;
        case 148:
          mul = 36;
          break;
        case 149:
          mul = 162;
          break;
        case 150:
          mul = 245;
          break;
        case 151:
          mul = 175;
          break;
        case 152:
          mul = 30;
          break;
        case 153:
          mul = 78;
          break;
        case 154:
          mul = 244;
          break;
        case 155:
          mul = 29;
          break;
        case 156:
          mul = 140;
          break;
        case 157:
          mul = 182;
          break;
        case 158:
          mul = 41;
          break;
        case 159:
          mul = 7;
          break;
        case 160:
          mul = 3;
          break;
        case 161:
          mul = 50;
          break;
        case 162:
          mul = 62;
          break;
        case 163:
          mul = 79;
          break;
        case 164:
          mul = 171;
          break;
        case 165:
          mul = 184;
          break;
        case 166:
          mul = 86;
          break;
        case 167:
          mul = 255;
          break;
        case 168:
          mul = 194;
          break;
        case 169:
          mul = 88;
          break;
        case 170:
          mul = 116;
          break;
        case 171:
          mul = 48;
          break;
        case 172:
          mul = 64;
          break;
        case 173:
          mul = 51;
          break;
        case 174:
          mul = 80;
          break;
        case 175:
          mul = 119;
          break;
        case 176:
          mul = 42;
          break;
        case 177:
          mul = 150;
          break;
        case 178:
          mul = 208;
          break;
        case 179:
          mul = 128;
          break;
        case 180:
          mul = 32;
          break;
        case 181:
          mul = 183;
          break;
        case 182:
          mul = 158;
          break;
        case 183:
          mul = 240;
          break;
        case 184:
          mul = 67;
          break;
        case 185:
          mul = 201;
          break;
        case 186:
          mul = 216;
          break;
        case 187:
          mul = 221;
          break;
        case 188:
          mul = 37;
          break;
        case 189:
          mul = 121;
          break;
        case 190:
          mul = 92;
          break;
        case 191:
          mul = 156;
          break;
        case 192:
          mul = 187;
          break;
        case 193:
          mul = 44;
          break;
        case 194:
          mul = 77;
          break;
        case 195:
          mul = 146;
          break;
        case 196:
          mul = 212;
          break;
        case 197:
          mul = 138;
          break;
        case 198:
          mul = 21;
          break;
        case 199:
          mul = 230;
          break;
        case 200:
          mul = 28;
          break;
        case 201:
          mul = 6;
          break;
        case 202:
          mul = 66;
          break;
        case 203:
          mul = 73;
          break;
        case 204:
          mul = 109;
          break;
        case 205:
          mul = 233;
          break;
        case 206:
          mul = 227;
          break;
        case 207:
          mul = 236;
          break;
        case 208:
          mul = 170;
          break;
        case 209:
          mul = 85;
          break;
        case 210:
          mul = 163;
          break;
        case 211:
          mul = 122;
          break;
        case 212:
          mul = 242;
          break;
        case 213:
          mul = 90;
          break;
        case 214:
          mul = 8;
          break;
        case 215:
          mul = 71;
          break;
        case 216:
          mul = 135;
          break;
        case 217:
          mul = 127;
          break;
        case 218:
          mul = 213;
          break;
        case 219:
          mul = 76;
          break;
        case 220:
          mul = 114;
          break;
        case 221:
          mul = 49;
          break;
        case 222:
          mul = 58;
          break;
        case 223:
          mul = 207;
          break;
        case 224:
          mul = 75;
          break;
        case 225:
          mul = 103;
          break;
        case 226:
          mul = 250;
          break;
        case 227:
          mul = 118;
          break;
        case 228:
          mul = 136;
          break;
        case 229:
          mul = 225;
          break;
        case 230:
          mul = 144;
          break;
        case 231:
          mul = 246;
          break;
        case 232:
          mul = 149;
          break;
        case 233:
          mul = 214;
          break;
        case 234:
          mul = 123;
          break;
        case 235:
          mul = 222;
          break;
        case 236:
          mul = 63;
          break;
        case 237:
          mul = 125;
          break;
        case 238:
          mul = 70;
          break;
        case 239:
          mul = 179;
          break;
        case 240:
          mul = 191;
          break;
        case 241:
          mul = 215;
          break;
        case 242:
          mul = 39;
          break;
        case 243:
          mul = 232;
          break;
        case 244:
          mul = 130;
          break;
        case 245:
          mul = 193;
          break;
        case 246:
          mul = 23;
          break;
        case 247:
          mul = 239;
          break;
        case 248:
          mul = 157;
          break;
        case 249:
          mul = 249;
          break;
        case 250:
          mul = 87;
          break;
        case 251:
          mul = 26;
          break;
        case 252:
          mul = 55;
          break;
        case 253:
          mul = 59;
          break;
        case 254:
          mul = 69;
          break;
        default:
          mul = 253;
      }
      // Both starting keys are a byte of value minus mul, wrapped into 0..255. Example: low byte
      // 10 with mul 20 gives -10 + 256 = 246.
      int k1 = (value & 0xff) - mul;
      if(k1 < 0) {
        k1 += 256;
      }
      int k2 = ((value & 0xffff) >>> 8) - mul;
      if(k2 < 0) {
        k2 += 256;
      }
      // Even positions use the k1 chain and odd positions use k2. After each char, its key becomes
      // the decoded char XOR the key rotated right by 3 within a byte (1 becomes 32), so each char
      // depends on earlier ones of the same parity.
      for(int i = 0; i < encoded.length; i++) {
        if(i % 2 == 0) {
          encoded[i] = (char) (encoded[i] ^ k1);
          k1 = (encoded[i] ^ (k1 >>> 3 | k1 << 5)) & 0xff;
        } else {
          encoded[i] = (char) (encoded[i] ^ k2);
          k2 = (encoded[i] ^ (k2 >>> 3 | k2 << 5)) & 0xff;
        }
      }
      // Interned and cached so repeated lookups of one code return the same instance.
      decoded[x] = new String(encoded).intern();
    }
    return decoded[x];
  }
}
