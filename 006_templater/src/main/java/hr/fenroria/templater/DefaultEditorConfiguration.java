/*
 * Collects editor options through chained setters, each storing its argument in a public field and
 * returning this, so calls can be strung together in any order. configure ends the chain: it
 * records the strict flag and hands back the DocumentFactoryBuilder given to the constructor,
 * which is how control returns to factory setup. The public fields are read directly elsewhere in
 * the package. setTagConfig replaces the tag prefix, suffix and pattern map in one step.
 */
package hr.fenroria.templater;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class DefaultEditorConfiguration implements EditorConfigurationBuilder {
    @Override
    public final EditorConfigurationBuilder tagManagement(final boolean manageTags) {
        this.manageTags = manageTags;
        return this;
    }

    @Override
    public final EditorConfigurationBuilder tagListing(final boolean enableTagListing) {
        this.listTags = enableTagListing;
        return this;
    }

    @Override
    public final EditorConfigurationBuilder tagDetection(final boolean enabled) {
        this.detectTags = enabled;
        return this;
    }

    @Override
    public final EditorConfigurationBuilder issuesListing(boolean enabled) {
        this.listIssues = enabled;
        return this;
    }

    @Override
    public final EditorConfigurationBuilder addAlias(final String prefix, final String alias) {
        // Validation runs before the duplicate check, so a null or empty argument always fails
        // with this message and never reaches the map.
        if (prefix == null || prefix.isEmpty() || alias == null || alias.isEmpty()) {
            throw new IllegalArgumentException("prefix and/or alias cannot be null or empty. Please provide actual values.");
        }
        // The map is keyed by alias, so one prefix may appear under several aliases, but adding
        // the same alias twice fails even with a different prefix.
        if (aliases.containsKey(alias)) {
            throw new IllegalArgumentException("Alias "
                    + alias
                    + " already added. Aliases must be unique.");
        }
        aliases.put(alias, prefix);
        return this;
    }

    @Override
    public final EditorConfigurationBuilder metadataResolver(final MetadataProvider metadataProvider) {
        this.metadataProvider = metadataProvider;
        return this;
    }

    @Override
    public final EditorConfigurationBuilder debugLog(final boolean debugMode) {
        this.debug = debugMode;
        return this;
    }

    @Override
    public final DocumentFactoryBuilder configure(final boolean strict) {
        this.strict = strict;
        return documentFactory;
    }

    private final DocumentFactoryBuilder documentFactory;

    public DefaultEditorConfiguration(final DocumentFactoryBuilder documentFactory) {
        this.documentFactory = documentFactory;
    }

    public boolean strict;
    public boolean debug;
    /**
     * These are boxed so they stay null until the matching setter runs, which keeps "not set"
     * apart from false.
     */
    public Boolean listTags, manageTags, detectTags;
    public Boolean listIssues;
    /**
     * Maps each alias to its prefix, and LinkedHashMap keeps insertion order.
     */
    public final Map<String, String> aliases = new LinkedHashMap<>();
    public MetadataProvider metadataProvider;

    /**
     * The suffix defaults to the char with code zero.
     */
    public char prefix = '.', suffix = 0;
    public final Map<DocumentFactoryBuilder.TagPattern, String> tagPatterns = new HashMap<>();

    public final void setTagConfig(final char prefix, final char suffix, final Map<DocumentFactoryBuilder.TagPattern, String> pattern) {
        this.prefix = prefix;
        this.suffix = suffix;
        // The map is cleared before copying so patterns from an earlier call don't survive, while
        // the map instance itself stays the same.
        this.tagPatterns.clear();
        this.tagPatterns.putAll(pattern);
    }
}
