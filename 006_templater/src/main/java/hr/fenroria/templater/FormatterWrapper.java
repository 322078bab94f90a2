/*
 * Adapts a user DocumentFactoryBuilder.Formatter to ValueLookup, forwarding each lookup's value
 * and parameter string unchanged to format.
 */
package hr.fenroria.templater;

final class FormatterWrapper implements ValueLookup
{

	private DocumentFactoryBuilder.Formatter formatter; 
	
	FormatterWrapper(DocumentFactoryBuilder.Formatter formatter)
	{
		this.formatter = formatter;
	}
	
	@Override
	public final Object lookup(Object value, String params)  
	{		
		return formatter.format(value, params);
	}
}
