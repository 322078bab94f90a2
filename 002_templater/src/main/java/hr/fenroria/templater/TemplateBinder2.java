/*
 * Renders map-shaped data against template keys. renderObject unwraps Some layers to reach a
 * java.util.Map or Scala Map. renderMap gathers that map's keys, and renderWith calls scan to pair
 * each data key with the template keys under the current prefix. renderNested then walks the
 * paired data keys: it runs the resolvers on each value, recurses into values that are maps, and
 * hands the rest to the tag handler. The writer gets template keys with no matching data. A
 * Handled.WHOLE_OBJECT result from the handler stops the walk and skips the final binding step.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import scala.None$;
import scala.Option;
import scala.Some;
import scala.runtime.BoxesRunTime;

final class TemplateBinder2 implements Binder {
    private final TagResolver tagHandler;
    /**
     * Applied in array order; each resolver gets the previous one's output, not the original
     * value.
     */
    private final RefTransform[] resolvers;
    private final Renderer writer;
    /**
     * separator and delimiter hold the same tag-start character, as a char for charAt comparisons
     * and as an int for String.indexOf. separatorText is its one-character string, appended to
     * build KeyNode labels.
     */
    private final char separator;
    private final int delimiter;
    private final String separatorText;
    /**
     * keyChar and keyDelimiter are both the path-split character, in char and int form, the way
     * separator and delimiter are.
     */
    private final char keyChar;
    private final int keyDelimiter;
    private final Class<?> mapClass;

    @Override
    public final boolean renderObject(String key, ITemplater in, Object rootSource, Option<Object> mr, RenderContext writtenKeys) {
        while (true) {
            if (rootSource instanceof Map) {
                // An empty mr becomes Some(true), so handleKey further down takes its flag from mr
                // instead of calling KeyCollector.evaluate. A non-empty key limits rendering to
                // that prefix.
                return this.renderMap(key, in, (Map) rootSource, mr.isEmpty() ? new Some(BoxesRunTime.boxToBoolean(true)) : mr, !key.isEmpty(), writtenKeys);
            }
            if (rootSource instanceof scala.collection.Map) {
                return this.renderMap(key, in, (scala.collection.Map) rootSource, mr.isEmpty() ? new Some(BoxesRunTime.boxToBoolean(true)) : mr, !key.isEmpty(), writtenKeys);
            }
            // unwrap a defined option and try again with its value
            if (!(rootSource instanceof Some) || !(((Some) rootSource).x() instanceof Object)) {
                break;
            }
            rootSource = ((Some) rootSource).x();
        }
        return false;
    }

    /**
     * Both branches run the same steps; they differ only in map access. Each entry of
     * orderedSuffixes is a data key that scan paired with template keys, and transforms maps it to
     * its KeyNodes keyed by subkey.
     */
    public final void renderNested(String key, LinkedHashMap<String, LinkedHashMap<String, TemplateBinder2.KeyNode>> transforms, LinkedHashSet<String> consumed, ArrayList<String> orderedSuffixes, TagResolver.TagBinding[] metaBindings, ITemplater in, Object rootSource, Option<Object> mr, RenderContext ctx) {
        boolean wholeObject = false;
        if (rootSource instanceof scala.collection.Map) {
            scala.collection.Map source = (scala.collection.Map) rootSource;
            ctx.visitScalaMap(source);
            int i = 0;
            while (i < orderedSuffixes.size()) {
                String alias = orderedSuffixes.get(i);
                // i is advanced before the body so that setting it to the list size below ends the
                // outer loop once the current alias is done.
                i++;
                boolean nestedHandled = false;
                String aliasedKey = TextUtil.MODULE$.concat(key, alias);
                if (source.contains(alias)) {
                    // NullSupplier supplies null as the lazy default; contains has already been
                    // checked, so that default is not the usual path.
                    Object value = source.getOrElse(alias, new NullSupplier());
                    Iterator it = transforms.get(alias).entrySet().iterator();

                    // Checking wholeObject here also skips the remaining KeyNodes of the current
                    // alias.
                    while (!wholeObject && it.hasNext()) {
                        Map.Entry mapped = (Map.Entry) it.next();
                        Object res = value;
                        TemplateBinder2.KeyNode transformInfo = (TemplateBinder2.KeyNode) mapped.getValue();
                        // The empty subkey marks the root node, whose value goes on unchanged;
                        // every other node runs the value through all resolvers, with the root
                        // source, the alias and the subkey.
                        if (!((String) mapped.getKey()).isEmpty()) {
                            for (int handled = 0; handled < this.resolvers.length; ++handled) {
                                res = this.resolvers[handled].transform(rootSource, res, alias, (String) mapped.getKey());
                            }
                        }

                        RenderContext nestedCtx = ctx.nested(alias, res, transformInfo.subKeys);

                        Handled result;
                        // A null or None value cannot be recursed into, so it goes to handleKey.
                        // Other values are tried as a map, unwrapping at most one Some layer, and
                        // rendered under the node's label.
                        if (res != null && res != None$.MODULE$) {
                            if (res instanceof Map) {
                                nestedHandled = this.renderMap(transformInfo.label, in, (Map) res, mr, true, nestedCtx);
                            } else if (res instanceof scala.collection.Map) {
                                nestedHandled = this.renderMap(transformInfo.label, in, (scala.collection.Map) res, mr, true, nestedCtx);
                            } else if (res instanceof Some && ((Some) res).x() instanceof Map) {
                                nestedHandled = this.renderMap(transformInfo.label, in, (Map) ((Some) res).x(), mr, true, nestedCtx);
                            } else if (res instanceof Some && ((Some) res).x() instanceof scala.collection.Map) {
                                nestedHandled = this.renderMap(transformInfo.label, in, (scala.collection.Map) ((Some) res).x(), mr, true, nestedCtx);
                            }

                            // When the nested map rendered, the plain tag call is enough;
                            // otherwise the value is handed over together with its nested context.
                            if (nestedHandled) {
                                result = this.tagHandler.handleTag(transformInfo.fullPath, in, consumed, res, mr);
                            } else {
                                result = this.tagHandler.handleTagWithNested(transformInfo.fullPath, in, consumed, res, mr, nestedCtx);
                            }
                        } else {
                            result = this.handleKey(in, mr, aliasedKey, transformInfo, nestedCtx);
                        }

                        // WHOLE_OBJECT ends the walk over all aliases and, through wholeObject,
                        // also prevents resolveBindings below.
                        if (result != null && result.equals(Handled.WHOLE_OBJECT)) {
                            i = orderedSuffixes.size();
                            wholeObject = true;
                        }
                    }
                } else {
                    // The data has no such key, so the writer gets every template key paired with
                    // it, together with the whole source object.
                    this.writeValues(transforms.get(alias), in, aliasedKey, rootSource);
                }
            }
        } else if (rootSource instanceof Map) {
            // Mirrors the Scala branch, using containsKey and get on java.util.Map.
            Map source = (Map) rootSource;
            ctx.visitMap(source);
            int i = 0;
            while (i < orderedSuffixes.size()) {
                String alias1 = orderedSuffixes.get(i);
                i++;
                boolean nestedHandled1 = false;
                String aliasedKey1 = TextUtil.MODULE$.concat(key, alias1);
                if (source.containsKey(alias1)) {
                    // Presence is already confirmed, so a null here is a stored null and leads to
                    // handleKey.
                    Object value1 = source.get(alias1);
                    Iterator it4 = transforms.get(alias1).entrySet().iterator();

                    while (!wholeObject && it4.hasNext()) {
                        Map.Entry mapped1 = (Map.Entry) it4.next();
                        Object res1 = value1;
                        TemplateBinder2.KeyNode transformInfo1 = (TemplateBinder2.KeyNode) mapped1.getValue();
                        if (!((String) mapped1.getKey()).isEmpty()) {
                            for (int handled1 = 0; handled1 < this.resolvers.length; ++handled1) {
                                res1 = this.resolvers[handled1].transform(rootSource, res1, alias1, (String) mapped1.getKey());
                            }
                        }

                        RenderContext nestedCtx = ctx.nested(alias1, res1, transformInfo1.subKeys);

                        Handled result;
                        // Same null and None rule as in the Scala branch.
                        if (res1 != null && res1 != None$.MODULE$) {
                            if (res1 instanceof Map) {
                                nestedHandled1 = this.renderMap(transformInfo1.label, in, (Map) res1, mr, true, nestedCtx);
                            } else if (res1 instanceof scala.collection.Map) {
                                nestedHandled1 = this.renderMap(transformInfo1.label, in, (scala.collection.Map) res1, mr, true, nestedCtx);
                            } else if (res1 instanceof Some && ((Some) res1).x() instanceof Map) {
                                nestedHandled1 = this.renderMap(transformInfo1.label, in, (Map) ((Some) res1).x(), mr, true, nestedCtx);
                            } else if (res1 instanceof Some && ((Some) res1).x() instanceof scala.collection.Map) {
                                nestedHandled1 = this.renderMap(transformInfo1.label, in, (scala.collection.Map) ((Some) res1).x(), mr, true, nestedCtx);
                            }

                            if (nestedHandled1) {
                                result = this.tagHandler.handleTag(transformInfo1.fullPath, in, consumed, res1, mr);
                            } else {
                                result = this.tagHandler.handleTagWithNested(transformInfo1.fullPath, in, consumed, res1, mr, nestedCtx);
                            }
                        } else {
                            result = this.handleKey(in, mr, aliasedKey1, transformInfo1, nestedCtx);
                        }

                        // WHOLE_OBJECT ends the walk over all aliases, as in the Scala branch.
                        if (result != null && result.equals(Handled.WHOLE_OBJECT)) {
                            i = orderedSuffixes.size();
                            wholeObject = true;
                        }
                    }
                } else {
                    this.writeValues(transforms.get(alias1), in, aliasedKey1, rootSource);
                }
            }
        }

        // Bindings parsed from unmatched template keys are applied last, and only when no handler
        // claimed the whole object.
        if (!wholeObject) {
            this.tagHandler.resolveBindings(key, metaBindings, in, consumed, rootSource, mr, ctx);
        }
    }

    /**
     * Handles a key whose value is null or None. If the key itself is one of the node's matches,
     * it goes to handleMetadata with a null value; every other match then goes to
     * handleTagWithNested. For matches {A, B} with aliasedKey A: A is sent to handleMetadata, B to
     * handleTagWithNested, and the result is NESTED_TAGS.
     */
    private Handled handleKey(ITemplater in, Option<Object> mr, String aliasedKey, TemplateBinder2.KeyNode kn, RenderContext ctx) {
        LinkedHashSet<String> matches = kn.matches;
        Handled var7;
        if (matches.contains(aliasedKey)) {
            KeyPredicate predicate = new KeyPredicate(in, aliasedKey);
            Object flag;
            // A present mr wins; otherwise the flag is computed from the templater for this key.
            // In both cases it must unbox to a boolean.
            if (!mr.isEmpty()) {
                flag = mr.get();
            } else {
                flag = BoxesRunTime.boxToBoolean(KeyCollector.evaluate(predicate.templater, predicate.key));
            }
            var7 = this.tagHandler.handleMetadata(in, aliasedKey, null, BoxesRunTime.unboxToBoolean(flag));
        } else {
            var7 = Handled.NOTHING;
        }

        Handled var6 = var7;
        // The other matches are skipped when metadata handling already returned WHOLE_OBJECT or
        // NESTED_TAGS, or when there are no matches; a null result counts as neither.
        if ((var6 == null || !var6.equals(Handled.WHOLE_OBJECT))
                && (var6 == null || !var6.equals(Handled.NESTED_TAGS)) && !matches.isEmpty()) {
            for (String k : matches) {
                if (k == null ? aliasedKey == null : k.equals(aliasedKey)) {
                    continue;
                }

                // The matches set itself is passed where other callers pass the consumed set.
                this.tagHandler.handleTagWithNested(k, in, matches, null, mr, ctx);
            }

            return Handled.NESTED_TAGS;
        }
        return var6;
    }

    /**
     * Flattens the matches of every node for one alias, root and subkey nodes in insertion order,
     * into one array for the writer.
     */
    private void writeValues(LinkedHashMap<String, TemplateBinder2.KeyNode> transforms, ITemplater in, String aliasedKey, Object s) {
        ArrayList<String> nd = new ArrayList<>();
        Iterator it6 = transforms.entrySet().iterator();

        while (it6.hasNext()) {
            Map.Entry mapped = (Map.Entry) it6.next();
            nd.addAll(((TemplateBinder2.KeyNode) mapped.getValue()).matches);
        }

        this.writer.process(aliasedKey, in, (String[]) nd.toArray(TextUtil.MODULE$.emptyStringArray), s);
    }

    private boolean renderMap(String key, ITemplater in, Map<?, ?> rootSource, Option<Object> mr, boolean onlyGivenKey, RenderContext ctx) {
        return this.renderWith(key, in, rootSource, rootSource.keySet(), mr, onlyGivenKey, ctx);
    }

    /**
     * Copies the Scala map's keys into a LinkedHashSet in iteration order, so scan can use
     * java.util.Set.contains on them.
     */
    private boolean renderMap(String key, ITemplater in, scala.collection.Map<?, ?> rootSource, Option<Object> mr, boolean onlyGivenKey, RenderContext ctx) {
        LinkedHashSet keys = new LinkedHashSet(rootSource.size());
        ((scala.collection.Iterable) rootSource.keys()).foreach(new SetAdder(keys));
        return this.renderWith(key, in, rootSource, keys, mr, onlyGivenKey, ctx);
    }

    /**
     * Renders only when every data key was a String and either some data key was paired or
     * onlyGivenKey is set; returns whether it rendered.
     */
    private boolean renderWith(String key, ITemplater in, Object rootSource, Set<?> keys, Option<Object> mr, boolean onlyGivenKey, RenderContext ctx) {
        TemplateBinder2.ScanResult scanned = scan(key, keys, in);
        if (scanned.found && (!scanned.orderedKeys.isEmpty() || onlyGivenKey)) {
            Class cls = rootSource.getClass();
            // Tags and bindings come from the template keys that no data key claimed.
            TagResolver.TagSet tags = this.tagHandler.collectTags(key, cls, scanned.unmatched, false);
            TagResolver.TagBinding[] oms = this.tagHandler.parseBindings(key, tags.names);
            ctx.visitClass(cls, tags.classes);
            ctx.visitKeys(keys);
            this.renderNested(key, scanned.groups, scanned.consumed, scanned.orderedKeys, oms, in, rootSource, mr, ctx);
            // When rendering for a specific key, leftover template keys go to the writer with the
            // whole map as source.
            if (onlyGivenKey && !scanned.unmatched.isEmpty()) {
                this.writer.process(key, in, (String[]) scanned.unmatched.toArray(TextUtil.MODULE$.emptyStringArray), rootSource);
            }

            return true;
        }
        return false;
    }

    /**
     * Pairs data keys with template keys under keyWithSep. Each template key is removed from the
     * pool once claimed, so the first data key in iteration order that matches it keeps it. A
     * non-String data key stops the scan and marks the result as not found.
     */
    public final TemplateBinder2.ScanResult scan(String keyWithSep, Set<?> keys, ITemplater in) {
        LinkedHashSet all = KeyCollector.collect(keyWithSep, in);
        ArrayList orderedSuffixes = new ArrayList(all.size());
        LinkedHashSet consumed = new LinkedHashSet();
        ArrayList matches = new ArrayList(all.size());
        LinkedHashMap transforms = new LinkedHashMap();
        boolean simpleKeys = true;
        boolean hasNested = false;
        Iterator keysIter = keys.iterator();

        while (simpleKeys && keysIter.hasNext()) {
            Object next = keysIter.next();
            if (next instanceof String) {
                String actualKey = (String) next;
                Iterator allIter = all.iterator();
                int expectedLen = keyWithSep.length() + actualKey.length();
                // Any data key that contains the separator turns on the depth ordering at the end.
                hasNested = hasNested || actualKey.indexOf(this.delimiter) != -1;

                while (allIter.hasNext()) {
                    String k = (String) allIter.next();
                    // With prefix "p" and data key "ab", expectedLen is 3. A match of length 3 is
                    // taken outright; a longer match is taken only if its text after the prefix is
                    // not itself a data key, which leaves it to that exact key.
                    if (TextUtil.matchesDelimited(k, keyWithSep, actualKey, this.separator, this.keyChar) && (expectedLen == k.length() || !keys.contains(k.substring(keyWithSep.length())))) {
                        matches.add(k);
                    }
                }

                if (!matches.isEmpty()) {
                    LinkedHashMap group = new LinkedHashMap();
                    transforms.put(actualKey, group);
                    TemplateBinder2.KeyNode root = null;
                    orderedSuffixes.add(actualKey);

                    for (int i = 0; i < matches.size(); ++i) {
                        String match = (String) matches.get(i);
                        TemplateBinder2.KeyNode part;
                        // Matches that end right at expectedLen or continue with the separator
                        // join the root node; any other continuation names a subkey. With S for
                        // the separator and K for the key char, "pabKfmtSx" has K at index 3,
                        // nextSep is 7, keyPart is "pabKfmt", and subKey is "fmt".
                        if (match.length() != expectedLen && match.charAt(expectedLen) != this.separator) {
                            int nextSep = match.indexOf(this.delimiter, expectedLen);
                            String keyPart = nextSep == -1 ? match : match.substring(0, nextSep);
                            int field = keyPart.indexOf(this.keyDelimiter);
                            // With no key char in keyPart, indexOf returns -1, so field+1 is 0 and
                            // subKey is the whole keyPart.
                            String subKey = keyPart.substring(field + 1);
                            part = (TemplateBinder2.KeyNode) group.get(subKey);
                            if (part == null) {
                                // One node per distinct subkey collects every match that shares
                                // it; its label is keyPart plus the separator.
                                part = new TemplateBinder2.KeyNode(keyPart, TextUtil.MODULE$.concat(keyPart, this.separatorText), this.tagHandler.splitSubKeys(subKey));
                                group.put(subKey, part);
                            }

                            part.matches.add(match);
                        } else {
                            if (root == null) {
                                // The root node, stored under "", is created lazily and has null
                                // subKeys.
                                root = new TemplateBinder2.KeyNode(match.substring(0, expectedLen), TextUtil.MODULE$.concat(match.substring(0, expectedLen), this.separatorText), null);
                                group.put("", root);
                            }

                            root.matches.add(match);
                        }

                        consumed.add(match);
                        // Removing the match from all stops later data keys claiming it; what
                        // remains in all becomes ScanResult.unmatched.
                        all.remove(match);
                    }

                    // The matches list is reused for every data key, so it is emptied after
                    // grouping.
                    matches.clear();
                }
            } else {
                simpleKeys = false;
            }
        }

        // A selection sort by segment count, highest first, so renderNested renders deeper keys
        // before shallower ones; ties are not kept in their original order. ["a", "bSc", "dSeSf"]
        // becomes ["dSeSf", "bSc", "a"].
        if (hasNested) {
            // keys with more nested segments go first
            for (int i$1 = 0; i$1 < orderedSuffixes.size() - 1; ++i$1) {
                String max = (String) orderedSuffixes.get(i$1);
                int biggest = SeparatorCounter.countOccurrences(max, this.delimiter);

                for (int j = i$1 + 1; j < orderedSuffixes.size(); ++j) {
                    String s = (String) orderedSuffixes.get(j);
                    int count = SeparatorCounter.countOccurrences(s, this.delimiter);
                    if (count > biggest) {
                        orderedSuffixes.set(i$1, s);
                        orderedSuffixes.set(j, max);
                        biggest = count;
                        max = s;
                    }
                }
            }
        }

        return new TemplateBinder2.ScanResult(simpleKeys, all, orderedSuffixes, consumed, transforms);
    }

    /**
     * Reads the tag-start and path-split characters from the tag handler once, so a binder keeps
     * the delimiters of the handler it was built with.
     */
    public TemplateBinder2(TagResolver tagHandler, RefTransform[] resolvers, Renderer writer) {
        this.tagHandler = tagHandler;
        this.resolvers = resolvers;
        this.writer = writer;
        this.separator = tagHandler.tagStartChar;
        this.delimiter = this.separator;
        this.separatorText = BoxesRunTime.boxToCharacter(this.separator).toString();
        this.keyChar = tagHandler.pathSplitChar;
        this.keyDelimiter = this.keyChar;
        this.mapClass = Map.class;
    }

    /**
     * fullPath is the key passed to the tag handler, label is the prefix for nested rendering,
     * subKeys go to RenderContext.nested (null for the root node), and matches are the template
     * keys grouped here.
     */
    public static final class KeyNode {
        final String fullPath;
        final String label;
        final String[] subKeys;
        final LinkedHashSet<String> matches;

        public KeyNode(String fullPath, String label, String[] subKeys) {
            this.fullPath = fullPath;
            this.label = label;
            this.subKeys = subKeys;
            this.matches = new LinkedHashSet<>();
        }
    }

    /**
     * found is false when a non-String data key was seen. orderedKeys lists the data keys that got
     * matches, and groups maps each of them to its nodes by subkey, with "" for the root node.
     */
    public static final class ScanResult {
        final boolean found;
        final LinkedHashSet<String> unmatched;
        final ArrayList<String> orderedKeys;
        final LinkedHashSet<String> consumed;
        final LinkedHashMap<String, LinkedHashMap<String, TemplateBinder2.KeyNode>> groups;

        public ScanResult(boolean found, LinkedHashSet<String> unmatched, ArrayList<String> orderedKeys, LinkedHashSet<String> consumed, LinkedHashMap<String, LinkedHashMap<String, TemplateBinder2.KeyNode>> groups) {
            this.found = found;
            this.unmatched = unmatched;
            this.orderedKeys = orderedKeys;
            this.consumed = consumed;
            this.groups = groups;
        }
    }
}
