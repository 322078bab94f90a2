/*
 * Holds one shared zero-capacity list of reference cells, created at class initialization and
 * returned by RowRefSet for empty results.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class EmptyRefCells
{
	public static EmptyRefCells MODULE$;

	final ArrayList<RowRefSet.RefCell> empty;
	
	private EmptyRefCells()
	{
		MODULE$ = this;
		empty = new ArrayList<RowRefSet.RefCell>(0);
	}

	static
	{
		new EmptyRefCells();
	}
}
