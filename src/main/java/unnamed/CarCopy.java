package unnamed;

/**
 * Player copy to play games with.
 */
public final class CarCopy extends Player
{

	public CarCopy(String newName, String themeName, int color)
	{
		super(newName, themeName, color);
		this.selected = 2;
	}

	public CarCopy(String newName, Player player, CircuitGame game)
	{
		super(newName);
		this.selected = 2;
		for (int i = 0; i < this.slotCount; i++)
		{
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
