/*
 * Builds a player whose selected is 2, either from a name, theme and id, or by copying another
 * player's slots, theme, id and counters.
 */
package unnamed;

/**
 * A player driven from elsewhere: a network peer's, or one that has left.
 */
public final class RemotePlayer extends Player
{

	public RemotePlayer(String newName, String themeName, int id)
	{
		super(newName, themeName, id);
		this.selected = 2;
	}

	public RemotePlayer(String newName, Player player, CircuitGame game)
	{
		super(newName);
		this.selected = 2;
		for (int i = 0; i < this.slotCount; i++)
		{
			// The slot objects are shared with the source player, so clearing updated here clears
			// it on the source's slots too.
			this.slots[i] = player.slots[i];
			this.slots[i].updated = false;
		}
		this.theme = player.theme;
		this.playerId = player.playerId;
		this.active = player.active;
		this.score = player.score;
		this.capacity = player.capacity;
		this.remaining = player.remaining;
		this.moveCount = player.moveCount;
	}

}
