/*
 * Finds template tags written as [[...]], {{...}} or <<...>> in text, turns each match into a
 * TagInfo, and files matching tags into per-tag queues of nodes. The instance parseTags caches
 * parse results per input string, both in a shared global cache and in an optional per-call map,
 * and hands each TagInfo to a caller-supplied matcher through dispatchTags. The static helpers
 * then read from, or consume, those same queues: collectTemplates and takeTemplate take the head
 * of a queue, while takeTemplateAt and collectPositions pick entries by index. Whenever a queue
 * becomes empty its key is removed from the map, so a missing key and an empty queue mean the same
 * thing.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scala.Array$;
import scala.MatchError;
import scala.Option;
import scala.Predef$;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.mutable.ArrayOps;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;

final class DefaultValues {
    /**
     * Set by the constructor, which the static initializer runs once, so this is non-null from
     * class initialization onward; the static parseTags reads the shared caches through it.
     */
    public static DefaultValues instance;
    /**
     * Parsed tags keyed by the full input string; it grows without bound, and only inputs that
     * pass parseTags' useCache test are stored.
     */
    private final ConcurrentHashMap<String, TagInfo[]> cache;
    /**
     * Unescaped argument arrays keyed by the escape pattern followed by the raw argument text.
     */
    private final ConcurrentHashMap<String, String[]> splitCache;
    private final String[] emptyTags;
    public final Tuple2<String, String>[] emptyTuples;

    static {
        new DefaultValues();
    }

    /**
     * Splits the argument text on Base64Util.COLON_PATTERN, then strips the escaping from each
     * part. The returned array is shared through the cache, so callers must not change it.
     */
    private String[] splitCached(String input, final String escapePattern) {
        final String key = escapePattern + input;
        String[] result = splitCache.get(key);

        if (result != null) {
            return result;
        }

        final String[] input2 = Base64Util.COLON_PATTERN.split(input);

        // Unescapes the escaped separator characters in each part
        result = (String[]) ((ArrayOps) Predef$.MODULE$.refArrayOps((Object[]) input2))
                .map(
                        new AbstractFunction1<String, String>() {
                            @Override
                            public final String apply(String currentValue) {
                                // Each escape pattern matches a backslash followed by a captured
                                // character and keeps only that character; with the ']' pattern,
                                // a\:b becomes a:b.
                                return currentValue.replaceAll(escapePattern, "$1");
                            }
                        }, Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)));

        splitCache.put(key, result);

        return result;
    }

    /**
     * The cheap contains checks skip the regex for text that has none of the three opening
     * markers.
     */
    public static boolean hasTemplateMarker(String input, Pattern pattern) {
        if (!input.contains("[[") && !input.contains("{{") && !input.contains("<<")) {
            return false;
        }

        final Matcher matcher = pattern.matcher(input);
        return matcher.find();
    }

    /**
     * Only the first pair whose key is a prefix of the input is applied, because setting i to the
     * length ends the loop; for example, the pair ("x", "y") turns "xab" into "yab". A null pair
     * throws MatchError.
     */
    private static String applyReplacements(String input, Tuple2<String, String>[] replacements) {
        String result = input;
        for (int i = 0; i < replacements.length; i++) {
            Tuple2<String, String> replacement;
            {
                final Tuple2<String, String> tempReplacement = replacements[i];

                if (tempReplacement == null) {
                    throw new MatchError(tempReplacement);
                }

                replacement = new Tuple2<>(tempReplacement._1(), tempReplacement._2());
            }

            final String r1 = replacement._1();
            final String r2 = replacement._2();
            if (input.startsWith(r1)) {
                result = new StringBuilder().append(r2).append(input.substring(r1.length())).toString();
                i = replacements.length;
            }
        }
        return result;
    }

    /**
     * Returns the number of tags found in input, or 0 when there are none, and as a side effect
     * adds the matching nodes to tags. The per-call detectedTags map is checked before the global
     * cache.
     */
    public final <T extends Node2> int parseTags(Class<T> clazz, Pattern pattern, LinkedHashMap<String, IndexedQueue<T>> tags, String input, Tuple2<String, String>[] escChars, Option<HashMap<String, TagInfo[]>> detectedTags, boolean resizable, TagScanner.Matcher2<T> condition) {
        if (!input.contains("[[") && !input.contains("{{") && !input.contains("<<")) {
            return 0;
        }

        // Results are cached only when no escape replacements apply, since those change tag names,
        // and, outside resizable mode, only for inputs under 128 characters; a 200-character
        // string in non-resizable mode is parsed again each time.
        boolean useCache = escChars.length == 0 && (resizable || input.length() < 128);
        TagInfo[] tagInfos = null;
        if (detectedTags.isDefined()) {
            tagInfos = detectedTags.get().get(input);
            if (tagInfos == null && useCache) {
                tagInfos = cache.get(input);
            }
        } else if (useCache) {
            tagInfos = cache.get(input);
        }

        if (tagInfos != null) {
            dispatchTags(clazz, tags, condition, tagInfos);
            return tagInfos.length;
        } else {
            // A null result means the pattern found nothing despite the marker pre-check, so
            // nothing is cached.
            final ArrayList<TagInfo> tagInfosArray = parseTags(pattern, escChars, input);
            if (tagInfosArray == null) {
                return 0;
            } else {
                tagInfos = tagInfosArray.toArray(new TagInfo[tagInfosArray.size()]);

                if (useCache) {
                    cache.put(input, tagInfos);
                }


                // Unlike the global cache, this map is filled whenever resizable is set, even when
                // useCache is false.
                if (resizable && detectedTags.isDefined()) {
                    detectedTags.get().put(input, tagInfos);
                }

                dispatchTags(clazz, tags, condition, tagInfos);

                return tagInfos.length;
            }
        }
    }

    /**
     * Assumes the pattern has three alternatives: groups 1 and 2 hold the name and arguments of a
     * [[...]] tag, 3 and 4 of a {{...}} tag, and 5 and 6 of a <<...>> tag. When neither group 1
     * nor group 3 matched, the third form is assumed.
     */
    private static ArrayList<TagInfo> parseTags(Pattern pattern, Tuple2<String, String>[] escChars, String input) {
        final Matcher matcher = pattern.matcher(input);

        if (!matcher.find()) {
            return null;
        } else {
            final ArrayList<TagInfo> array = new ArrayList<>();
            // One builder is reused for every match and cleared with setLength(0) before each use.
            final StringBuilder sb = new StringBuilder();

            do {
                final DefaultValues self = instance;
                final String tag1 = matcher.group(1);
                if (tag1 != null) {
                    sb.setLength(0);
                    sb.append("[[");
                    sb.append(tag1);
                    sb.append(']');
                    // The close tag is the opener, the name and one closing character, for example
                    // [[name], and it is the key under which dispatchTags files the tag. It is
                    // built from the raw name, before any escape replacements.
                    final String closeTag1 = sb.toString();
                    final int pos1 = matcher.start();
                    final String tagContent1 = matcher.group(0);
                    final String tagName = escChars.length == 0 ? tag1 : applyReplacements(tag1, escChars);
                    final String[] args1;
                    final String _a = matcher.group(2);
                    if (_a == null) {
                        // Tags without an argument group all share one empty array.
                        args1 = self.emptyTags;
                    } else {
                        if (_a != null) {
                            args1 = self.splitCached(_a, "\\\\([:\\]])");
                        } else {
                            throw new MatchError(_a);
                        }
                    }
                    array.add(new TagInfo(closeTag1, ']', pos1, tagContent1, tagName, args1));
                } else {
                    final String tag2 = matcher.group(3);
                    if (tag2 != null) {
                        sb.setLength(0);
                        sb.append("{{");
                        sb.append(tag2);
                        sb.append('}');
                        final String closeTag2 = sb.toString();
                        final int pos2 = matcher.start();
                        final String tagContent2 = matcher.group(0);
                        final String tagName = escChars.length == 0 ? tag2 : applyReplacements(tag2, escChars);
                        final String[] args2;
                        final String _a = matcher.group(4);
                        if (_a == null) {
                            args2 = self.emptyTags;
                        } else {
                            if (_a != null) {
                                args2 = self.splitCached(_a, "\\\\([:}])");
                            } else {
                                throw new MatchError(_a);
                            }
                        }
                        array.add(new TagInfo(closeTag2, '}', pos2, tagContent2, tagName, args2));
                    } else {
                        final String tag3 = matcher.group(5);
                        sb.setLength(0);
                        sb.append("<<");
                        sb.append(tag3);
                        sb.append('>');
                        final String closeTag3 = sb.toString();
                        final int pos3 = matcher.start();
                        final String tagContent3 = matcher.group(0);
                        final String tagName = escChars.length == 0 ? tag3 : applyReplacements(tag3, escChars);
                        final String[] args3;
                        final String _a = matcher.group(6);
                        if (_a == null) {
                            args3 = self.emptyTags;
                        } else {
                            if (_a != null) {
                                args3 = self.splitCached(_a, "\\\\([:>])");
                            } else {
                                throw new MatchError(_a);
                            }
                        }
                        array.add(new TagInfo(closeTag3, '>', pos3, tagContent3, tagName, args3));
                    }
                }
            } while (matcher.find());

            return array;
        }
    }

    /**
     * For a close tag that has no queue yet, a new queue is stored only when condition.matches
     * accepts the tag. Rejected tags therefore never create map keys, while an existing queue is
     * always passed to the matcher.
     */
    private static <T extends Node2> void dispatchTags(Class<T> clazz, HashMap<String, IndexedQueue<T>> tags, TagScanner.Matcher2<T> condition, TagInfo[] tagInfos) {
        for (int i = 0; i < tagInfos.length; i++) {
            final TagInfo tag = tagInfos[i];

            final IndexedQueue<T> vetor = tags.get(tag.closeTag);
            if (vetor == null) {
                final IndexedQueue<T> vector = new IndexedQueue<>(clazz);
                if (condition.matches(tag, vector)) {
                    tags.put(tag.closeTag, vector);
                }
            } else {
                condition.matches(tag, vetor);
            }
        }
    }

    /**
     * Returns true if any templates found.
     *
     * @param names     Names of the templates to return. Templates are return in order listed in names parameter.
     * @param tags      Collection of templates to search
     * @param immediate If true, collected templates will be removed from collection of templates.
     * @param dest      Where to collect to templates.
     * @return Returns true if at least one template was found
     */
    public static <T extends Node2> boolean collectTemplates(String[] names, HashMap<String, IndexedQueue<T>> tags, boolean immediate, ArrayList<T> dest) {
        // The interrupt check lets long template runs be cancelled, and the InterruptedException
        // escapes unchecked through sneakyThrow.
        if (names == null) {
            return false;
        }

        if (Thread.currentThread().isInterrupted()) {
            throw sneakyThrow(new InterruptedException("Current thread has been interrupted"));
        }

        // dest is cleared first, so it holds only this call's results, in the order of names.
        dest.clear();
        for (int i = 0; i < names.length; i++) {
            // A name that appears twice yields the same node twice when immediate is false; when
            // immediate is true it yields the first two queued nodes.
            T template = takeTemplate(tags, names[i], immediate);
            if (template != null) {
                dest.add(template);
            }
        }

        if (dest.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the head of the named queue, or null when the name is absent. When immediate is true
     * the head is consumed, and the key is dropped once the queue is empty.
     */
    public static <T extends Node2> T takeTemplate(HashMap<String, IndexedQueue<T>> tags, String name, boolean immediate) {
        T rezult;

        final IndexedQueue<T> itemv = tags.get(name);
        if (itemv == null) {
            return null;
        }

        rezult = itemv.peek();

        if (immediate) {
            itemv.advance();
            if (itemv.isEmpty()) {
                tags.remove(name);
            }
        }

        return rezult;
    }

    /**
     * Removes and returns the node at a zero-based index; a negative or too-large index, or an
     * unknown name, returns null and leaves tags unchanged.
     */
    public static <T extends Node2> T takeTemplateAt(HashMap<String, IndexedQueue<T>> tags, String name, int position) {
        T rezult;
        final IndexedQueue<T> vetor = tags.get(name);

        if (position < 0 || vetor == null || position >= vetor.size()) {
            return null;
        }

        rezult = vetor.peekAt(position);
        vetor.removeAt(position);
        if (vetor.isEmpty()) {
            tags.remove(name);
        }

        return rezult;
    }

    /**
     * Gathers the nodes at the requested tag and index pairs into dest, in request order, and
     * returns the indexes grouped by tag in order of each tag's first appearance. Every position
     * is checked before any removal, so an exception leaves tags unchanged, although dest may
     * already be partly filled.
     */
    public static <TElement extends Node2> LinkedHashMap<String, ArrayList<Integer>> collectPositions(ITemplater.TagPosition[] positions, HashMap<String, IndexedQueue<TElement>> tags, boolean immediate, ArrayList<TElement> dest) {
        if (Thread.currentThread().isInterrupted()) {
            throw sneakyThrow(new InterruptedException("Current thread has been interrupted"));
        }

        dest.clear();
        final LinkedHashMap<String, ArrayList<Integer>> positionsByTag = new LinkedHashMap(positions.length);
        for (int i = 0; i < positions.length; i++) {
            final ITemplater.TagPosition pos = positions[i];

            final IndexedQueue<TElement> vetor = tags.get(pos.tag);
            if (vetor == null || vetor.size() == 0) {
                throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unknown tag specified: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{pos.tag})));
            }

            // For example, a queue of size 3 accepts positions 0 to 2, and position 3 fails with
            // "Maximum: 2".
            if (pos.position >= vetor.size()) {
                throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Invalid position specified: ", ". Maximum: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{pos.position, vetor.size() - 1})));
            }

            dest.add(vetor.peekAt(pos.position));
            ArrayList<Integer> posByTag = positionsByTag.get(pos.tag);
            if (posByTag == null) {
                posByTag = new ArrayList(2);
                positionsByTag.put(pos.tag, posByTag);
            }

            // Duplicate pairs are rejected because removing the same index twice would delete a
            // different node.
            if (posByTag.contains(pos.position)) {
                throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Same tag was specified twice: ", " at position ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{pos.tag, pos.position})));
            } else {
                posByTag.add(pos.position);
            }
        }

        if (immediate) {
            // Remove by tag, from the highest position down
            for (final String name : positionsByTag.keySet()) {
                final ArrayList<Integer> positionsByTag2 = positionsByTag.get(name);
                // This sorts the returned lists in place, so with immediate set they come back
                // ascending; otherwise they keep request order.
                positionsByTag2.sort(null);

                final IndexedQueue<TElement> vetor = tags.get(name);

                // Removing from the highest index down keeps the lower indexes valid: for
                // positions 1 and 3, 3 is removed first and 1 still points to the same node.
                for (int i = positionsByTag2.size() - 1; i >= 0; i--) {
                    final int pos = positionsByTag2.get(i);
                    vetor.removeAt(pos);
                }

                if (vetor.size() == 0) {
                    tags.remove(name);
                }
            }
        }

        return positionsByTag;
    }

    /**
     * Throws on the first template whose getColumn() exceeds maxResizeCount; the message reports
     * this as the number of times the tag was resized.
     */
    public static <T extends Node2> void checkResizeLimit(int maxResizeCount, ArrayList<T> templates) {
        for (final T t : templates) {
            if (t.getColumn() > maxResizeCount) {
                throw new RuntimeException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Tag ", " has been resized more than ", " times.\nThis probably indicates a configuration error in the template."})).s(Predef$.MODULE$.genericWrapArray(new Object[]{t.getName(), maxResizeCount})));
            }
        }
    }

    private DefaultValues() {
        instance = this;
        cache = new ConcurrentHashMap<>();
        splitCache = new ConcurrentHashMap<>();
        emptyTags = new String[0];
        emptyTuples = new Tuple2[0];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The call never returns normally; the RuntimeException return type lets callers write
        // throw sneakyThrow(...), so the compiler treats the path as ending there.
        throw (T) thrown;
    }
}
