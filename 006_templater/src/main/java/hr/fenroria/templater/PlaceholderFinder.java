/*
 * Records matched tokens as Replacements of one XML element. start fixes the source text, name,
 * text node and element; each later matches call finds the token after the previous match, stores
 * the Replacement on the element and adds it to the sorted list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class PlaceholderFinder implements Matcher2<Replacement>
{
	private String source;
	private final HashSet<String> seenNames = new HashSet<String>();
	private String name;
	private TextNode context;
	private int offset;
	private XmlElement scope;
	private ArrayList<Replacement> results;
	private Replacement last = null;

	private final TemplateFilter<Replacement> callback = this::isAfterLast;

	public final void start(String source, String name, TextNode context, XmlElement scope)
	{
		this.source = source;
		this.name = name;
		this.context = context;
		this.seenNames.clear();
		this.offset = 0;
		this.scope = scope;
		this.results = scope.replacements;
	}

	@Override
	public final boolean matches(Token token, IndexedList<Replacement> list)
	{
		// Searching from offset maps a repeated token text to its successive occurrences in
		// source.
		int index = source.indexOf(token.text, offset);
		offset = index + token.text.length();
		Replacement result = new Replacement(scope, token, name, context, index);

		if (results == null)
			scope.replacements = results = new ArrayList<Replacement>();

		last = result;
		results.add(result);
		// The filter isAfterLast compares each candidate against this new Replacement, which is
		// held in last.
		list.insertSorted(result, callback);

		// ako se isti naziv tokena ponovi, element se označava kao sačuvan
		if (!seenNames.add(token.name))
			scope.preserved = true;

		return true;
	}

	// propušta samo zamjene koje dolaze nakon posljednje dodane
	private boolean isAfterLast(Replacement object)
	{
		return object.compareWith(last) > 0;
	}
}
