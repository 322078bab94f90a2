/*
 * Wraps one Templater so that nested processing scopes share a buffer, a cancellation token and
 * field bindings, while each scope tracks its own case-insensitive markers and context value. A
 * root comes from create, and withBinding or withDelegate chain child scopes that keep a reference
 * to their parent, while tag operations pass straight to the delegate. When resize is called with
 * size zero, the tags' metadata is scanned for entries starting with "_ci:" and a per-tag marker
 * map is built for isCiMismatch. A "_ci:ctx" entry sets the context value that filterContextTags
 * later uses to drop tags. Closing a child hands its context value up to a parent that has none,
 * and reset clears the marker state and the context value.
 */
package hr.fenroria.templater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Scoped wrapper of a single {@link Templater} instance, together with its {@link ResultSetBinder} bindings.
 * Nested scopes are linked to their parent scope. A context value found in a nested scope is
 * handed to the parent scope when the nested scope is closed.
 */
final class ScopedTemplater implements Templater, AutoCloseable {
  /**
   * Scope that created this one; null for the root made by create, and the only target that close
   * writes to.
   */
  private final ScopedTemplater parent;

  private final Templater delegate;
  public final ResultSetBinder bindings;
  /**
   * Each scope holds its own reference, so when ensureBuffer replaces the array here, a child
   * created earlier keeps the old array.
   */
  private char[] buffer;
  public int operations;
  public final DocumentFactory.CancellationToken cancellationToken;
  private final String[] tagNames;
  /**
   * Set from a "_ci:ctx" entry during a reset resize, or by a child on close; while null,
   * filterContextTags keeps every tag.
   */
  private String contextValue;
  // Case-insensitive (_ci:) markers seen in the current tags; null until the first marker is found.
  private HashSet<String> ciMarkers = null;
  // Tag name to its _ci: marker, built once markers are known.
  private HashMap<String, String> ciMarkerByTag = null;

  private ScopedTemplater(final ScopedTemplater parent, final Templater delegate, final ResultSetBinder bindings, final char[] buffer, final DocumentFactory.CancellationToken cancellationToken, final String[] tagNames) {
    this.parent = parent;
    this.delegate = delegate;
    this.bindings = bindings;
    this.buffer = buffer;
    this.cancellationToken = cancellationToken;
    this.tagNames = tagNames;
  }

  /**
   * Creates a new ScopedTemplater instance, wrapping provided <tt>Templater</tt> delegate
   * and initializing scope globals.
   *
   * @param templater     New Templater instance to wrap
   * @param bindings      Scope defining field to tag bindings
   * @param buffer        Initial shared buffer
   * @param cancellationToken Wrapped global cancellation token
   * @return Newly created ScopedTemplater instance
   */
  public static ScopedTemplater create(final Templater templater, final ResultSetBinder bindings, final char[] buffer, final DocumentFactory.CancellationToken cancellationToken) {
    // The root has no parent and null tagNames, so its tags() always falls back to the delegate.
    return new ScopedTemplater(null, templater, bindings, buffer, cancellationToken, null);
  }

  /**
   * Creates a nested scope with updated bindings, linked to this scope.
   *
   * @param tagPrefix  Scope prefix
   * @param data       Data object defining the bindings
   * @param markers    Additional values passed to the bindings
   * @param tagNames   Tags reported by the nested scope, or <tt>null</tt> to use the delegate's tags
   * @return Newly created Templater representing nested scope
   */
  public ScopedTemplater withBinding(final String tagPrefix, final Object data, final String[] markers, final String[] tagNames) {
    // The child keeps this scope's delegate, buffer and token but gets new bindings from bindTag;
    // its marker state starts empty until inheritCiMarkers is called.
    return new ScopedTemplater(this, delegate, bindings.bindTag(tagPrefix, data, markers), buffer, cancellationToken, tagNames);
  }

  /**
   * Creates a nested scope which uses another Templater as its delegate.
   *
   * @param newDelegate New delegate
   * @return New Templater instance with the delegate set to <tt>newDelegate</tt>
   */
  public ScopedTemplater withDelegate(final Templater newDelegate) {
    cancellationToken.throwIfCancellationRequested();
    // Unlike withBinding, the current tagNames are passed on, so an overridden tag list survives a
    // delegate switch.
    return new ScopedTemplater(this, newDelegate, bindings, buffer, cancellationToken, tagNames);
  }

  /**
   * Grows only and copies nothing: a 64-char buffer asked for 100 becomes a fresh 100-char array,
   * while a request for 32 returns the existing 64-char one.
   */
  public char[] ensureBuffer(final int length) {
    if (buffer.length < length)
      buffer = new char[length];
    return buffer;
  }

  public void registerClass(final Class<?> type, final Map<String, Class<?>> typeMap) {
    bindings.registerTypes(type, typeMap);
  }

  public void registerSet(final Set<?> valueSet) {
    bindings.registerNames(valueSet);
  }

  public void registerClassWith(final Class<?> type, final Map<String, Class<?>> typeMap, final Object defaultValue) {
    bindings.registerTypesWith(type, typeMap, defaultValue);
  }

  @Override
  public String[] tags() {
    if (tagNames != null)
      return tagNames;

    return delegate.tags();
  }

  @Override
  public String[] getMetadata(final String tag, final boolean attributeCheck) {
    return delegate.getMetadata(tag, attributeCheck);
  }

  @Override
  public String[] getMetadata(final String tag, final int attributeIndex) {
    return delegate.getMetadata(tag, attributeIndex);
  }

  @Override
  public boolean replace(final String tag, final Object value) {
    return delegate.replace(tag, value);
  }

  @Override
  public int replace(final String tag, final int attributeIndex, final Object value) {
    return delegate.replace(tag, attributeIndex, value);
  }

  @Override
  public boolean resize(final String[] tags, final int size) {
    // On reset (size == 0), collect the _ci: markers of the resized tags before delegating,
    // while their metadata is still available.
    if (size == 0 && ciMarkers == null) {
      for (final var tag : tags) {
        final var meta = delegate.getMetadata(tag, 0);
        if (meta == null || meta.length == 0)
          continue;

        // Marker is the LAST metadata entry and starts with "_ci:".
        final var lastEntry = meta[meta.length - 1];
        // Tags whose last entry lacks the prefix are ignored, and repeated markers collapse into
        // one set entry.
        if (lastEntry.startsWith("_ci:")) {
          if (ciMarkers == null)
            ciMarkers = new HashSet<>();

          ciMarkers.add(lastEntry);
        }
      }

      // Map every current tag to its _ci: marker, used by isCiMismatch(tag).
      if (ciMarkers != null) {
        ciMarkerByTag = new HashMap<>();
        // The map covers all tags of this scope, not just the resized ones, so isCiMismatch can
        // answer for tags outside this resize.
        final var allTags = tags();
        for (final var tag : allTags) {
          final var meta = delegate.getMetadata(tag, 0);
          if (meta == null || meta.length == 0)
            continue;

          final var lastEntry = meta[meta.length - 1];
          if (lastEntry.startsWith("_ci:"))
            ciMarkerByTag.put(tag, lastEntry);
        }
      }
    }

    return delegate.resize(tags, size);
  }

  @Override
  public boolean resize(final Templater.TagPosition[] tagIndexes, final int size) {
    // On reset (size == 0), collect _ci: markers before delegating. The first "_ci:ctx" entry
    // ends the scan; its value becomes the context value once the delegate has resized.
    final boolean isReset = size == 0;
    String deferredCtxValue = null;
    boolean deferredCtxHasSensitiveName = false;

    if (isReset) {
      for (final var pos : tagIndexes) {
        final var meta = delegate.getMetadata(pos.tag, pos.position);
        if (meta == null || meta.length == 0)
          continue;

        final var lastEntry = meta[meta.length - 1];
        if (meta.length > 1 && "_ci:ctx".equals(meta[meta.length - 2])) {
          deferredCtxHasSensitiveName |= pos.position == 0;
          deferredCtxValue = lastEntry;
          break;
        }

        // Only markers at position 0 are collected here.
        if (ciMarkerByTag == null && lastEntry.startsWith("_ci:") && pos.position == 0) {
          deferredCtxHasSensitiveName = true;
          if (ciMarkers == null)
            ciMarkers = new HashSet<>();

          ciMarkers.add(lastEntry);
        }
      }

      // Build the per-tag map so isCiMismatch() can compare stored vs. current values.
      if (deferredCtxHasSensitiveName && ciMarkerByTag == null) {
        if (ciMarkers == null)
          ciMarkers = new HashSet<>();

        ciMarkerByTag = new HashMap<>();
        final var allTags = tags();
        for (final var tag : allTags) {
          final var meta = delegate.getMetadata(tag, 0);
          if (meta == null || meta.length == 0)
            continue;

          final var lastEntry = meta[meta.length - 1];
          if (lastEntry.startsWith("_ci:")) {
            ciMarkerByTag.put(tag, lastEntry);
            ciMarkers.add(lastEntry);
          }
        }
      }
    }

    // The context value is assigned only after the delegate returns, so an exception from the
    // delegate leaves the previous value in place.
    final var filtered = delegate.resize(tagIndexes, size);

    // Apply the context value found in the "_ci:ctx" entry.
    if (deferredCtxValue != null)
      contextValue = deferredCtxValue;

    return filtered;
  }

  @Override
  public Templater[] clone(final int size) {
    return delegate.clone(size);
  }

  /**
   * Checks whether a tag has a recorded _ci: marker which no longer matches
   * the tag's current metadata.
   *
   * @param tag The tag being processed; looked up via ciMarkerByTag map
   * @return true if a case-insensitive marker was recorded for this tag AND the current value
   *         differs from the stored marker value; false otherwise.
   */
  public boolean isCiMismatch(final String tag) {
    // Returns false until a reset resize has built both collections, and again after reset()
    // clears them.
    if (ciMarkers == null || ciMarkerByTag == null)
      return false;

    // Look up the ci marker value recorded for this specific tag.
    final String markerForTag = ciMarkerByTag.get(tag);
    if (markerForTag == null || !ciMarkers.contains(markerForTag))
      return false;

    // Compare the recorded marker with the tag's current last metadata entry.
    final var currentMeta = delegate.getMetadata(tag, 0);
    // A tag that had a recorded marker but now has no metadata counts as a mismatch.
    if (currentMeta == null || currentMeta.length == 0)
      return true;

    final var currentMarker = currentMeta[currentMeta.length - 1];
    // A stored "_ci:x" against a current last entry "_ci:y" gives true; equal strings give false.
    return !markerForTag.equals(currentMarker);
  }

  /**
   * Marker state is cleared before the cancellation check, so the scope is cleared even when the
   * call throws.
   */
  public void reset() {
    ciMarkers = null;
    ciMarkerByTag = null;
    contextValue = null;
    cancellationToken.throwIfCancellationRequested();
  }

  /**
   * Removes tags with the given prefix whose "_ci:ctx" metadata does not match the current context value.
   * If there is no context value or nothing to remove, returns the original set unchanged;
   * otherwise a copy without the removed tags is returned.
   */
  public LinkedHashSet<String> filterContextTags(final LinkedHashSet<String> tags, final String tagPrefix) {
    // Without a context value, the same set instance is returned untouched.
    if (contextValue == null)
      return tags;

    HashSet<String> toRemove = null;
    for (final var tag : tags) {
      if (!tag.startsWith(tagPrefix))
        continue;

      final var meta = delegate.getMetadata(tag, 0);
      // Check if this tag carries a context marker (entry at [len-2] == "_ci:ctx").
      if (meta != null && meta.length > 1 && "_ci:ctx".equals(meta[meta.length - 2])) {
        final var storedCtx = meta[meta.length - 1];
        // Remove when the stored value differs from the context value and the preceding entry does not equal the stored value.
        if (!contextValue.equals(storedCtx) && (meta.length <= 2 || !meta[meta.length - 3].equals(storedCtx))) {
          if (toRemove == null)
            toRemove = new HashSet<>(2);

          toRemove.add(tag);
        }
      }
    }

    if (toRemove == null)
      return tags;

    // The result keeps the input order and every tag that was not removed, with or without the
    // prefix.
    final var filtered = new LinkedHashSet<String>(tags.size());
    for (final var tag : tags)
      if (!toRemove.contains(tag))
        filtered.add(tag);

    return filtered;
  }

  public void inheritCiMarkers(final ScopedTemplater parent) {
    // The parent's collections are shared by reference, not copied; a scope that already has
    // markers keeps its own.
    if (ciMarkers == null) {
      ciMarkers = parent.ciMarkers;
      ciMarkerByTag = parent.ciMarkerByTag;
    }
  }

  @Override
  public void close() {
    // Only the first child to close with a value sets it on the parent; a parent with its own
    // context value keeps it.
    if (parent != null && contextValue != null && parent.contextValue == null)
      parent.contextValue = contextValue;
  }
}
