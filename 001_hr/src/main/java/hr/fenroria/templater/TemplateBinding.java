/*
 * Binds a template node to its names and surrounding structure, all computed once in the
 * constructor. It reverses the node's ancestor list, finds the header, layout and inner children,
 * and decides isRootLayout from the header's surroundings, with a stricter test in Mode.STRICT.
 * The names come from the first available of the given array, the wrapped source, the layout or
 * the root header.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collections;

final class TemplateBinding<Node extends TemplateNode<Node>>
{
	private static final String[] emptyNames;
    private static final String defaultValue;
	public final Node node;
	public final String[] names;
	public final boolean hasNoNames;
	public final boolean isRootLayout;
	public final ArrayList<Node> children;
	public final Node thirdChild, header, layout, inner;
	public final Mode context;
	public final Template scope;

	public TemplateBinding(Node node, String[] name, Source source, Mode context)
	{
		this.node = node;
		this.context = context;
		// Only a WrappedSource whose value is a Template gives a scope; any other source leaves
		// scope null.
		Object wrapped = source instanceof WrappedSource ? ((WrappedSource) source).value : null;
		scope = wrapped instanceof Template ? (Template) wrapped : null;
		children = node.getAncestors();
		// The list from getAncestors is reversed in place, so thirdChild below is its fourth entry
		// after reversal.
		Collections.reverse(children);
		header = CollectionUtil.findChild(node, Keys.HEADER);
		layout = CollectionUtil.findChild(node, Keys.LAYOUT);
		inner =  (layout == null ? null : CollectionUtil.findChild(layout, Keys.INNER));
		boolean value = false;
		// The root-layout test runs only when there is no layout, a header exists and the header's
		// parent is named HEADER_PARENT.
		if (layout == null && header != null && Keys.HEADER_PARENT.equals(header.parent.qname))
		{
			Node scopeElement = header.getChild(Keys.SCOPE);
			if (context == Mode.STRICT)
			{
				// Any missing step from SHEET through TABLE to COLUMNS leaves columns null and
				// columnsValue empty.
				Node body = header.parent.parent;
				Node findSheet = body.getChild(Keys.SHEET);
				Node table = findSheet != null ? findSheet.getChild(Keys.TABLE) : null;
				Node columns = table != null ? table.getChild(Keys.COLUMNS) : null;
				String columnsValue = columns != null ? columns.getAttributeValue(Keys.COLUMNS_VALUE) : "";
				Node parent = header.parent.getChild(Keys.SCOPE);
                if(parent != null)
                    CollectionUtil.logValue(parent.getAttributeValue(Keys.SCOPE_VALUE));
				boolean hasTemplate = hasTemplateAttr(scopeElement) || hasTemplateAttr(parent);
				boolean hasSpecial = hasSpecialChild(scopeElement);
				// True only under a BODY element, when the scope has a special child, or when no
				// scope element has a TEMPLATE child and COLUMNS exists with an empty or default
				// value.
				value = Keys.BODY.equals(body.qname) && (hasSpecial || (hasTemplate == false && columns != null && (columnsValue.isEmpty() || defaultValue.equals(columnsValue))));
			}
			else
			{
				value = hasSpecialChild(scopeElement);
            }
		}
		isRootLayout = value;
		thirdChild = children.size() > 3 ? children.get(3) : null;
		if (name != null)
			names = name;
		else if (wrapped != null)
			names = new String[] { CollectionUtil.nameOf(source) };
		else if (layout != null)
			names = new String[] { CollectionUtil.nameOf(layout) };
		else if (isRootLayout)
			names = new String[] { CollectionUtil.nameOf(header) };
		else
			names = emptyNames;
		// Reflects only whether the name argument was null, so it is true even when names was
		// derived.
		hasNoNames = name == null;
	}

	private static <Node extends TemplateNode<Node>> boolean hasTemplateAttr(Node parent)
	{
        if(parent == null) return false;
		if(parent.getChild(Keys.TEMPLATE) != null) return true;
		return false;
	}

	private static <Node extends TemplateNode<Node>> boolean hasSpecialChild(Node parent)
	{
        if (parent == null)
            return false;
		Node child = parent.getChild(Keys.SPECIAL);
		if(child != null) return true;
		child = parent.getChild(Keys.SPECIAL_ALTERNATE);
		if(child != null) return true;
		return false;
	}

	/**
	 * Builds defaultValue by XORing characters with a seven-step cycling key; emptyNames is one
	 * shared zero-length array.
	 */
	static
	{
		char[] data = "/ptI".toCharArray();
		for (int i = 0; i < data.length; i++)
		{
			int key;
			switch (i % 7)
			{
				case 0:
					key = 77;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 48;
					break;
				case 4:
					key = 98;
					break;
				case 5:
					key = 88;
					break;
				default:
					key = 58;
					break;
			}
			data[i] = (char) (data[i] ^ key);
		}
		defaultValue = new String(data).intern();
		emptyNames = new String[0];
	}
}
