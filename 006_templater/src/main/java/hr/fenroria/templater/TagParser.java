/*
 * Finds template tags of the forms [[name:args]], {{name:args}} and <<name:args>> in a string and
 * turns each match into a ParsedTag. Each ParsedTag is handed to a TagVisitor together with the
 * per-name TagQueue held in the caller's map. Parse results are kept in two static concurrent
 * caches, one for whole strings and one for argument text, and optionally in a map the caller
 * supplies, so a repeated value is parsed only once. The take methods later pull cursors back out
 * of those queues, advancing or removing entries. Once a name's queue is empty, that name is
 * dropped from the map, so later lookups return null or throw.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class that handles parsing of the tags in the string values.
 */
abstract class TagParser {

  /**
   * Maps a whole string to its parsed tags. It is only filled when there are no prefix
   * replacements, because tag names would otherwise depend on the replacement table.
   */
  private static final ConcurrentHashMap<String, ParsedTag[]> tagCache = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, String[]> splitCache = new ConcurrentHashMap<>();

  private static final String[] EMPTY_STRINGS = new String[0];
  /**
   * Shared empty array for callers without prefix replacements; passing it lets collectTags use
   * tagCache.
   */
  public static final Map.Entry<String, String>[] EMPTY_ENTRIES = new Map.Entry[0];

  /**
   * Splits argument text by Utils.UNESCAPED_COLON. In each part, a backslash followed by a colon
   * or the tag's closer is replaced by that character alone, so \: becomes :. The cache is keyed
   * by the strip pattern followed by the argument text.
   */
  private static String[] splitAndStrip(String valueArg, String stripPattern) {
    String[] result;
    final String key = stripPattern + valueArg;
    if ((result = splitCache.get(key)) != null)
      return result;

    result = Utils.UNESCAPED_COLON.split(valueArg);
    for (int i = 0; i < result.length; i++) {
      result[i] = result[i].replaceAll(stripPattern, "$1");
    }

    splitCache.put(key, result);
    return result;
  }

  /**
   * The cheap contains checks run first, so the regex only runs on strings that hold at least one
   * doubled opener.
   */
  public static boolean containsTagOpener(String value, Pattern searchPattern) {
    if ((value.contains("[[") || value.contains("{{") || value.contains("<<")) &&
      searchPattern.matcher(value).find()) {
      return true;
    }
    return false;
  }

  /**
   * Only the first entry whose key is a prefix of the name is applied. With the entry ("a.", "b.")
   * the name "a.x" becomes "b.x"; a name that matches no key comes back unchanged.
   */
  private static String applyPrefixReplacements(String nameArg, Map.Entry<String, String>[] prefixReplacements) {
    String tagName = nameArg;
    for (int i = 0; i < prefixReplacements.length; i++) {
      Map.Entry<String, String> rep;
      String pat = (rep = prefixReplacements[i]).getKey();
      String target = rep.getValue();
      if (nameArg.startsWith(pat)) {
        tagName = target + nameArg.substring(pat.length());
        i = prefixReplacements.length;
      }
    }
    return tagName;
  }

  /**
   * Returns how many tags value holds and sends each one, in match order, to dispatchTags. The
   * caller's activeDataValues is checked first, then tagCache, and only then the regex. A fresh
   * parse is stored in whichever of those maps apply.
   */
  public static <T extends Cursor> int collectTags(Class<T> clazz, Pattern searchPattern, LinkedHashMap<String, TagQueue<T>> data, String value, Map.Entry<String, String>[] prefixReplacements, HashMap<String, ParsedTag[]> activeDataValues, boolean force, TagVisitor<T> visitor) {
    if ((value.contains("[[") || value.contains("{{") || value.contains("<<")) == false)
      return 0;

    // For example, a 200-character value with force false and no replacements is parsed again on
    // each call unless activeDataValues already holds it.
    boolean cache = prefixReplacements.length == 0 && (force || value.length() < 128);
    ParsedTag[] buf;

    // This map is consulted even when prefix replacements exist, so its entries must come from the
    // same replacement table.
    if (activeDataValues != null && (buf = activeDataValues.get(value)) != null) {
      dispatchTags(clazz, data, visitor, buf);
      return buf.length;
    }

    if (cache && (buf = tagCache.get(value)) != null) {
      dispatchTags(clazz, data, visitor, buf);
      return buf.length;
    }

    ArrayList<ParsedTag> list;
    Matcher m = searchPattern.matcher(value);
    if (!m.find()) {
      list = null;
    } else {
      list = new ArrayList<>();
      StringBuilder tag = new StringBuilder();
      do {
        String name;
        // Groups 1 and 2 hold the name and arguments of a [[...]] match, and 3 and 4 those of a
        // {{...}} match. The last branch is taken when neither group 1 nor group 3 matched.
        if ((name = m.group(1)) != null) {
          // The key is the opener, the unreplaced name and a single closer, so name x gives
          // "[[x]". The builder is reused for every match.
          tag.setLength(0);
          tag.append("[[");
          tag.append(name);
          tag.append(']');
          String args = m.group(2);
          list.add(new ParsedTag(tag.toString(), ']', m.start(), m.group(0), prefixReplacements.length == 0 ? name : applyPrefixReplacements(name, prefixReplacements), args == null ? EMPTY_STRINGS : splitAndStrip(args, "\\\\([:\\]])")));
        } else if ((name = m.group(3)) != null) {
          tag.setLength(0);
          tag.append("{{");
          tag.append(name);
          tag.append('}');
          String args = m.group(4);
          list.add(new ParsedTag(tag.toString(), '}', m.start(), m.group(0), prefixReplacements.length == 0 ? name : applyPrefixReplacements(name, prefixReplacements), args == null ? EMPTY_STRINGS : splitAndStrip(args, "\\\\([:}])")));
        } else {
          name = m.group(5);
          tag.setLength(0);
          tag.append("<<");
          tag.append(name);
          tag.append('>');
          String args = m.group(6);
          list.add(new ParsedTag(tag.toString(), '>', m.start(), m.group(0), prefixReplacements.length == 0 ? name : applyPrefixReplacements(name, prefixReplacements), args == null ? EMPTY_STRINGS : splitAndStrip(args, "\\\\([:>])")));
        }
      } while (m.find());
    }

    if (list == null || list.size() == 0)
      return 0;

    // The same array goes to both caches and to the visitor, so it must not be changed afterwards.
    buf = list.toArray(new ParsedTag[list.size()]);
    if (cache)
      tagCache.put(value, buf);
    if (activeDataValues != null)
      activeDataValues.put(value, buf);

    dispatchTags(clazz, data, visitor, buf);
    return buf.length;
  }

  /**
   * Queues are looked up by the possibly replaced name. A new queue is stored only if the visitor
   * returns true for it; otherwise the next tag with that name gets a fresh queue. For an existing
   * queue, the visitor's answer is ignored.
   */
  private static <T extends Cursor> void dispatchTags(Class<T> clazz, HashMap<String, TagQueue<T>> data, TagVisitor<T> visitor, ParsedTag[] buf) {
    for (ParsedTag tag : buf) {
      String name = tag.name;
      TagQueue<T> tasks;
      tasks = data.get(name);
      if (tasks == null) {
        tasks = new TagQueue<>(clazz);
        if (visitor.visitTag(tag, tasks)) {
          data.put(name, tasks);
        }
      } else {
        visitor.visitTag(tag, tasks);
      }
    }
  }

  /**
   * Takes the current element of the named queue.
   *
   * @param map     The data source
   * @param name    The array name
   * @param advance Whether to advance to the following element in the queue, or keep the index
   * @return The given element.
   */
  public static <T extends Cursor> T takeFirst(HashMap<String, TagQueue<T>> map, String name, boolean advance) {
    TagQueue<T> elm;
    if ((elm = map.get(name)) == null)
      return null;

    T result = elm.current();
    if (advance) {
      // Dropping an emptied queue makes later calls for that name return null.
      elm.advance();
      if (elm.isEmpty())
        map.remove(name);
    }

    return result;
  }

  /**
   * Takes and removes an element at the given position.
   *
   * @param map         The data source
   * @param name        The array name
   * @param elementArg  The element position
   * @return The given element.
   */
  public static <T extends Cursor> T takeAt(HashMap<String, TagQueue<T>> map, String name, int elementArg) {
    TagQueue<T> elm;
    // elementArg counts from the queue's head. A negative or too-large position, or an unknown
    // name, returns null instead of throwing.
    if (elementArg < 0 || (elm = map.get(name)) == null || elementArg >= elm.size2())
      return null;

    T result = elm.peek(elementArg);
    elm.removeAt(elementArg);
    if (elm.isEmpty())
      map.remove(name);

    return result;
  }

  /**
   * Takes the given elements from the data source in the specified order.
   *
   * @param order   the tag order
   * @param map     the source data
   * @param advance whether to advance the queues, so the taken elements will not be evaluated later
   * @param result  the filled result list
   * @return whether at least one element was found
   */
  public static <T extends Cursor> boolean takeNamed(String[] order, HashMap<String, TagQueue<T>> map, boolean advance, ArrayList<T> result) {
    if (order == null)
      return false;

    // Names without a queue are skipped, so result follows the order of order, minus the missing
    // names.
    result.clear();
    for (String name : order) {
      T val;
      if ((val = takeFirst(map, name, advance)) != null)
        result.add(val);
    }

    return result.size() > 0;
  }

  /**
   * Puts the cursor at each requested tag and position into result, in the given order. Returns
   * the positions grouped by tag, in first-seen order. An unknown or empty tag, a position at or
   * beyond the size, or a repeated tag and position throws IllegalArgumentException. Since nothing
   * is removed before every entry has been checked, a throw leaves data untouched.
   */
  public static <TElement extends Cursor> LinkedHashMap<String, ArrayList<Integer>> takeAtPositions(Templater.TagPosition[] positions, HashMap<String, TagQueue<TElement>> data, boolean advance, ArrayList<TElement> result) {
    result.clear();
    LinkedHashMap<String, ArrayList<Integer>> posLookup = new LinkedHashMap<>(positions.length);
    for (int i = 0; i < positions.length; i++) {
      TagQueue<TElement> arr;
      Templater.TagPosition tp = positions[i];
      if ((arr = data.get(tp.tag)) == null || arr.size2() == 0)
        throw new IllegalArgumentException("Unknown tag specified: " + tp.tag);
      if (tp.position >= arr.size2())
        throw new IllegalArgumentException("Invalid position specified: " + tp.position + ". Maximum: " + (arr.size2() - 1));

      result.add(arr.peek(tp.position));

      ArrayList<Integer> il;
      if ((il = posLookup.get(tp.tag)) == null) {
        il = new ArrayList<>(2);
        posLookup.put(tp.tag, il);
      }
      if (il.contains(tp.position))
        throw new IllegalArgumentException("Same tag was specified twice: " + tp.tag + " at position " + tp.position);
      il.add(tp.position);
    }

    if (advance) {
      for (Map.Entry<String, ArrayList<Integer>> entry : posLookup.entrySet()) {
        String tag = entry.getKey();
        ArrayList<Integer> positionArg = entry.getValue();
        // Positions are removed from the highest down to keep the lower ones valid. For positions
        // 1 and 3, removing 3 first leaves position 1 on the same cursor, while removing 1 first
        // would shift 3 to 2.
        positionArg.sort(null);
        TagQueue<TElement> eval = data.get(tag);
        for (int i = positionArg.size() - 1; i >= 0; i--) {
          eval.removeAt(positionArg.get(i));
        }
        if (eval.size2() == 0)
          data.remove(tag);
      }
    }

    return posLookup;
  }

  /**
   * Checks template resize limit.
   */
  public static <T extends Cursor> void checkResizeLimit(int limit, ArrayList<T> queue) {
    // Scans from the end and throws on the first cursor whose count() exceeds limit, naming the
    // raw text of its current tag.
    for (int i = queue.size() - 1; i >= 0; i--) {
      T element;
      if ((element = queue.get(i)).count() > limit) {
        throw new RuntimeException("Tag " + element.current().raw + " has been resized more than " + limit + " times.\nThis probably indicates a configuration error in the template.");
      }
    }
  }

  /**
   * Returning true for a new queue keeps that queue in the map.
   */
  public interface TagVisitor<T extends Cursor> {
    boolean visitTag(ParsedTag tag, TagQueue<T> dq);
  }
}
