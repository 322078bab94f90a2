/*
 * Collects editor settings through chained calls. Each setter stores its value in a public field
 * and returns this. configure ends the chain by returning the document factory builder passed to
 * the constructor.
 */
package hr.fenroria.templater;

import java.util.LinkedHashMap;
import java.util.Map;

// Editor configuration builder
final class EditorConfigurationBuilderImpl implements IEditorConfigurationBuilder {
    private final IDocumentFactoryBuilder documentFactory;

    public EditorConfigurationBuilderImpl(IDocumentFactoryBuilder docFactory)
    {
        this.documentFactory = docFactory;
    }

    public boolean validating;
    public boolean debug;
    /**
     * The Boolean flags stay null until their setter runs, while validating and debug start as
     * false.
     */
    public Boolean listTags;
    public Boolean manageTags;
    public Boolean detectTags;
    public Boolean listIssues;
    /**
     * Maps each alias to its reference in insertion order; an alias appears once, though several
     * aliases may share one reference.
     */
    public final Map<String, String> aliases = new LinkedHashMap<String, String>();

    @Override
    public final IEditorConfigurationBuilder tagManagement(boolean value)
    {
        manageTags = value;
        return this;
    }
    @Override
    public final IEditorConfigurationBuilder tagListing(boolean value)
    {
        listTags = value;
        return this;
    }
    @Override
    public final IEditorConfigurationBuilder tagDetection(boolean value)
    {
        detectTags = value;
        return this;
    }
    @Override
    public final IEditorConfigurationBuilder issuesListing(boolean value)
    {
        this.listIssues = value;
        return this;
    }
    @Override
    public final IEditorConfigurationBuilder addAlias(String ref, String alias)
    {
        if(ref != null && !ref.isEmpty() && alias != null && !alias.isEmpty()) {
            // A repeated alias throws and keeps the first mapping, so adding alias "x" twice fails
            // on the second call.
            if(aliases.containsKey(alias)) throw new IllegalArgumentException("Alias ".concat(alias).concat(" already added. Aliases must be unique."));
            aliases.put(alias, ref);
        } else
            throw new IllegalArgumentException("prefix and/or alias cannot be null or empty. Please provide actual values.");
        return this;
    }
    public IEditorConfigurationBuilder.MetadataProvider metadataProvider;
    @Override
    public final IEditorConfigurationBuilder metadataResolver(IEditorConfigurationBuilder.MetadataProvider provider)
    {
        metadataProvider = provider;
        return this;
    }

    @Override
    public final IEditorConfigurationBuilder debugLog(boolean logLevel)
    {
        debug = logLevel;
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder configure(boolean useCache) {
        // Calling configure again overwrites validating and returns the same factory builder.
        validating = useCache;
        return documentFactory;
    }
}
