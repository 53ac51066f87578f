package unnamed;

/*
 * The last target query of CircuitGame: the candidates are rebuilt only when one of these changes.
 * ownId starts at -1 so that a first query is never taken for a cached one.
 */
public final class DrawState
{
	public int ownId = -1;
	public int range;
	public int shift;
	public int from;
	public int to;
}
