/*
 * Groups template tags that share a prefix under a set of selector items, producing a completion
 * view. groupTags filters the templater's tags by prefix, then for each item collects the matching
 * tags into a bare group keyed by the empty string or into argument groups keyed by the text after
 * the terminator. Each tag is claimed by the first item that groups it and removed from the
 * unclaimed set, and whatever is left becomes matches. Items are ordered deepest-first when any
 * item contains the separator. While grouping, the contexts named in _ci:ctx metadata are
 * gathered, and filterByContext later uses them to prune the leftover matches.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * Result of grouping the tags that start with a prefix by the given items.
 * Each item collects the tags it matches into groups keyed by argument
 * (or by the empty string for tags that continue directly with the separator).
 */
final class TagCompletion {

    /**
     * Shared result for input with a non-string item: complete is false and every collection is
     * null, so callers must check complete before using the collections.
     */
    private static final TagCompletion EMPTY = new TagCompletion("", false, null, null, null, null, null, false);

    /** Prefix the tags were filtered by */
    public final String prefix;

    /** False only for the empty result returned when an item is not a string. */
    public final boolean complete;

    /** Prefix-matching tags that were not placed into any group. */
    public final LinkedHashSet<String> matches;

    /** Items that produced groups; sorted by separator count, descending, when {@link #hierarchical}. */
    public final ArrayList<String> ordered;

    /** Tags that were distributed into groups, in encounter order. */
    public final LinkedHashSet<String> consumed;

    /** Outer key = item, inner key = argument (or {@code ""} for the group without argument). */
    public final LinkedHashMap<String, LinkedHashMap<String, TagGroup>> groups;

    /**
     * Context values read from _ci:ctx metadata of grouped tags; filterByContext ignores it when
     * it is empty.
     */
    private HashSet<String> contextFilter;
    /**
     * True when at least one item contains the separator, which also decides whether ordered was
     * sorted.
     */
    public final boolean hierarchical;

    private TagCompletion(String prefix, boolean complete, LinkedHashSet<String> matches, ArrayList<String> ordered, LinkedHashSet<String> consumed, LinkedHashMap<String, LinkedHashMap<String, TagGroup>> groups, HashSet<String> contextFilter, boolean hierarchical) {
        this.prefix = prefix;
        this.complete = complete;
        this.matches = matches;
        this.ordered = ordered;
        this.consumed = consumed;
        this.groups = groups;
        this.contextFilter = contextFilter;
        this.hierarchical = hierarchical;
    }

    /** Collect all tags that start with prefix. */
    public static LinkedHashSet<String> tagsStartingWith(String prefix, Templater templater) {
        String[] tags = templater.tags();
        if (prefix.length() == 0) return TemplaterUtil.toSet(tags);
        LinkedHashSet matching = new LinkedHashSet();
        for (String tag : tags) if (tag.startsWith(prefix)) matching.add(tag);
        return matching;
    }

    /** Compute per-item argument groups from the tags starting with prefix.
     * @param separator Separates dot-path segments; a group key ends at the next separator.
     * @param terminator The argument of a group starts after the first terminator following the prefix.
     * Returns the empty result if any item is not a string. */
    public static TagCompletion groupTags(String prefix, Set<?> items, ScopedTemplater templater, char separator, char terminator, Function<String, String[]> parseArgs) {
        // This set is edited below: grouped tags are removed, and the remainder is returned as
        // matches.
        LinkedHashSet<String> allFiltered = tagsStartingWith(prefix, templater);

        ArrayList<String> orderedHeaders = new ArrayList<>(allFiltered.size());
        LinkedHashSet<String> consumedSet = new LinkedHashSet<>();

        // Scratch list of the tags matched by the current item, reused and cleared for each item.
        ArrayList<String> group = new ArrayList<>(allFiltered.size());
        LinkedHashMap<String, LinkedHashMap<String, TagGroup>> levelsMap = new LinkedHashMap<>();

        HashSet<String> contextFilter = new HashSet<>();
        boolean complete = false;

        for (Object item : items) {
            if (!(item instanceof String)) {
                return EMPTY;
            }
            String sel = (String) item;
            int selLen = sel.length() + prefix.length();
            // An item with a separator is a dotted path, so the headers will need sorting by
            // depth.
            complete = complete || (sel.indexOf(separator) != -1);
            for (String tag : allFiltered) {
                if (TemplaterUtil.matchesAtSeparator(tag, prefix, sel, separator, terminator)) {
                    // A longer tag that is itself one of the items is left for that item to group
                    // exactly, while an exact-length match is always taken here.
                    if (selLen == tag.length() || !items.contains(tag.substring(prefix.length()))) {
                        group.add(tag);
                        String[] meta = templater.getMetadata(tag, 0);
                        // Metadata ending in the pair _ci:ctx, value adds the value as a known
                        // context.
                        if (meta != null && meta.length > 1 && "_ci:ctx".equals(meta[meta.length - 2])) {
                            contextFilter.add(meta[meta.length - 1]);
                        }
                    }
                }
            }
            // Items that matched nothing get no header and no level map.
            if (group.isEmpty()) continue;

            LinkedHashMap<String, TagGroup> levelGroups = new LinkedHashMap<>();
            levelsMap.put(sel, levelGroups);
            orderedHeaders.add(sel);
            TagGroup exactGroup = null;

            for (int i = 0; i < group.size(); i++) {
                String tag = group.get(i);
                // A tag that ends at the item, or continues with the separator, goes into the bare
                // group; for example, with prefix "", item "x", separator '.' and terminator ':',
                // both "x" and "x.y" land under "".
                if (tag.length() == selLen || tag.charAt(selLen) == separator) {
                    if (exactGroup == null) {
                        String groupPrefix = tag.substring(0, selLen);
                        // The bare group's fullPath is groupPrefix plus the separator, built with
                        // a buffer from the templater sized for one extra char.
                        String full = TemplaterUtil.appendChar(groupPrefix, separator, templater.ensureBuffer(groupPrefix.length() + 1));
                        exactGroup = new TagGroup(groupPrefix, full, null);
                        levelGroups.put("", exactGroup);
                    }
                    exactGroup.tags.add(tag);
                } else {
                    // Otherwise the group key ends at the next separator, so in the same example
                    // "x:1.z" gives groupPrefix "x:1", argStart 1 and arg "1".
                    int sep = tag.indexOf(separator, selLen);
                    String groupPrefix = sep == -1 ? tag : tag.substring(0, sep);
                    // The terminator search starts after the prefix so that terminators inside the
                    // prefix are skipped; if none is found, argStart is -1 and arg becomes the
                    // whole groupPrefix.
                    int argStart = groupPrefix.indexOf(terminator, prefix.length());
                    String arg = groupPrefix.substring(argStart + 1); // cut up to and including the terminator

                    // Tags with equal argument text share one group, and parseArgs runs once per
                    // distinct argument.
                    TagGroup argGroup = levelGroups.get(arg);
                    if (argGroup == null) {
                        String full = TemplaterUtil.appendChar(groupPrefix, separator, templater.ensureBuffer(groupPrefix.length() + 1));
                        argGroup = new TagGroup(groupPrefix, full, parseArgs.apply(arg));
                        levelGroups.put(arg, argGroup);
                    }
                    argGroup.tags.add(tag);
                }
                consumedSet.add(tag);
                allFiltered.remove(tag); // so later items don't pick it up again
            }
            group.clear();
        }

        // sort headers by separator count, descending
        if (complete) {
            // Each pass swaps in any later header with more separators, leaving the deepest
            // remaining header at position i; headers with equal counts keep no guaranteed order.
            for (int i = 0; i < orderedHeaders.size() - 1; i++) {
                String top = orderedHeaders.get(i);
                int topFreq = countChar(top, separator);
                for (int j = i + 1; j < orderedHeaders.size(); j++) {
                    String str = orderedHeaders.get(j);
                    int freq = countChar(str, separator);
                    if (freq > topFreq) {
                        orderedHeaders.set(i, str);
                        orderedHeaders.set(j, top);
                        top = str;
                        topFreq = freq;
                    }
                }
            }
        }

        // complete is always true here even when no group formed, and the local flag becomes
        // hierarchical.
        return new TagCompletion(prefix, true, allFiltered, orderedHeaders, consumedSet, levelsMap, contextFilter, complete);
    }

    /**
     * Returns one more than the number of occurrences, for example 2 for "a.b"; only relative
     * order matters to the sort.
     */
    private static int countChar(String str, int ch) {
        int freq = 1;
        int ndx = str.indexOf(ch);
        while (ndx != -1) {
            freq++;
            ndx = str.indexOf(ch, ndx + 1);
        }
        return freq;
    }

    /**
     * Returns the first non-null element, or null for an empty or all-null list.
     */
    public static Object firstNonNull(ArrayList<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            Object val = values.get(i);
            if (val != null) return val;
        }
        return null;
    }

    /** Filter matches with metadata, keeping {@code _ci:ctx} tags only when their context is in the context filter. */
    public final String[] filterByContext(Templater templater) {
        ArrayList<String> filtered = null;
        for (String tag : matches) {
            String[] meta = templater.getMetadata(tag, 0);
            // Tags without metadata are dropped entirely.
            if (meta == null) continue;
            // Tags with no _ci:ctx pair are kept, and so is every tag when no context was
            // collected.
            if (meta.length < 2 || contextFilter.isEmpty() || !"_ci:ctx".equals(meta[meta.length - 2])) {
                if (filtered == null) filtered = new ArrayList<>(matches.size());
                filtered.add(tag);
            } else { // has _ci:ctx metadata, keep only a known context
                String ctx = meta[meta.length - 1];
                if (contextFilter.contains(ctx)) {
                    if (filtered == null) filtered = new ArrayList<>(matches.size());
                    filtered.add(tag);
                }
            }
        }
        // null, not an empty array, signals that no match survived.
        return filtered != null ? filtered.toArray(TemplaterUtil.EMPTY_STRINGS) : null;
    }

    /** Per-group info: the group prefix, the prefix with separator, parsed args and the grouped tags. */
    public static final class TagGroup {
        /** Tag text up to the next separator */
        public final String prefix;
        /** Prefix with the separator appended */
        public final String fullPath;
        /** Parsed argument tokens, null for the group without argument */
        public final String[] args;
        /** Full tags in this group */
        public final LinkedHashSet<String> tags = new LinkedHashSet<>();

        /**
         * tags starts empty and is filled by groupTags in encounter order.
         */
        public TagGroup(String prefix, String fullPath, String[] args) {
            this.prefix = prefix;
            this.fullPath = fullPath;
            this.args = args;
        }
    }
}
