package hr.fenroria.templater;

import java.util.ArrayList;

final class Replacement implements Indexed, Comparable
{
	private static final String errorPrefix = "".intern();

	final int index;
	public final Token token;
	final String name;
	final TextNode context;
	final int position;
	public final boolean detached;

	public String[] path;
	public final XmlElement scope;
	
	String value;
	String renamed;
	boolean assigned;

	private int level;
	private int counter;

	@Override
	public final Token getToken()
	{
		return token;
	}
	
	@Override
	public final int getPosition()
	{
		return level;
	}
	
	@Override
	public final void setOrder(final int position)
	{
		level = position;
	}
	
	Replacement(XmlElement scope, Token token, String name, TextNode context, int position)
	{
		this(scope, scope.replacements == null ? 0 : scope.replacements.size(), token, position, name, context, token.text, false, true);
	}

	Replacement(XmlElement scope, int index, Token token, int position, String name, TextNode context, String value, boolean assigned, boolean detached)
	{
		this.scope = scope;
		this.index = index;
		this.token = token;
		this.position = position;
		this.name = name;
		this.context = context;
		this.value = value;
		this.assigned = assigned;
		this.detached = detached;

		// ako ne postoji niti jedno ime, označeno je da se preuzme ime taga
		if (token.names.length == 0)
			path = scope.names;
		// ako ne postoji niti jedno ime na tagu, onda se koriste imena tokena
		else if (scope.names.length == 0)
			path = token.names;
		// inače se imenima tokena na kraj dodaje prvo ime taga
		else
		{
			path = new String[token.names.length + 1];
			for (int i = 0; i < token.names.length; i++)
				path[i] = token.names[i];
			path[path.length - 1] = scope.names[0];
		}
	}

	public final void assign(String value)
	{
		if (this.assigned)
			throw new IllegalArgumentException(errorPrefix + token.text);
			
		this.value = value;
		this.assigned = true;
	}
	
	public final void rename(String name, IndexedList<Replacement> list)
	{
		if (scope.names == path || token.names == path)
			path = path.clone();
		path[path.length - 1] = name;
		renamed = name;
		list.indexByKey(name, this);
	}

	@Override
	public final boolean isRemoved()
	{
		return assigned;
	}

	@Override
	public final int getOrder()
	{
		return ++counter;
	}

	public final int compareWith(Replacement right)
	{
		if (this == right)
			return 0;

		// odredi razliku razina u stablu
		int levelCompliment = scope.depth - right.scope.depth;

		XmlElement scope = this.scope;
		XmlElement scopeRight = right.scope;

		// ako su razine u stablu različite, najprije se približi na istu dubinu
		while (scope.depth > scopeRight.depth)
			scope = scope.parent;
		while (scope.depth < scopeRight.depth)
			scopeRight = scopeRight.parent;

		// nakon što su obje razine u stablu iste,
		// penje se gore dok oba nemaju istog roditelja
		while (scope.parent != scopeRight.parent)
		{
			scope = scope.parent;
			scopeRight = scopeRight.parent;
		}

		// ako se sada ne radi o istom elementu, odlučuje redoslijed među braćom
		if (scope != scopeRight)
			return scope.order - scopeRight.order;

		// komplement razine posluži kod razlike dubine (detekcija parent-child)
		if (levelCompliment != 0)
			return levelCompliment;

		// ako imaju isti naziv, odlučuje redoslijed dodavanja
		if (this.name == null ? right.name == null : this.name.equals(right.name))
			return this.index - right.index;

		// ako jedan od njih nema naziv, prioritet ima onaj bez naziva
		if (this.name == null)
			return -1;
		if (right.name == null)
			return 1;

		// inače odlučuje redoslijed naziva među atributima elementa
		return indexOfName(this.scope.attributes, this.name) - indexOfName(right.scope.attributes, right.name);
	}

	private static int indexOfName(ArrayList<Pair2> list, String name)
	{
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).key.equals(name))
				return i;
		return -1;
	}

	@Override
	public final int compareTo(Object o)
	{
		return this.compareWith((Replacement) o);
	}
}
