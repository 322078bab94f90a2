/*
 * Binds a list of data rows into a templater. bindValues collects the row keys, scans the template
 * once through binder.scan and reuses that result via cachedGroups, then matches the leftover tags
 * against the data object's class and dataType to find extra-only names, missing tags and class
 * fields. It records types and keys in the context and renders either one cloned templater per row
 * or every row into a single templater, resolving the data object's fields afterwards. Any
 * throwable leaves unwrapped through rethrow.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.reflect.ClassTag$;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class TemplateBinder {
    private final TagResolver resolver;
    private final TemplateBinder2 binder;
    private final Renderer renderer;

    public TemplateBinder(TagResolver resolver, TemplateBinder2 binder, Renderer renderer) {
        this.resolver = resolver;
        this.binder = binder;
        this.renderer = renderer;
    }

    /**
     * Returns false without rendering when rows exist but carry no keys, or when the scan finds no
     * ordered keys; in that second case, with no rows and some unmatched tags, it returns
     * templater.resize of those tags to zero rows instead. dataObject must be non-null because its
     * class is read.
     */
    public final boolean bindValues(String template, ArrayList<Object> lines, Class<?> dataType,
            ITemplater templater, Object dataObject, RenderContext context) {
        try {
            // holder and flag for the lazily computed template scan
            ObjectRef cachedGroupsRef = ObjectRef.zero();
            VolatileByteRef cachedGroupsFlag = VolatileByteRef.create((byte) 0);
            // A row that is not null or a map fails here with a MatchError.
            LinkedHashSet<String> dataKeys = DefaultValues2.collectKeys(lines);
            // Rows present but none with keys, e.g. a list of only null rows, leaves nothing to
            // bind.
            if (dataKeys.isEmpty() && !lines.isEmpty()) {
                return false;
            }
            // The first cachedGroups call runs the scan with dataKeys; every later call returns
            // that same result, so every later call can pass the same arguments.
            if (cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).orderedKeys.isEmpty()) {
                if (lines.isEmpty()
                        && !cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).unmatched.isEmpty()) {
                    return templater.resize((String[]) cachedGroups(template, templater, dataKeys, cachedGroupsRef,
                            cachedGroupsFlag).unmatched.toArray(TextUtil.instance.emptyNames), 0);
                }
                return false;
            }
            Class<?> objectType = dataObject.getClass();
            // Tags still unmatched by the scan are checked against the data object's runtime class
            // here and against dataType just below.
            TagResolver.TagInfo objectFields = resolver.collectTags(template, objectType,
                    cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).unmatched, false);
            String[] objectNames = objectFields.names;
            TagResolver.TagInfo extraFields = resolver.collectTags(template, dataType,
                    cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).unmatched, false);
            String[] extraNames = extraFields.names;
            // Names found on dataType but not on the object class, e.g. extra [a, b] and object
            // [b] give [a]; if either array is empty, extraNames is used unchanged.
            String[] extraFieldsOnly = extraNames.length != 0 && objectNames.length != 0
                    ? (String[]) Predef$.MODULE$.refArrayOps((Object[]) extraNames)
                    .diff(Predef$.MODULE$.wrapRefArray((Object[]) objectNames)) : extraNames;
            Option missingTags;
            // Missing tags exist only when some tags are unmatched and their count differs from
            // the extra-only count; they are unmatched minus extra-only minus object names, e.g.
            // unmatched [x, y, z], extra-only [x], object [y] give [z], and with no extra-only or
            // object names they are all unmatched tags.
            if (!cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).unmatched.isEmpty()
                    && extraFieldsOnly.length != cachedGroups(template, templater, dataKeys, cachedGroupsRef,
                    cachedGroupsFlag).unmatched.size()) {
                if (extraFieldsOnly.length == 0 && objectNames.length == 0) {
                    missingTags = new Some(cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag)
                            .unmatched.toArray(TextUtil.instance.emptyNames));
                } else {
                    Predef$ predef = Predef$.MODULE$;
                    missingTags = new Some(predef.refArrayOps((Object[]) predef.refArrayOps(cachedGroups(template, templater,
                            dataKeys, cachedGroupsRef, cachedGroupsFlag).unmatched.toArray(TextUtil.instance.emptyNames))
                            .diff(Predef$.MODULE$.wrapRefArray((Object[]) extraFieldsOnly)))
                            .diff(Predef$.MODULE$.wrapRefArray((Object[]) objectNames)));
                }
            } else {
                missingTags = None$.MODULE$;
            }
            Option classFields;
            // Object field names keep their order in a set that resolveObject receives after
            // rendering.
            if (objectNames.length > 0) {
                LinkedHashSet set = new LinkedHashSet<>(objectNames.length);
                Predef$.MODULE$.refArrayOps(objectNames).foreach(new AddToSetFunction(set));
                classFields = new Some(set);
            } else {
                classFields = None$.MODULE$;
            }
            boolean hasMissingTags = missingTags.isDefined() && ((String[]) missingTags.get()).length > 0;
            Thread thread = Thread.currentThread();
            // This is the cached scan result's own consumed set, so the names added below also
            // change what later cachedGroups calls return.
            LinkedHashSet unboundGroups = cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).consumed;
            Predef$.MODULE$.refArrayOps(extraFieldsOnly).foreach(new AddToSetFunction2(unboundGroups));
            // Missing tag names join the unbound groups only for a non-empty template.
            if (missingTags.isDefined() && ((String[]) missingTags.get()).length != 0 && template.length() > 0) {
                Predef$.MODULE$.refArrayOps((String[]) missingTags.get()).foreach(new AddToSetFunction3(unboundGroups));
            }
            // Types and keys are registered in the context before any row is rendered.
            context.addObjectTypes(objectType, objectFields.classes);
            context.addKeys(dataKeys);
            context.addDataTypes(dataType, extraFields.classes);
            TagResolver.Binding[] bindings = resolver.parseBindings(template, extraFieldsOnly);
            if (FlagChecker.check(templater, unboundGroups, TextUtil.instance.cloneChars)) {
                // One templater per row: the original first, then lines.size() - 1 clones, e.g. 3
                // rows give the original and 2 clones, and clone i renders row i.
                ITemplater[] clones = (ITemplater[]) Predef$.MODULE$.refArrayOps((Object[]) templater.clone(lines.size()
                        - 1)).$plus$colon(templater, ClassTag$.MODULE$.apply(ITemplater.class));
                for (int i = 0; i < clones.length; i++) {
                    // Each row checks interruption, so a stopped thread ends the work before the
                    // next row.
                    if (thread.isInterrupted()) {
                        throw new InterruptedException("Current thread has been interrupted");
                    }
                    ITemplater currentTemplater = clones[i];
                    Object line = lines.get(i);
                    // A null row renders against the shared empty defaults map, while
                    // renderer.process still receives the raw null line.
                    Object row = line != null ? line : DefaultValues2.instance.defaults;
                    binder.renderNested(template,
                            cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).groups,
                            unboundGroups,
                            cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).orderedKeys,
                            bindings, currentTemplater, row, None$.MODULE$, context);
                    if (hasMissingTags) {
                        renderer.process(template, currentTemplater, (String[]) missingTags.get(), line);
                    }
                    if (classFields.isDefined()) {
                        resolver.resolveObject(template, currentTemplater, (LinkedHashSet) classFields.get(), dataObject,
                                None$.MODULE$, false, context);
                    }
                }
            } else {
                // table and fixed layouts keep their size; their leftover tags are cleared afterwards
                boolean keepLayout = FlagChecker.check(templater, unboundGroups, TextUtil.instance.tableChars)
                        || FlagChecker.check(templater, unboundGroups, TextUtil.instance.fixedChars);
                if (!keepLayout) {
                    // Other layouts are resized to the row count with the unbound group names
                    // before rows are written.
                    templater.resize((String[]) unboundGroups.toArray(TextUtil.instance.emptyNames), lines.size());
                }
                int spinCounter = 0;
                for (int i = 0; i < lines.size(); i++) {
                    // Interruption is polled only every 2048 rows, first at index 2047, then the
                    // counter restarts.
                    if (++spinCounter == 2048) {
                        if (thread.isInterrupted()) {
                            throw new InterruptedException("Current thread has been interrupted");
                        }
                        spinCounter = 0;
                    }
                    Object line = lines.get(i);
                    Object row = line != null ? line : DefaultValues2.instance.defaults;
                    binder.renderNested(template,
                            cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).groups,
                            unboundGroups,
                            cachedGroups(template, templater, dataKeys, cachedGroupsRef, cachedGroupsFlag).orderedKeys,
                            bindings, templater, row, TextUtil.instance.defaultFlag, context);
                    if (hasMissingTags) {
                        renderer.process(template, templater, (String[]) missingTags.get(), line);
                    }
                }
                // A layout that kept its size has each unbound group's tag replaced with an empty
                // string once all rows are written.
                if (keepLayout) {
                    Iterator iterator = unboundGroups.iterator();
                    while (iterator.hasNext()) {
                        FlagChecker.replace(templater, (String) iterator.next(), "");
                    }
                }
                // The data object's fields are resolved once for the whole templater, after all
                // rows.
                if (classFields.isDefined()) {
                    resolver.resolveObject(template, templater, (LinkedHashSet) classFields.get(), dataObject,
                            TextUtil.instance.defaultFlag, false, context);
                }
            }
            return true;
        } catch (Throwable thrown) {
            // Checked exceptions such as InterruptedException pass through unchanged, not wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Re-tests bit 1 of flag under a lock on this binder, so scan runs only while the bit is clear
     * and sets it after storing the result in ref.
     */
    private final TemplateBinder2.ScanResult computeCachedGroups(String template, ITemplater templater,
            LinkedHashSet dataKeys, ObjectRef ref, VolatileByteRef flag) {
        synchronized (this) {
            if ((byte) (flag.elem & 1) == 0) {
                ref.elem = binder.scan(template, dataKeys, templater);
                flag.elem |= 1;
            }
        }
        return (TemplateBinder2.ScanResult) ref.elem;
    }

    private final TemplateBinder2.ScanResult cachedGroups(String template, ITemplater templater,
            LinkedHashSet dataKeys, ObjectRef ref, VolatileByteRef flag) {
        // Lock-free fast path: once bit 1 is set, the stored result is returned without entering
        // computeCachedGroups.
        if ((byte) (flag.elem & 1) == 0) {
            return computeCachedGroups(template, templater, dataKeys, ref, flag);
        }
        return (TemplateBinder2.ScanResult) ref.elem;
    }

    /**
     * The cast to T is erased at runtime, so any throwable, checked or not, is thrown without
     * being declared; the return type only lets callers write throw rethrow(...), and it never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
