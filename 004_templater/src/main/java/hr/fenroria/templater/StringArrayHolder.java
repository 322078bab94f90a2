/*
 * Creates once, at class initialization, a shared Box holding a String array made by ArrayFactory
 * with a String class tag.
 */
package hr.fenroria.templater;

final class StringArrayHolder
{
	public static StringArrayHolder	MODULE$;
	final Box<String[]>				emptyParts;

	private StringArrayHolder()
	{
		MODULE$ = this;
		emptyParts = new Box<String[]>(
			(String[]) ArrayFactory.create(ClassTags.MODULE$.classTag(String.class)));
	}

	static
	{
		new StringArrayHolder();
	}
}
