/*
 * Finds template tags in text fragments and records them per tag name, so that later processing
 * can take the matching cursors in order. Two tag forms are recognised: [[name]...] and
 * {{name}...}. Each can carry colon-separated arguments, in which a backslash escapes a colon or
 * the closing bracket. collectTags scans a fragment with tagRegex, turns each match into a TagInfo
 * and caches the results for short fragments. It then hands every tag to a TagMatcher along with
 * the NodeStack for that tag's closeTag. The take methods consume entries from those stacks and
 * drop any stack that becomes empty.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import scala.Array$;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;
import scala.util.matching.Regex;

final class TagParser {
    public static TagParser instance;
    // parsed tags per fragment, only for fragments shorter than 128 characters
    private final ConcurrentHashMap<String, TagInfo[]> cache;
    private final String[] emptyNames;
    private final Regex separatorRegex;
    private final String tagNameBody;
    private final String bracketBody;
    private final String braceBody;
    final Regex tagRegex;

    public final Regex buildTagRegex(String str) {
        // Groups 1 and 2 hold the bracket tag's name and argument text, and groups 3 and 4 hold
        // the brace tag's. The body pattern also matches colons, so the argument group captures
        // everything after the first separator, and collectTags splits it afterwards.
        String format = "\\[\\[(%s)\\](?:%s(%s))*\\]|\\{\\{(%s)\\}(?:%s(%s))*\\}";
        Object[] args = new Object[]{str, this.separatorRegex, this.bracketBody, str, this.separatorRegex, this.braceBody};
        return new StringOps(new StringOps(format).format((Seq) Predef$.MODULE$.genericWrapArray(args))).r();
    }

    public static boolean containsTag(String x, Regex tagRegex) {
        // The cheap contains checks skip the regex for text that cannot hold either opening
        // sequence.
        return (x.contains("[[") || x.contains("{{")) && tagRegex.pattern().matcher(x).find();
    }

    public final <T extends Cursor> int collectTags(Class<T> clazz, Regex tagRegex, LinkedHashMap<String, NodeStack<T>> map, String fragment, TagMatcher<T> tagMatcher) {
        if (!fragment.contains("[[") && !fragment.contains("{{")) {
            return 0;
        }
        // The cache is consulted only for fragments under 128 characters. A hit replays the stored
        // TagInfo array without running the matcher again.
        TagInfo[] t = (fragment.length() < 128) ? cache.get(fragment) : null;
        if (t != null) {
            visitTagMatches(clazz, map, tagMatcher, t);
            return t.length;
        }
        ObjectRef<ArrayList<TagInfo>> tagMatches = new ObjectRef(null);
        VolatileByteRef initBits = new VolatileByteRef((byte) 0);

        Matcher matcher = tagRegex.pattern().matcher(fragment);
        boolean found = false;
        while (matcher.find()) {
            found = true;
            String optionTag = matcher.group(1);
            if (optionTag != null) {
                // Example: "[[name]:a:b\]c]" gives name "name" and argument text "a:b\]c".
                // Splitting on unescaped colons yields "a" and "b\]c", and unescaping turns these
                // into "a" and "b]c". A tag with no arguments gets the shared empty array.
                getMatchList(tagMatches, initBits).add(new TagInfo("[[" + optionTag + ']', ']', matcher.start(), matcher.group(0), optionTag, matcher.group(2) != null ? (String[]) Predef$.MODULE$.refArrayOps((Object[]) separatorRegex.split(matcher.group(2))).map(new AbstractFunction1<String, String>() {
                    @Override
                    public final String apply(String part) {
                        return part.replaceAll("\\\\([:\\]])", "$1");
                    }
                }, Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))) : emptyNames));
            } else {
                String fieldTag = matcher.group(3);
                String tagName = "{{" + fieldTag + '}';
                getMatchList(tagMatches, initBits).add(new TagInfo(tagName, '}', matcher.start(), matcher.group(0), fieldTag, matcher.group(4) != null ? (String[]) Predef$.MODULE$.refArrayOps((Object[]) separatorRegex.split(matcher.group(4))).map(new AbstractFunction1<String, String>() {
                    @Override
                    public final String apply(String part) {
                        return part.replaceAll("\\\\([:}])", "$1");
                    }
                }, Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))) : emptyNames));
            }
        }

        // Only fragments with at least one match are cached, so a short fragment containing "[["
        // but no valid tag is scanned again on every call.
        Option o;
        if (found) {
            o = new Some(getMatchList(tagMatches, initBits));
        } else {
            o = (Option) None$.MODULE$;
        }
        if (o instanceof Some) {
            TagInfo[] tags = (TagInfo[]) ((ArrayList) ((Some) o).x()).toArray(new TagInfo[((ArrayList) ((Some) o).x()).size()]);
            if (fragment.length() < 128) {
                cache.put(fragment, tags);
            }
            visitTagMatches(clazz, map, tagMatcher, tags);
            return tags.length;
        } else {
            return 0;
        }
    }

    private static <T extends Cursor> void visitTagMatches(Class<T> clazz, HashMap<String, NodeStack<T>> map, TagMatcher<T> tagMatcher, TagInfo[] t) {
        for (int i = 0; i < t.length; i++) {
            NodeStack<T> value;
            TagInfo tag = t[i];
            String name = tag.closeTag;
            // A new stack is stored only when the matcher accepts the tag into it, so rejected
            // tags leave no empty entry in the map.
            if ((value = map.get(name)) == null) {
                NodeStack<T> newStack = new NodeStack(clazz);
                if (tagMatcher.matches(tag, newStack)) {
                    map.put(name, newStack);
                }
            } else {
                tagMatcher.matches(tag, value);
            }
        }
    }

    public static <T extends Cursor> ArrayList<T> takeTags(String[] tags, HashMap<String, NodeStack<T>> map, boolean update) {
        ArrayList<T> list = new ArrayList<T>(4);
        for (int i = 0; i < tags.length; i++) {
            T node;
            if ((node = takeTag(map, tags[i], update)) != null) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * Returns the stack's first entry. With update set, it also advances position so the next call
     * yields the following entry, and it removes the exhausted stack so later lookups return null.
     */
    public static <T extends Cursor> T takeTag(HashMap<String, NodeStack<T>> map, String closeTag, boolean update) {
        NodeStack<T> stack;
        if ((stack = map.get(closeTag)) == null) {
            return null;
        }
        T t = stack.first();
        if (update) {
            stack.position++;
            if (stack.isEmpty()) {
                map.remove(closeTag);
            }
        }
        return t;
    }

    public static <T extends Cursor> T takeTagAt(HashMap<String, NodeStack<T>> map, String closeTag, int i) {
        NodeStack<T> stack = map.get(closeTag);
        // An unknown name or an out-of-range index returns null instead of throwing.
        if (i < 0 || stack == null || i >= stack.size()) {
            return null;
        }
        T t = stack.get(i);
        stack.removeAt(i);
        if (stack.isEmpty()) {
            map.remove(closeTag);
        }
        return t;
    }

    public static <T extends Cursor> void checkResizeLimit(int limit, ArrayList<T> tagList) {
        java.util.Iterator it = tagList.iterator();
        while (it.hasNext()) {
            T c = (T) it.next();
            // Example: with limit 3, a cursor whose getCount is 4 raises an exception that names
            // the cursor's label.
            if (c.getCount() > limit) {
                throw new RuntimeException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Tag ", " has been resized more than ", " times.\nThis probably indicates a configuration error in the template."})).s(Predef$.MODULE$.genericWrapArray(new Object[]{c.getLabel(), limit})));
            }
        }
    }

    // creates the match list on first use
    private final ArrayList lazyMatchList(ObjectRef tagMatches, VolatileByteRef initBits) {
        synchronized (this) {
            // Bit 1 of initBits marks the list as created. Checking it again under the lock stops
            // a second creation from replacing a list that is already being filled.
            if ((initBits.elem & (1)) == 0) {
                tagMatches.elem = new ArrayList();
                initBits.elem |= (1);
            }
        }
        return (ArrayList) tagMatches.elem;
    }

    private final ArrayList getMatchList(ObjectRef tagMatches, VolatileByteRef initBits) {
        // Once the bit is set, this fast path returns the existing list without taking the lock.
        return (ArrayList) ((((initBits.elem & (1)) == 0) ? lazyMatchList(tagMatches, initBits) : (ArrayList) tagMatches.elem));
    }

    private TagParser() {
        // Runs once from the static initializer and publishes the single instance through the
        // static field.
        instance = this;
        this.cache = new ConcurrentHashMap<String, TagInfo[]>();
        this.emptyNames = new String[]{};
        // Matches a colon that is not preceded by a backslash, so an escaped colon stays inside
        // its argument.
        this.separatorRegex = new StringOps("(?<!\\\\):").r();
        this.tagNameBody = "[-+@\\w\\s.,!?/]+?";
        this.bracketBody = "(?:[^]]|(?<=\\\\)])+";
        this.braceBody = "(?:[^}]|(?<=\\\\)})+";
        // This must stay last, because buildTagRegex reads separatorRegex, bracketBody and
        // braceBody, which are still null before the preceding assignments.
        this.tagRegex = this.buildTagRegex(this.tagNameBody);
    }

    static {
        new TagParser();
    }
}
