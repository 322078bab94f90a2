/*
 * Decides whether a token beats the engine's current best: a sheet level above the engine's limit
 * accepts, a level below rejects, and an equal level goes to a cell-reference tie-break.
 */
package hr.fenroria.templater;

final class PositionCheck implements NodeComparator
{
	private RenderEngine             engine;

	PositionCheck(RenderEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public final boolean accept(Positioned positioned)
	{
		RenderEngine renderEngine = engine;
		Token        token        = (Token) positioned;
		// Tokens on the current sheet take the limit as their level, so they always reach the
		// tie-break.
		int          i            = token.sheet == renderEngine.currentSheet ? renderEngine.limit : renderEngine.state.sheetLevels.get(token.sheet).intValue();
		if (i <= renderEngine.limit)
		{
			if (i == renderEngine.limit)
			{
				Token       token2   = renderEngine.best;
				Token       token3   = token;
				CellRef     cellRef  = token2.cellRef;
				CellRef     cellRef2 = token3.cellRef;
				boolean    bool;
				if (cellRef2 != null && (cellRef == null || cellRef2.template.parent > cellRef.template.parent || cellRef2.template.parent == cellRef.template.parent && cellRef2.type > cellRef.type))
					bool = true;
				else
					bool = false;
				if (bool)
					return true;
			}
			return false;
		}
		return true;
	}
}
