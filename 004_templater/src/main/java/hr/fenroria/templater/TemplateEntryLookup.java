/*
 * Turns a resolved document name into an optional row binding for one key made of an element and
 * its range text. apply lowercases the name and looks it up in the owner's lookup. It then passes
 * the document through PrefixKeyMapper, which pairs it with the sheet prefix of the key. Last,
 * EntryBuilder creates a RowBinding on the owner's sheet, and a missing document yields None.
 */
package hr.fenroria.templater;

import hr.fenroria.templater.SheetContext.RowBinding;

import org.w3c.dom.Element;

final class TemplateEntryLookup extends AbstractFunction<String, Optional<RowBinding>> implements Mapper
{
    public final TemplateOwner parent;
    public final Pair<Element, String> key;

    public TemplateEntryLookup(TemplateOwner parent, Pair<Element, String> key)
    {
        this.parent = parent;
        this.key = key;
    }

    @Override
    public Optional<RowBinding> apply(String resolved)
    {
        // Because the name is lowercased here, the lookup only matches keys stored in lower case.
        Optional<DocumentSource> docOpt = parent.lookup.get(resolved.toLowerCase());
        Transformer2<DocumentSource, Pair<DocumentSource, String>> locate = new PrefixKeyMapper(this);

        // Each stage runs only on a present value, so a missing document short-circuits to None
        // and nothing is built.
        Optional<Pair<DocumentSource, String>> resolvedKey = docOpt.isEmpty()
                ? None.INSTANCE
                : new Box(locate.apply(docOpt.get()));

        Transformer2<Pair<DocumentSource, String>, RowBinding> build = new EntryBuilder(this);

        return resolvedKey.isEmpty() ? None.INSTANCE
                : new Box(build.apply(resolvedKey.get()));
    }

    /** Pairs the resolved document with the key's text up to its last '!'. */
    private final class PrefixKeyMapper extends AbstractFunction<DocumentSource, Pair<DocumentSource, String>> implements Mapper {

        private final TemplateEntryLookup owner;

        PrefixKeyMapper(TemplateEntryLookup owner) {
            this.owner = owner;
        }

        @Override
        public Pair<DocumentSource, String> apply(DocumentSource resolvedDoc) {
            // Example: key text "Data!$A$1:$B$4" yields prefix "Data". Splitting at the last '!'
            // keeps a sheet name that contains '!' whole, and text with no '!' makes substring
            // throw.
            String prefix = owner.key.second().substring(0, owner.key.second().lastIndexOf('!'));
            return new Pair<>(resolvedDoc, prefix);
        }
    }

    /** Builds the row binding, quoting the sheet name unless it already starts with a quote. */
    private final class EntryBuilder extends AbstractFunction<Pair<DocumentSource, String>, RowBinding> implements Mapper {

        private final TemplateEntryLookup owner;

        EntryBuilder(TemplateEntryLookup owner) {
            this.owner = owner;
        }

        @Override
        public RowBinding apply(Pair<DocumentSource, String> resolvedKey) {
            if (resolvedKey == null) throw new MatchFailure(resolvedKey);
            // The sheet name goes through quoteIfNeeded only when it does not already start with
            // an apostrophe, so it is not quoted twice. The range is parsed from the full key
            // text, not from the prefix.
            return owner.parent.sheet.new RowBinding(
                    owner.key.first(),
                    resolvedKey.second().startsWith("'")
                            ? resolvedKey.second()
                            : RangeParser.INSTANCE.quoteIfNeeded(resolvedKey.second()),
                    resolvedKey.first(),
                    RangeParser.INSTANCE.parseSheetRange(resolvedKey.first(), owner.key.second())
            );
        }
    }
}
