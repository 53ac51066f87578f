/*
 * Records a turn, stage, count and four flags; matches reports whether a given state equals it in
 * every field. The four-argument constructor copies the first four entries of its array, so that
 * array, like the one passed to matches, needs at least four entries.
 */
package unnamed;

public final class StateSnapshot
{
	public int turn;
	public int stage;
	public int count;
	public boolean [] flags = new boolean[4];
	
	public StateSnapshot()
	{
		turn = 0;
		stage = 0;
		count = 0;
		flags[0] = false;
		flags[1] = false;
		flags[2] = false;
	}
	
	public StateSnapshot(int turn, int stage, boolean [] flags, int count)
	{
		this.turn = turn;
		this.stage = stage;
		this.count = count;
		this.flags[0] = flags[0];
		this.flags[1] = flags[1];
		this.flags[2] = flags[2];
		this.flags[3] = flags[3];
	}
	
	public final boolean matches(int testTurn, int testStage, boolean [] testFlags, int testCount)
	{
		if( this.turn != testTurn ) return false;
		if( this.stage != testStage ) return false;
		if( this.count != testCount ) return false;
		for(int i = 0;i < 4;i++)
		{
			if( this.flags[i] != testFlags[i] ) return false;
		}
		return true;
	}
}
