/*
 * Adapts a DocumentFactoryBuilder.UnprocessedTagsHandler to TagHandler: process forwards the tag
 * name, parent Templater, values and assigned object to onUnprocessed.
 */
package hr.fenroria.templater;

final class TagHandlerAdapter implements TagHandler
{
	private DocumentFactoryBuilder.UnprocessedTagsHandler handler;
	
	TagHandlerAdapter(DocumentFactoryBuilder.UnprocessedTagsHandler handler)
	{
		this.handler = handler;
	}
	
	@Override
	public final void process(String name, Templater parent, String[] values, Object assigned)
	{
		handler.onUnprocessed(name, parent, values, assigned);
	}
}
